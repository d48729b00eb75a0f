/*
 * Runs browser operations through a native engine that keeps its data in a SQLite file in app
 * storage, and manages WebDAV sync settings. Each call serializes a JSON request, passes it to
 * NativeBrowser with the database path, and turns a reply whose "ok" is false into an exception.
 * Sync settings live in the "browser-sync" preferences, while the secret sits in a Credentials
 * store keyed by a random identity. Configure and disconnect run inside BrowserSync.serialized,
 * and sync needs configure to have stored an identity first.
 */
package io.github.quatetix.browser

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.io.File
import java.util.UUID
import org.json.JSONObject

class BrowserData(private val context: Context) {
    val path = File(context.filesDir, "browser.sqlite3").absolutePath
    val preferences: SharedPreferences = context.getSharedPreferences("browser-sync", Context.MODE_PRIVATE)
    val browserPreferences: SharedPreferences = context.getSharedPreferences("browser-preferences", Context.MODE_PRIVATE)
    private val vault = Credentials(File(context.filesDir, "credentials"))

    /**
     * Throws IllegalStateException with the reply's "error" text, or a generic message when that
     * field is absent.
     */
    private fun response(text: String) = JSONObject(text).apply { if (!getBoolean("ok")) error(optString("error", "Browser operation failed")) }
    /**
     * The suggest reply carries an array under "data", so suggestions calls response directly
     * instead of this.
     */
    private fun unwrap(text: String) = response(text).getJSONObject("data")

    /**
     * Every field is always sent, so unused ones go to the engine as empty strings or false.
     */
    fun action(name: String, url: String = "", title: String = "", deleted: Boolean = false) = unwrap(NativeBrowser.execute(path, JSONObject().put("action", name).put("url", url).put("title", title).put("deleted", deleted).toString()))

    fun resolve(input: String, engine: String) = unwrap(
        NativeBrowser.execute(path, JSONObject().put("action", "resolve").put("input", input).put("search_engine", engine).toString())
    ).getString("url")

    fun suggestions(input: String) = response(
        NativeBrowser.execute(path, JSONObject().put("action", "suggest").put("input", input).toString())
    ).getJSONArray("data").let { array ->
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            Link(item.getString("url"), item.getString("title"))
        }
    }

    fun lists(doc: JSONObject): Pair<List<Link>, List<Link>> {
        // Records are read by value and their keys ignored; deleted favourites are dropped and the
        // rest ordered by title regardless of case.
        val favourites = doc.getJSONObject("favourites").let { records ->
            records.keys().asSequence().map(records::getJSONObject).filter { !it.getBoolean("deleted") }
                .map { Link(it.getString("url"), it.getString("title")) }.sortedBy { it.title.lowercase() }.toList()
        }
        // Visits keep deleted-looking records too and are ordered newest first by their "at"
        // timestamp.
        val visits = doc.getJSONObject("visits").let { records ->
            records.keys().asSequence().map(records::getJSONObject)
                .map { Link(it.getString("url"), it.getString("title"), it.getLong("at")) }
                .sortedByDescending { it.at }.toList()
        }
        return favourites to visits
    }

    fun configure(folder: String, username: String, secret: ByteArray) {
        BrowserSync.serialized {
            val uri = Uri.parse(folder)
            // Rejects addresses carrying credentials, a query or a fragment, so only the bare
            // folder URL is stored.
            require(folder.startsWith("https://") && uri.host != null && uri.userInfo == null && uri.query == null && uri.fragment == null) { "Enter a complete HTTPS WebDAV folder address" }
            require(username.isNotBlank()) { "Enter a username" }
            // An existing identity is reused; otherwise a random UUID is stripped of dashes,
            // giving 32 hex characters.
            val identity = preferences.getString("identity", null) ?: UUID.randomUUID().toString().replace("-", "")
            vault.store(identity, secret)
            // commit writes synchronously and returns false on failure, which throws here before
            // sync is scheduled.
            if (!preferences.edit().putString("identity", identity).putString("folder", folder).putString("username", username).putBoolean("enabled", true).commit()) error("Check failed.")
            BrowserSync.schedule(context, true)
        }
    }

    fun disconnect() {
        BrowserSync.serialized {
            // Read before clearing, because clear removes the key needed to delete the stored
            // secret.
            val identity = preferences.getString("identity", null)
            preferences.edit().clear().commit()
            BrowserSync.cancel(context)
            if (identity != null) vault.delete(identity)
        }
    }

    fun sync(): JSONObject {
        val identity = preferences.getString("identity", null) ?: error("Configure WebDAV sync first")
        // Missing folder or username are sent as empty strings.
        val settings = JSONObject().put("folder", preferences.getString("folder", "")).put("username", preferences.getString("username", ""))
        val secret = vault.lookup(identity)
        return try {
            unwrap(NativeBrowser.network(path, settings.toString(), secret, AndroidTrust.roots())).also {
                // Status and timestamp are recorded only when the native call succeeds.
                preferences.edit().putString("status", "Synced favourites and history").putLong("last", System.currentTimeMillis()).apply()
            }
        } finally {
            // Wipe the secret from memory once the request is done
            secret.fill(0)
        }
    }
}
