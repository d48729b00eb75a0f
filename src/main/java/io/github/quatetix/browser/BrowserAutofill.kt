/*
 * Validates and encrypts a single saved form profile, and runs a message exchange with a script
 * injected into an isolated JavaScript world of each tab's WebView. attach installs the script and
 * listener, and the script's "ready" message stores a Connection per tab in ports. begin sends
 * "prepare", and receive turns the "prepared" reply into a Review by loading the profile. confirm
 * then sends "fill", and the "filled" reply ends the exchange. At most one Request is active.
 * Every step rechecks it with current(), and cancel resets active and review.
 */
package io.github.quatetix.browser

import android.app.Application
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Ordered key/label pairs. formProfile accepts only these keys, and their order sets iteration in
 * formProfile and confirm.
 */
val FORM_FIELDS = listOf(
    "name" to "Full name", "given-name" to "First name", "family-name" to "Last name",
    "organization" to "Organization", "email" to "Email", "tel" to "Phone",
    "street-address" to "Street address", "address-level2" to "City",
    "address-level1" to "Region / state", "postal-code" to "Postal code",
    "country" to "Country code (SI, AT…)",
)

/**
 * Keys gated by the contact toggle; all other form keys are gated by the address toggle.
 */
val CONTACT_KEYS =
    setOf("name", "given-name", "family-name", "organization", "email", "tel")

// Every form field that is not a contact field
val ADDRESS_KEYS = FORM_FIELDS.map { it.first }.toSet() - CONTACT_KEYS

/**
 * Returns a new object holding every FORM_FIELDS key, with missing keys as empty strings. It
 * throws on unknown keys, non-string values, oversize values or control characters. Example:
 * {"country":" si "} gives country "SI" and "" for the other ten keys.
 */
@Throws(JSONException::class)
fun formProfile(values: JSONObject): JSONObject {
    require(values.keys().asSequence().all { key -> FORM_FIELDS.any { it.first == key } }) {
        "Unsupported saved form details; existing data was kept."
    }
    return JSONObject().apply {
        FORM_FIELDS.forEach { (key, _) ->
            require(!values.has(key) || values.get(key) is String) {
                "Saved form details have an unsupported format; existing data was kept."
            }
            // Length is checked after trimming: up to 2000 characters for the street address and
            // 300 for other fields.
            val limit = if (key == "street-address") 2000 else 300
            val value = values.optString(key, "").trim()
            // Only street-address may contain newlines, because formValue splits it into address
            // lines.
            require(value.length <= limit && value.none { it.isISOControl() && (key != "street-address" || it != '\n') }) {
                "A form detail is too long or contains invalid characters."
            }
            // Example: "at" is stored as "AT", while "AUT" or "A1" throws.
            val stored = if (key == "country") value.uppercase().also {
                require(it.isEmpty() || it.matches(Regex("[A-Z]{2}"))) { "Use a two-letter country code, such as SI or AT." }
            } else value
            put(key, stored)
        }
    }
}

/**
 * Maps page field keys to stored values, including derived ones. Example: with street-address
 * "Main 1\nFloor 2", address-line2 gives "Floor 2" and address-line3 gives "" through getOrNull. A
 * blank name falls back to given and family names joined by a space, skipping blank parts.
 */
fun formValue(profile: JSONObject, key: String): String = when {
    key.startsWith("address-line") ->
        profile.optString("street-address").lines().getOrNull(key.last().digitToInt() - 1).orEmpty()
    key == "country-name" -> profile.optString("country")
    key == "name" -> profile.optString("name").ifBlank {
        listOf(profile.optString("given-name"), profile.optString("family-name"))
            .filter(String::isNotBlank).joinToString(" ")
    }
    else -> profile.optString(key)
}

