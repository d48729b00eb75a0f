/*
 * Configures sync on the IO dispatcher from the trimmed folder and username and the passphrase
 * bytes, then clears the password, closes setup and syncs.
 */
package io.github.quatetix.browser

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncSetup(
    model: BrowserModel,
    password: MutableState<String>,
    folder: MutableState<String>,
    username: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val passphraseBytes = password.value.toByteArray(Charsets.UTF_8)
        withContext(Dispatchers.IO) {
            try {
                model.data.configure(folder.value.trim(), username.value.trim(), passphraseBytes)
            } finally {
                // Wipe the passphrase copy once it has been handed over
                passphraseBytes.fill(0)
            }
        }
        // These steps run only if configure succeeded, so a failure keeps the typed password and
        // leaves setup open.
        password.value = ""
        model.syncSetup = false
        model.sync()
    } catch (e: Exception) {
        model.error = e.message
    } finally {
        // Busy is cleared on success and on failure alike.
        busy.value = false
    }
}
