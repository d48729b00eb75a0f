/*
 * Watches pointer input while the address field is being edited, and dismisses it on any touch
 * down anywhere.
 */
package io.github.quatetix.browser

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class AddressTapHandler(
    private val addressEditing: MutableState<Boolean>,
    private val focus: FocusManager,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The flag is read once per invocation, so while it is false no gestures are watched.
        if (!addressEditing.value) return
        awaitEachGesture {
            // Using the Initial pass with requireUnconsumed false catches the down before child
            // handlers, even if they consume it.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            dismissAddress(focus, addressEditing)
        }
    }
}
