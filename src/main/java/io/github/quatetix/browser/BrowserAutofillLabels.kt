package io.github.quatetix.browser

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas for the autofill dialogs' titles, texts and buttons.
/**
 * RowScope receivers fit the row-shaped content slot that Material3 buttons take.
 */
internal val fillFormLabel: @Composable RowScope.() -> Unit = {
    Text("Fill form")
}

internal val cancelFillLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val deleteMyDetailsLabel: @Composable RowScope.() -> Unit = {
    Text("Delete my details")
}

internal val deleteDetailsLabel: @Composable RowScope.() -> Unit = {
    Text("Delete details")
}

internal val cancelDeleteLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val deleteDetailsTitle: @Composable () -> Unit = {
    Text("Delete saved form details?")
}

internal val deleteDetailsText: @Composable () -> Unit = {
    Text("Remove this device\u2019s contact and address profile. Saved passwords, contacts and browsing data stay in place.")
}
