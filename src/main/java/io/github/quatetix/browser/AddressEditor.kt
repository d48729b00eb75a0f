/*
 * A Compose address-bar editor that takes focus and opens the soft keyboard when it enters
 * composition. It reports each new text to queryChanged and submits the text through navigate,
 * either from the keyboard's Go action or from the go button. navigate gets the text plus a
 * callback for an error message, and a true result dismisses the editor. A reported message shows
 * under the field until the next edit or clear. Losing focus after having held it also dismisses.
 */
package io.github.quatetix.browser

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

@Composable
internal fun AddressEditor(
    initial: String,
    dismiss: () -> Unit,
    queryChanged: (String) -> Unit,
    navigate: (String, (String) -> Unit) -> Boolean,
) {
    // Holds selection as well as text, so select-all on focus can be stored. initial is read only
    // on first composition, so later changes to it are ignored.
    val fieldState = remember { mutableStateOf(TextFieldValue(initial)) }
    // Null hides the error row. It is set only through navigate's callback and cleared by any edit
    // or by the clear button.
    val problem = remember { mutableStateOf<String?>(null) }
    val requester = remember { FocusRequester() }
    val controller = LocalSoftwareKeyboardController.current
    // Starts false, so a focus callback reporting "not focused" before requestFocus takes effect
    // does not dismiss the editor.
    val focused = remember { mutableStateOf(false) }
    // Keyed on Unit, so focus and keyboard are requested once per entry into composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        requester.requestFocus()
        controller?.show()
    }
    // Keyed on the text alone, so selection-only changes such as select-all do not call
    // queryChanged. It also fires once with the initial text.
    LaunchedEffect(fieldState.value.text) { queryChanged(fieldState.value.text) }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface)
            BasicTextField(
                value = fieldState.value,
                onValueChange = {
                    fieldState.value = it
                    problem.value = null
                },
                modifier =
                    Modifier
                        .weight(1f)
                        .padding(start = 16.dp)
                        .focusRequester(requester)
                        .onFocusChanged {
                            // Select everything on focus; dismiss once focus is lost after having held it.
                            if (it.isFocused) {
                                // Example: with initial "example.com" (11 characters), the
                                // selection becomes 0..11, so the first keystroke replaces the
                                // whole address.
                                fieldState.value =
                                    fieldState.value.copy(
                                        selection =
                                            TextRange(0, fieldState.value.text.length),
                                    )
                                focused.value = true
                            } else if (focused.value) dismiss()
                        }
                        .semantics {
                            contentDescription = "Search or website address"
                        }
                        .testTag("browser-url-input"),
                textStyle = textStyle,
                keyboardOptions =
                    KeyboardOptions(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Go,
                    ),
                keyboardActions =
                    KeyboardActions(
                        onGo = { submit(navigate, dismiss, fieldState, problem) },
                    ),
                singleLine = true,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                decorationBox = { inner ->
                    Box(
                        modifier = Modifier.heightIn(min = 48.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The hint is drawn before inner() in the same Box, so it sits under the
                        // cursor and shows only while the text is empty.
                        if (fieldState.value.text.isEmpty()) {
                            Text(
                                "Search or address",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                            )
                        }
                        inner()
                    }
                },
            )
            // Clearing resets both text and error, then refocuses and reshows the keyboard so
            // typing can continue at once.
            IconButton(
                onClick = {
                    fieldState.value = TextFieldValue("")
                    problem.value = null
                    requester.requestFocus()
                    controller?.show()
                },
                modifier = Modifier.size(48.dp).testTag("browser-clear-address"),
            ) { clearIcon() }
            // Only this button is gated on non-blank text. The keyboard Go action calls submit
            // without that check, so blank text can still reach navigate.
            IconButton(
                onClick = { submit(navigate, dismiss, fieldState, problem) },
                modifier = Modifier.size(48.dp).testTag("browser-go"),
                enabled = fieldState.value.text.isNotBlank(),
            ) { goIcon() }
        }
        problem.value?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier =
                    Modifier
                        .padding(start = 16.dp, end = 16.dp, bottom = 12.dp)
                        .testTag("browser-address-error"),
            )
        }
    }
}

private fun submit(
    navigate: (String, (String) -> Unit) -> Boolean,
    dismiss: () -> Unit,
    fieldState: MutableState<TextFieldValue>,
    problem: MutableState<String?>,
) {
    // Dismisses only when navigate returns true. On false the editor stays open, showing any
    // message passed to the callback.
    if (navigate(fieldState.value.text) { problem.value = it }) dismiss()
}