class BrowserAutofill(
    private val app: Application,
    private val model: BrowserModel,
    private val scope: CoroutineScope,
) {
    /**
     * The three toggles live in the model's browser preferences under "autofill-" keys.
     */
    private val preferences: SharedPreferences = model.data.browserPreferences
    /**
     * Every read, write and delete of the profile goes through this store under the single
     * identity below.
     */
    private val store = Credentials(File(app.filesDir, "autofill"), "forms")
    private val identity = "df6f22caec344195a788b6cfe0f92465"

    /**
     * Defaults: contact and address filling are off, and system autofill is on.
     */
    var contact by mutableStateOf(preferences.getBoolean("autofill-contact", false))
        private set
    var address by mutableStateOf(preferences.getBoolean("autofill-address", false))
        private set
    var system by mutableStateOf(preferences.getBoolean("autofill-system", true))
        private set
    var editor by mutableStateOf(false)
    var review by mutableStateOf<Review?>(null)
        private set

    /**
     * Keyed by tab id. Each entry holds the reply proxy and source origin from that tab's latest
     * "ready" message.
     */
    private val ports = mutableMapOf<String, Connection>()
    /**
     * The single in-flight request. Replies and timers compare against it by identity, so stale
     * ones have no effect.
     */
    private var active: Request? = null
    internal var fixtureOrigin: String? = null

    /**
     * commit writes synchronously. If it fails, state is left unchanged and an error is shown. Any
     * change cancels the pending request, because current() compares the toggles with the
     * request's snapshot.
     */
    fun toggle(key: String, value: Boolean) {
        if (!preferences.edit().putBoolean("autofill-$key", value).commit()) {
            model.error = "Autofill preference could not be saved."
            return
        }
        when (key) {
            "contact" -> contact = value
            "address" -> address = value
            "system" -> system = value
        }
        cancel()
    }

    /**
     * If neither the encrypted file nor its .bak copy exists, returns an empty profile without
     * touching the store. Otherwise decryption, parsing, schema or validation failures propagate
     * to the caller.
     */
    suspend fun loadProfile(): JSONObject = withContext(Dispatchers.IO) {
        val encrypted = File(app.filesDir, "autofill/$identity.enc")
        val backup = File(encrypted.path + ".bak")
        if (!encrypted.exists() && !backup.exists()) return@withContext formProfile(JSONObject())
        val bytes = store.lookup(identity)
        try {
            val document = JSONObject(String(bytes, Charsets.UTF_8))
            // Any schema other than 1 throws IllegalStateException.
            check(document.getInt("schema") == 1)
            formProfile(document.getJSONObject("values"))
        } finally {
            // Do not keep the decrypted profile in memory longer than needed.
            bytes.fill(0)
        }
    }

    /**
     * Validation runs before anything is written, so invalid input throws and leaves the stored
     * profile in place. The serialized bytes are zeroed once stored.
     */
    suspend fun saveProfile(values: JSONObject) {
        withContext(Dispatchers.IO) {
            val profile = formProfile(values)
            val document = JSONObject().put("schema", 1).put("values", profile).toString()
            val bytes = document.toByteArray(Charsets.UTF_8)
            try { store.store(identity, bytes) } finally { bytes.fill(0) }
        }
    }

    suspend fun deleteProfile() {
        withContext(Dispatchers.IO) { store.delete(identity) }
    }

    // Normalized scheme://host[:port] of a web URL, or null if it is not one.
    private fun origin(url: String): String? = runCatching {
        // The early return leaves origin itself with null for non-web URLs.
        if (!BrowserModel.webUrl(url)) return null
        val uri = Uri.parse(url)
        val scheme = uri.scheme!!.lowercase()
        var host = uri.host!!.lowercase()
        // A host containing ':' gets brackets so bracketed and bare forms of the same address
        // compare equal.
        if (':' in host && !host.startsWith("[")) host = "[$host]"
        var port = uri.port
        if (port < 0 || scheme == "https" && port == 443 || scheme == "http" && port == 80) port = -1
        val explicit = if (port < 0) "" else ":$port"
        "$scheme://$host$explicit"
    }.getOrNull()

    /**
     * Filling is allowed only in a regular, idle, selected tab showing an HTTPS page that the tab
     * marks as secure.
     */
    private fun permitted(tab: Tab) = !tab.privateMode && !tab.stopped && !tab.loading &&
        model.tab === tab && Uri.parse(tab.url).scheme == "https" && tab.secure

    // A request stays valid only while the same document in the same tab is shown with unchanged settings.
    private fun current(request: Request) = active === request && model.tab === request.tab &&
        request.tab.documentEpoch == request.epoch && request.tab.url == request.url &&
        ports[request.tab.id] === request.port && permitted(request.tab) &&
        contact == request.contact && address == request.address &&
        !model.settings && !model.overview && model.library == null

    /**
     * Without a WebView or the frame-and-world injection feature, nothing is installed, and begin
     * later reports missing support. The listener and the script share the named execution world,
     * so the script sees auroraFormNative.
     */
    fun attach(tab: Tab) {
        val web = tab.session.web ?: return
        if (!WebViewFeature.isFeatureSupported("JS_INJECTION_IN_FRAME_AND_WORLD")) return
        val executionWorld = WebViewCompat.getExecutionWorld(web, "aurora-forms")
        WebViewCompat.addWebMessageListener(
            web, "auroraFormNative", setOf("*"), executionWorld,
        ) { _, message, source, isMainFrame, reply ->
            // Only accept messages from the top frame of the tab's own origin.
            if (!isMainFrame || tab !in model.tabs || origin(source.toString()) != origin(tab.url)) return@addWebMessageListener
            // Messages that are not JSON are ignored silently.
            val json = runCatching { JSONObject(message.data.orEmpty()) }.getOrNull() ?: return@addWebMessageListener
            // "ready" replaces any earlier connection for this tab, for example after a reload.
            // Other kinds are routed only when a connection exists.
            if (json.optString("kind") == "ready") ports[tab.id] = Connection(source.toString(), reply)
            else ports[tab.id]?.let { receive(json, it) }
        }
        // Asset source plus a bootstrap that runs only in the top frame. It maps prepare, fill and
        // cancel to AuroraFormFill calls and answers with "prepared", "filled" or "failed"
        // carrying the same id. Other kinds are ignored, and "ready" is posted once on load.
        val fixture = app.assets.open("autofill/autofill.js").bufferedReader().use { it.readText() } + "\n" +
            """
            |if(window.top===window){
            |  auroraFormNative.onmessage=event=>{
            |    let message;try{message=JSON.parse(event.data)}catch{return}
            |    try{
            |      let result,kind;
            |      if(message.kind==='prepare'){result=AuroraFormFill.prepare(message.options,message.origin);kind='prepared'}
            |      else if(message.kind==='fill'){result=AuroraFormFill.fill(message.profile,message.ticket,message.origin);kind='filled'}
            |      else if(message.kind==='cancel'){AuroraFormFill.cancel();return}else return;
            |      auroraFormNative.postMessage(JSON.stringify({kind,id:message.id,result}));
            |    }catch{auroraFormNative.postMessage(JSON.stringify({kind:'failed',id:message.id}))}
            |  };
            |  auroraFormNative.postMessage(JSON.stringify({kind:'ready'}));
            |}""".trimMargin()
        WebViewCompat.addJavaScriptOnEvent(web, fixture, 0, setOf("*"), executionWorld)
    }

    /**
     * Always cancels any earlier request first. It then snapshots the tab, document epoch, URL,
     * origin and toggles into a new Request, so later changes invalidate it through current().
     */
    fun begin() {
        cancel()
        if (!contact && !address) { model.error = "Enable contact details or postal addresses in Settings → Autofill first."; return }
        val tab = model.tab
        if (tab == null || !permitted(tab)) { model.error = "Open a verified HTTPS form in a regular tab to use Autofill."; return }
        val port = ports[tab.id] ?: run { model.error = "Secure form filling requires an updated Chromium WebView with isolated-script support. Update your WebView provider, then reload."; return }
        // A connection whose origin differs from the tab's current origin is refused, such as one
        // left over from another site.
        if (origin(port.origin) != origin(tab.url)) { model.error = "Secure form filling requires an updated Chromium WebView with isolated-script support. Update your WebView provider, then reload."; return }
        val request = Request(
            UUID.randomUUID().toString(), tab, tab.documentEpoch, tab.url,
            origin(tab.url)!!, port, contact, address,
        )
        // Set before sending so that a fast reply already matches active.
        active = request
        send(request, JSONObject().put("kind", "prepare").put("id", request.id).put("origin", request.origin).put("options", JSONObject()
            .put("contact", contact).put("address", address)))
        // Requests that are not completed within a minute expire.
        scope.launch {
            delay(60_000)
            // Identity check: a newer request started within the minute is not cancelled by this
            // timer.
            if (active === request) {
                cancel()
                model.error = "Autofill expired. Select Fill form again."
            }
        }
    }

    /**
     * If the proxy is gone, posting throws and the request is cancelled with an error.
     */
    private fun send(request: Request, message: JSONObject) {
        try {
            request.port.proxy.postMessage(message.toString())
        } catch (_: Exception) {
            cancel()
            model.error = "The form changed or this page closed. Select Fill form again."
        }
    }

    private fun receive(json: JSONObject, port: Connection) {
        val request = active ?: return
        // Replies from another port or with another id are dropped. A matching reply for a request
        // that is no longer current cancels it.
        if (request.port !== port || json.optString("id") != request.id) return
        if (!current(request)) return cancel()
        val result = json.optJSONObject("result")
        when (json.optString("kind")) {
            "prepared" -> {
                // Missing or non-array keys give an empty list, which is rejected below.
                val keys = result?.optJSONArray("keys")?.let { values -> List(values.length()) { values.optString(it) } }.orEmpty()
                // The reply is rejected if its origin differs, it has no keys or more than 16, or
                // it has a key formValue cannot answer. The allowed set adds the derived
                // address-line and country-name keys.
                if (result == null || result.optString("origin") != request.origin || keys.isEmpty() || keys.size > 16 ||
                    keys.any { it !in CONTACT_KEYS + ADDRESS_KEYS + setOf("address-line1", "address-line2", "address-line3", "country-name") }
                ) return cancel().also { model.error = "Select an empty contact/address field first. The form must allow autofill and stay on this website." }
                val ticket = result.optString("ticket")
                // The ticket must be 1 to 16 decimal digits.
                if (!ticket.matches(Regex("[0-9]{1,16}"))) {
                    return cancel().also { model.error = "Select an empty contact/address field first. The form must allow autofill and stay on this website." }
                }
                // The profile is loaded on the IO dispatcher. current() is checked again
                // afterwards because the tab or settings may have changed meanwhile.
                scope.launch {
                    try {
                        val profile = loadProfile()
                        if (!current(request)) return@launch
                        // If every requested key resolves to blank, no review is shown.
                        if (keys.all { formValue(profile, it).isBlank() }) {
                            cancel()
                            model.error = "Add the matching values in Settings → Autofill → My details first."
                            return@launch
                        }
                        // Nothing is filled yet; the page receives values only after confirm.
                        review = Review(
                            request, result.getString("ticket"), keys, profile,
                        )
                    } catch (_: Exception) {
                        cancel()
                        model.error = "Saved form details are unavailable. Open My details to review secure storage."
                    }
                }
            }
            "filled" -> {
                // Cancelling here clears active, which ends the exchange.
                cancel()
                model.status = "Filled ${result?.optInt("filled", 0) ?: 0} form fields"
                // A missing "changed" counts as true, so only an explicit false avoids the error.
                // Example: {"filled":3,"changed":false} shows "Filled 3 form fields" and no error.
                if (result?.optBoolean("changed", true) == false) return
                model.error = "The form changed. Select Fill form again; existing text was kept."
            }
            else -> cancel().also { model.error = "This page could not prepare its form. Reload and try again." }
        }
    }

    fun confirm(value: Review) {
        // Accepts only the review currently shown, and only while its request is still current.
        if (review !== value || !current(value.request)) return cancel()
        // Expand the requested keys to the composite fields the page may also need.
        val approved = buildSet {
            addAll(value.keys)
            if (any { it.startsWith("address-line") }) add("street-address")
            if ("country-name" in this) add("country")
            if ("name" in this) {
                add("given-name")
                add("family-name")
            }
        }
        val fields = JSONObject()
        for ((key, _) in FORM_FIELDS) {
            // A key is sent only if approved and its category toggle is on. Values are the stored
            // ones, so a derived name is not sent under "name".
            if (key in approved && (key in CONTACT_KEYS && contact || key in ADDRESS_KEYS && address)) fields.put(key, value.profile.optString(key))
        }
        // The review closes here, but active stays set until "filled" arrives, a cancel happens or
        // the timer expires.
        review = null
        send(value.request, JSONObject().put("kind", "fill").put("id", value.request.id)
            .put("ticket", value.ticket).put("origin", value.request.origin).put("profile", fields))
    }

    /**
     * Telling the page is best effort and its failure is ignored. active and review are always
     * cleared, and ports are kept.
     */
    fun cancel() {
        active?.let { request ->
            try {
                request.port.proxy.postMessage(JSONObject().put("kind", "cancel").toString())
            } catch (_: Exception) {
            }
        }
        active = null
        review = null
    }

    fun close(tab: Tab) {
        if (active?.tab === tab) cancel()
        // The tab has no connection until its script posts "ready" again.
        ports.remove(tab.id)
    }

    fun clear() {
        cancel()
        ports.clear()
        // Besides cancelling, this drops every tab's connection and closes the editor.
        editor = false
    }

    data class Connection(val origin: String, val proxy: JavaScriptReplyProxy)
    /**
     * A snapshot of the state that current() compares. Code compares requests by identity, not
     * data-class equality.
     */
    data class Request(val id: String, val tab: Tab, val epoch: Long, val url: String, val origin: String, val port: Connection, val contact: Boolean, val address: Boolean)
    data class Review(val request: Request, val ticket: String, val keys: List<String>, val profile: JSONObject)
}
