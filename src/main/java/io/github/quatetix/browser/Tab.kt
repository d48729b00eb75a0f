/*
 * Compose-observable state for one browser tab. Writes to url, title, loading, thumbnail and the
 * other delegated properties trigger recomposition. documentEpoch, finishedEpoch and
 * restorePending are plain fields that Compose does not observe.
 */
package io.github.quatetix.browser

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID

class Tab(val session: ChromiumSession, val privateMode: Boolean) {
    val id = UUID.randomUUID().toString()
    var url by mutableStateOf("")
    var title by mutableStateOf("Start Page")
    var loading by mutableStateOf(false)
    var progress by mutableFloatStateOf(0f)
    var back by mutableStateOf(false)
    var forward by mutableStateOf(false)
    var error: String? by mutableStateOf(null)
    var secure by mutableStateOf(false)
    var stopped by mutableStateOf(false)
    var startPage by mutableStateOf(true)
    var documentEpoch = 0L
    /**
     * Starts one below documentEpoch's initial 0, so the two differ until code sets them equal.
     */
    var finishedEpoch = -1L
    var restorePending = false
    var thumbnail by mutableStateOf<Bitmap?>(null)
}
