/*
 * Disconnects sync on the IO dispatcher, then sets the status text and clears the disconnect flag.
 */
package io.github.quatetix.browser

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun disconnectSync(model: BrowserModel, disconnect: MutableState<Boolean>) {
    withContext(Dispatchers.IO) { model.data.disconnect() }
    model.status = "Saved on this device"
    disconnect.value = false
}
