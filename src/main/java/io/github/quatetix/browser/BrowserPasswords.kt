/*
 * Bridges a page's password-filling script to an external credential picker activity, one fill
 * request at a time. attach wires each tab's messages into receive, and a "ready" message stores
 * that tab's port in ports. begin sends "prepare" with a fresh nonce. The page answers "prepared"
 * with a ticket, and the picker is then launched. result sends "fill" with the chosen login, and
 * "filled" ends the request. Every reply is checked against the single active request through
 * current, and cancel clears it, so any reply from an older request is dropped.
 */
package io.github.quatetix.browser

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Autofill bridge to the signing-key-bound password picker. */
class BrowserPasswords(
    private val app: Application,
    private val model: BrowserModel,
    private val scope: CoroutineScope,
) {
    private val preferences = app.getSharedPreferences("browser-passwords", Context.MODE_PRIVATE)
    var enabled by mutableStateOf(preferences.getBoolean("enabled", true))
        private set
    var suggested by mutableStateOf(false)
        private set
    /**
     * True from begin until cancel, result failure, timeout or close clears the active request.
     */
    internal val pending get() = active != null
    /**
     * One port per tab id. It is stored when the page reports "ready" and removed in close.
     */
    private val ports = LinkedHashMap<String, Port>()
    /**
     * Holds at most one request across all tabs. Replacing or clearing it makes late replies fail
     * the identity checks in receive and current.
     */
    private var active: Request? = null
    /**
     * Set by the host. If it is still null when "prepared" arrives, the catch branch in receive
     * cancels the request and reports an error.
     */
    var launch: ((Intent) -> Unit)? = null

    /** HTTPS origin of [url] with a lowercase host and no default port, or null if not eligible. */
    private fun origin(url: String): String? = runCatching {
        val uri = Uri.parse(url)
        if (uri.scheme == "https" && !uri.host.isNullOrEmpty() && uri.userInfo == null) {
            val host = uri.host!!.lowercase(Locale.ROOT)
            val bracketed = if (':' in host && !host.startsWith("[")) "[$host]" else host
            val port = if (uri.port in listOf(-1, 443)) "" else ":${uri.port}"
            "https://$bracketed$port"
        } else {
            null
        }
    }.getOrNull()

    internal fun connected(tab: Tab): Boolean = ports.containsKey(tab.id)

    fun toggle(value: Boolean) {
        cancel()
        // commit writes synchronously, so the visible state only changes after the preference is
        // stored.
        if (preferences.edit().putBoolean("enabled", value).commit()) enabled = value
    }

    fun attach(tab: Tab) {
        PasswordPage.attach(app, model, tab) { data, port ->
            receive(tab, data, port)
        }
    }

    internal fun receive(tab: Tab, data: JSONObject, port: Port) {
        when (data.optString("kind")) {
            "ready" -> {
                ports[tab.id] = port
                refreshSuggestion(tab)
            }
            "focus" -> if (model.tab === tab && ports[tab.id] === port) {
                // Only the front tab's registered port may update the suggestion, and the page's
                // own eligibility flag is combined with permitted.
                suggested = data.optBoolean("eligible") && permitted(tab)
            }
            else -> {
                // Any other kind must come from the active request's tab and port, carry its
                // nonce, and still pass current. Otherwise it is ignored.
                val current = active.takeIf {
                    it != null && current(it) && it.tab === tab && it.port === port &&
                        data.optString("nonce") == it.nonce
                } ?: return
                when (data.optString("kind")) {
                    "prepared" -> {
                        val result = data.optJSONObject("result")
                        val ticket = result?.optString("ticket").orEmpty()
                        // The ticket must be 1 to 16 digits: "42" passes, while "" or "4a"
                        // cancels. The echoed origin must equal the request's origin.
                        if (result?.optString("origin") != current.origin ||
                            !ticket.matches(Regex("[0-9]{1,16}"))
                        ) {
                            cancel()
                            model.error = "Select an empty password field on this website."
                            return
                        }
                        current.ticket = ticket
                        val intent = Intent()
                            .setComponent(
                                ComponentName(
                                    "io.github.quatetix.passwords",
                                    "io.github.quatetix.passwords.ui.CredentialPickerActivity",
                                ),
                            )
                            .putExtra("origin", current.origin).putExtra("nonce", current.nonce)
                        try {
                            // The picker is launched only if its package is signed with the same
                            // key as this app. A mismatch is thrown and caught, so it ends on the
                            // same error path as a missing launcher.
                            val same = app.packageManager
                                .checkSignatures(app.packageName, "io.github.quatetix.passwords") ==
                                PackageManager.SIGNATURE_MATCH
                            if (!same) error("signer")
                            // Marked before launching, so the stopped call caused by the picker
                            // coming to the front does not cancel the request.
                            current.launched = true
                            (launch ?: error("activity")).invoke(intent)
                        } catch (_: Exception) {
                            cancel()
                            model.error =
                                "Install the matching Aurora Passwords update and open its vault first."
                        }
                    }
                    "filled" -> {
                        model.status =
                            if (data.optBoolean("result")) "Saved login filled"
                            else "The form changed. Choose the saved login again."
                        cancel()
                    }
                    else -> {
                        cancel()
                        model.error = "This page could not fill the login. Reload and retry."
                    }
                }
            }
        }
    }

    /**
     * Returns early for a background tab. Otherwise it clears the suggestion and asks the page
     * again. The answer arrives later as a "focus" message.
     */
    fun refreshSuggestion(tab: Tab? = model.tab) {
        if (tab !== null && model.tab !== tab) return
        suggested = false
        if (tab === null || !permitted(tab)) return
        runCatching { ports[tab.id]?.postMessage("""{"kind":"availability"}""") }
    }

    fun begin() {
        cancel()
        val tab = model.tab
        if (!enabled) {
            model.error = "Enable Aurora Passwords in Browser Settings → Autofill."
            return
        }
        if (tab === null || !permitted(tab)) {
            model.error =
                if (tab?.loading == true)
                    "Waiting for this page’s verified HTTPS connection. Try again once its sign-in form appears."
                else
                    "Open a verified HTTPS sign-in page to fill a saved password."
            return
        }
        val port = ports[tab.id] ?: run {
            model.error = "Secure password filling is not ready. Reload the page and try again."
            return
        }
        // The non-null assertion holds because permitted has just accepted origin(tab.url).
        val request = Request(tab, tab.documentEpoch, tab.url, origin(tab.url)!!, port)
        active = request
        send(request, JSONObject().put("kind", "prepare"))
        // The request expires after 60 seconds. The identity check spares a newer request that
        // replaced this one.
        scope.launch {
            delay(60_000L)
            if (active === request) {
                this@BrowserPasswords.cancel()
                model.error = "Password selection expired. Choose the saved login again."
            }
        }
    }

    private fun send(request: Request, payload: JSONObject) {
        payload.put("nonce", request.nonce).put("origin", request.origin)
        try {
            request.port.postMessage(payload.toString())
        } catch (_: Exception) {
            cancel()
            model.error = "The page closed before filling."
        }
    }

    fun result(ok: Boolean, data: Intent?) {
        val request = active ?: return
        // Cleared first, so a later stopped call can cancel again.
        request.launched = false
        if (!ok || data === null) return cancel()
        val username = data.getStringExtra("username").orEmpty()
        val password = data.getStringExtra("password").orEmpty()
        // The returned nonce and origin must echo the request, and the page state must be
        // unchanged. Usernames over 1024 characters and passwords over 4096 characters are
        // rejected silently.
        if (!current(request) || data.getStringExtra("nonce") != request.nonce ||
            data.getStringExtra("origin") != request.origin ||
            username.length > 1024 || password.length > 4096
        ) return cancel()
        if (password.isEmpty()) {
            cancel()
            model.error = "This saved login has no password. Edit it in Aurora Passwords."
            return
        }
        send(
            request,
            JSONObject().put("kind", "fill").put("ticket", request.ticket)
                .put("username", username).put("password", password),
        )
        // The credentials are removed from the Intent after they are forwarded.
        data.removeExtra("password")
        data.removeExtra("username")
    }

    fun stopped() {
        // Leaving the screen cancels the request, except while the picker launched by this request
        // is in front.
        if (active?.launched == true) return
        cancel()
    }

    fun cancel() {
        // The page is told to cancel. A failure to post is ignored, because local state is cleared
        // anyway.
        active?.let { runCatching { it.port.postMessage("""{"kind":"cancel"}""") } }
        active = null
        suggested = false
    }

    fun close(tab: Tab) {
        // The request is cancelled if the closed tab owns it or is the front tab, and its port is
        // then forgotten.
        if (active?.tab === tab || model.tab === tab) cancel()
        ports.remove(tab.id)
    }

    /**
     * A request stays valid only while it is still active, its tab is permitted, and it keeps the
     * same document epoch, URL and port as when it began.
     */
    private fun current(request: Request): Boolean = active === request &&
        permitted(request.tab) && request.tab.documentEpoch == request.epoch &&
        request.tab.url == request.url && ports[request.tab.id] === request.port

    /**
     * Filling is allowed only on the front tab, over a secure, unstopped HTTPS origin, while no
     * settings, overview or library screen covers it.
     */
    private fun permitted(tab: Tab): Boolean = enabled && model.tab === tab && tab.secure &&
        !tab.stopped && origin(tab.url) !== null && !model.settings && !model.overview &&
        model.library === null

    class Port(val postMessage: (String) -> Unit)

    /**
     * The nonce is a random UUID that ties page replies and the picker's result to this one
     * request.
     */
    private class Request(
        val tab: Tab, val epoch: Long, val url: String, val origin: String, val port: Port,
        val nonce: String = UUID.randomUUID().toString(),
        var ticket: String = "",
        var launched: Boolean = false,
    )
}
