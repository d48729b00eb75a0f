/*
 * Compose UI for browser form autofill: a consent dialog that lists which stored profile values
 * will go to a web origin, and an editor page that loads, edits, saves or deletes that profile.
 * Both work through model.autofill. The dialog appears only while a pending review exists, and it
 * resolves that review with confirm or cancel. The editor reads the profile once into a draft map
 * and writes it back with saveProfile or deleteProfile. A busy flag disables inputs and blocks
 * closing while either coroutine runs.
 */
package io.github.quatetix.browser

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import io.github.quatetix.shared.settings.SettingsGroup
import io.github.quatetix.shared.settings.SettingsPage
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Disclosure dialog shown before any browsing-profile value leaves the app for a web origin. */
@Composable
internal fun AutofillReview(model: BrowserModel) {
    // With no pending review this composable emits nothing, so the dialog exists only while
    // model.autofill.review is set.
    val review = model.autofill.review ?: return
    AlertDialog(
        onDismissRequest = model.autofill::cancel,
        confirmButton = {
            TextButton(onClick = { model.autofill.confirm(review) }, modifier = Modifier.testTag("browser-autofill-confirm")) { Text("Fill fields") }
        },
        dismissButton = { TextButton(onClick = model.autofill::cancel, modifier = Modifier.testTag("browser-autofill-cancel"), content = cancelFillLabel) },
        title = { Text("Fill form on ${review.request.origin}?") },
        text = {
            Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Share these details with this website. Existing text stays in place.")
                // Keys are shown in the review's own order, and keys whose profile value is blank
                // are left out of the list.
                review.keys.forEach { key ->
                    val value = formValue(review.profile, key)
                    if (value.isNotBlank()) {
                        // The label comes from the FORM_FIELDS key-to-label pairs. If a key is not
                        // there, it falls back: for example "address-line2" shows "Street
                        // address", "country-name" shows "Country", and any other key shows as its
                        // raw text.
                        val label = FORM_FIELDS.firstOrNull { it.first == key }?.second
                            ?: when { key.startsWith("address-line") -> "Street address"; key == "country-name" -> "Country"; else -> key }
                        Text(label, style = MaterialTheme.typography.labelMedium)
                        Text(value)
                    }
                }
            }
        },
    )
}

@Composable
internal fun AutofillEditor(model: BrowserModel) {
    // The loaded flag keeps the fields and Save disabled until the profile has been read. After a
    // failed load, the draft therefore can never be saved over the stored details.
    var loaded by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // After loading, the draft has one entry per FORM_FIELDS key. Keys absent from the stored
    // profile become "" through optString.
    val draft = remember { mutableStateMapOf<String, String>() }
    val scope = rememberCoroutineScope()

    // The Unit key makes the load run once each time the editor enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            val profile = model.autofill.loadProfile()
            FORM_FIELDS.forEach { (key, _) -> draft[key] = profile.optString(key) }
            loaded = true
        } catch (_: Exception) {
            // On failure, loaded stays false, so only closing and deleting remain available.
            error = "Saved form details could not be opened securely. Close to keep them, or delete them to start again."
        }
    }

    // Closing is ignored while a save or delete is running.
    fun close() {
        if (!busy) model.autofill.editor = false
    }

    BackHandler(onBack = { close() })
    SettingsPage("My details", onBack = { close() }) {
        Text("Stored securely on this device. Fill form asks before sharing with a website; these details are not included in WebDAV sync.")
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("browser-autofill-profile-error")) }
        SettingsGroup("Contact details") {
            FORM_FIELDS.filter { it.first in CONTACT_KEYS }.forEach { (key, label) ->
                OutlinedTextField(
                    value = draft[key].orEmpty(),
                    onValueChange = { draft[key] = it },
                    enabled = loaded && !busy,
                    label = { Text(label) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("browser-profile:$key"),
                )
            }
        }
        SettingsGroup("Postal address") {
            FORM_FIELDS.filter { it.first in ADDRESS_KEYS }.forEach { (key, label) ->
                OutlinedTextField(
                    value = draft[key].orEmpty(),
                    onValueChange = { draft[key] = it },
                    enabled = loaded && !busy,
                    label = { Text(label) },
                    singleLine = key != "street-address",
                    minLines = if (key == "street-address") 2 else 1,
                    modifier = Modifier.fillMaxWidth().testTag("browser-profile:$key"),
                )
            }
        }
        Button(
            enabled = loaded && !busy,
            onClick = {
                busy = true
                scope.launch {
                    try {
                        val profile = JSONObject()
                        // Every draft key is written, including empty strings, so a field the user
                        // cleared is stored as "" rather than dropped.
                        draft.forEach { (key, value) -> profile.put(key, value) }
                        model.autofill.saveProfile(profile)
                        // Once the save succeeds, any pending review is cancelled before the
                        // editor closes.
                        model.autofill.cancel()
                        model.autofill.editor = false
                    } catch (failure: Exception) {
                        // The exception's own message is preferred, and the generic text is used
                        // only when that message is null.
                        error = failure.message ?: "Could not save form details securely."
                    } finally {
                        // The finally block resets busy on success and on failure, which
                        // re-enables the inputs and lets close() work again.
                        busy = false
                    }
                }
            },
            modifier = Modifier.testTag("browser-profile-save"),
        ) { Text(if (busy) "Saving…" else "Save details") }
        TextButton(
            enabled = !busy,
            onClick = { confirmDelete = true },
            modifier = Modifier.testTag("browser-profile-delete"),
            content = deleteMyDetailsLabel,
        )
    }

    // Deletion needs this second confirmation. While a delete is running, dismissing the dialog
    // and both of its buttons have no effect.
    if (confirmDelete) AlertDialog(
        onDismissRequest = { if (!busy) confirmDelete = false },
        confirmButton = {
            TextButton(enabled = !busy, onClick = {
                busy = true
                scope.launch {
                    try {
                        // A delete that succeeds also cancels any pending review and closes the
                        // editor, mirroring the save path.
                        model.autofill.deleteProfile()
                        model.autofill.cancel()
                        model.autofill.editor = false
                    } catch (_: Exception) {
                        error = "Could not remove form details securely."
                    } finally {
                        // The confirmation dialog closes whether deletion succeeded or failed. On
                        // failure, the error text then shows on the editor page.
                        busy = false
                        confirmDelete = false
                    }
                }
            }, content = deleteDetailsLabel)
        },
        dismissButton = { TextButton(enabled = !busy, onClick = { confirmDelete = false }, content = cancelDeleteLabel) },
        title = deleteDetailsTitle,
        text = deleteDetailsText,
    )
}
