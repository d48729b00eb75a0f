package io.github.quatetix.browser

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Shared composable lambdas for the address editor's trailing icons.
internal val clearIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Clear address")
}

/**
 * AutoMirrored flips this arrow in right-to-left layouts, so "Go" keeps pointing in the
 * reading direction.
 */
internal val goIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowForward, "Go")
}
