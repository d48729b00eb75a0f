package io.github.quatetix.browser

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label is one top-level lambda typed as RowScope content, so it fits a Button's content slot
 * without building a new lambda on each recomposition.
 */
internal val clearFinishedButton: @Composable RowScope.() -> Unit = {
    Text("Clear finished")
}

internal val allowNotificationsLabel: @Composable RowScope.() -> Unit = {
    Text("Allow download notifications")
}

internal val cancelButton: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val openButton: @Composable RowScope.() -> Unit = {
    Text("Open")
}

/**
 * No RowScope receiver, so this fits plain () -> Unit slots.
 */
internal val clearHistoryConfirmationTitle: @Composable () -> Unit = {
    Text("Clear finished download history?")
}

internal val clearHistoryButton: @Composable RowScope.() -> Unit = {
    Text("Clear history")
}

/**
 * Same text as cancelButton, but kept as its own value so each label can change separately.
 */
internal val cancelConfirmButton: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val clearHistoryConfirmationText: @Composable () -> Unit = {
    Text("Downloaded files stay in Downloads. Active downloads remain in this list.")
}
