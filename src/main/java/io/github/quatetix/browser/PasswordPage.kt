/*
 * Connects a tab's WebView to the password feature by registering the auroraLoginNative message
 * listener and injecting passwords.js and passwords-bridge.js, both in the aurora-passwords
 * execution world. Messages are accepted only from the main frame of a tab still in model.tabs
 * whose scheme, host and port match the tab's current URL. A "ready" message creates a reply Port
 * that later messages reuse, and messages before the first "ready" are dropped. Nothing is
 * attached when the tab has no WebView or frame-and-world injection is unsupported.
 */
package io.github.quatetix.browser

import android.app.Application
import android.net.Uri
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

/** Injects the password scripts into the `aurora-passwords` world of a tab and forwards
 *  messages from the main frame of the origin loaded in this tab. */
object PasswordPage {
    fun attach(app: Application, model: BrowserModel, tab: Tab, receive: (JSONObject, BrowserPasswords.Port) -> Unit) {
        val webView = tab.session.web ?: return
        if (!WebViewFeature.isFeatureSupported("JS_INJECTION_IN_FRAME_AND_WORLD")) return
        val world = WebViewCompat.getExecutionWorld(webView, "aurora-passwords")
        var current: BrowserPasswords.Port? = null
        WebViewCompat.addWebMessageListener(
            webView, "auroraLoginNative", setOf("*"), world,
        ) { _, message, sourceUri, isMainFrame, replyProxy ->
            if (!isMainFrame || tab !in model.tabs) return@addWebMessageListener
            val expected = Uri.parse(tab.url)
            if (expected.scheme != sourceUri.scheme || !expected.host.equals(sourceUri.host, true) ||
                (if (expected.port >= 0) expected.port else 443) !=
                (if (sourceUri.port >= 0) sourceUri.port else 443)
            ) return@addWebMessageListener
            // Missing or malformed JSON is dropped silently.
            val payload = runCatching { JSONObject(message.data ?: "") }.getOrNull() ?: return@addWebMessageListener
            val port = if (payload.optString("kind") == "ready") {
                BrowserPasswords.Port { replyProxy.postMessage(it) }.also { current = it }
            } else current ?: return@addWebMessageListener
            receive(payload, port)
        }
        // Both assets are read and joined with a newline into one script; a missing asset throws
        // out of attach.
        val script = listOf(
            "passwords.js",
            "passwords-bridge.js",
        ).joinToString("\n") { app.assets.open("autofill/$it").bufferedReader().use { reader -> reader.readText() } }
        WebViewCompat.addJavaScriptOnEvent(
            webView, script, 0, setOf("*"), world,
        )
    }
}
