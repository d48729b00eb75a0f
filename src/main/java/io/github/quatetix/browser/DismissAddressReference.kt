/*
 * Wraps dismissAddress as a no-argument function object, bound to one focus manager and editing
 * flag, for use as a callback.
 */
package io.github.quatetix.browser

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class DismissAddressReference(
    private val focus: FocusManager,
    private val addressEditing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = dismissAddress(focus, addressEditing)
}
