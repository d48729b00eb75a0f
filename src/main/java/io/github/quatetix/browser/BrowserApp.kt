package io.github.quatetix.browser

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal fun dismissAddress(focus: FocusManager, editing: MutableState<Boolean>) {
    editing.value = false
    focus.clearFocus()
}

@Composable
internal fun BrowserApp(model: BrowserModel) {
}
