/*
 * Helpers that drive the app the way WebView and a user would. They fake page loads and main-frame
 * requests through a tab's WebView shadow, can put a proxy in front of the engine behind that
 * WebView, and open pages and menu items through the real screen. All of them act on the
 * activity's own BrowserModel, so state they set is what the screen shows.
 */
package io.github.quatetix.browser

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Shadows.shadowOf

/** The activity's own model, as the screen uses it. */
val AndroidComposeTestRule<*, out ComponentActivity>.model get() = ViewModelProvider(activity)[BrowserModel::class.java]

/** What WebView would report for a page that loads [url] to its end with [title]. */
fun Tab.load(url: String, title: String = "Page") {
    val web = session.web!!
    val shadow = shadowOf(web)
    // The calls follow WebView's order: page started, title received, page finished; a missing
    // chrome client makes the !! throw.
    shadow.webViewClient.onPageStarted(web, url, null)
    shadow.webChromeClient!!.onReceivedTitle(web, title)
    shadow.webViewClient.onPageFinished(web, url)
}

/** Puts [handle] in front of the engine behind the tab's WebView; `proceed` asks the engine itself. */
fun Tab.intercept(handle: (method: java.lang.reflect.Method, args: Array<Any?>?, proceed: () -> Any?) -> Any?) {
    // mProvider is WebView's private engine field; every WebView call goes through it, so the
    // proxy set below sees them all.
    val field = android.webkit.WebView::class.java.getDeclaredField("mProvider").apply { isAccessible = true }
    val provider = field.get(session.web)
    val type = Class.forName("android.webkit.WebViewProvider")
    // proceed invokes the original provider with the same arguments, so handle can pass a call on,
    // change its result or answer it alone.
    field.set(session.web, java.lang.reflect.Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        handle(method, args) { method.invoke(provider, *(args ?: emptyArray())) }
    })
}

/**
 * Null when the tab has no WebView.
 */
val Tab.lastUrl: String? get() = session.web?.let { shadowOf(it).lastLoadedUrl }

/** A main-frame request as WebView hands it to its client. */
fun request(url: String, gesture: Boolean = true) = object : android.webkit.WebResourceRequest {
    override fun getUrl() = android.net.Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = gesture
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Opens [url] in the selected tab as the address bar does, and finishes its page load. */
fun AndroidComposeTestRule<*, out ComponentActivity>.open(url: String): Tab {
    val tab = model.tab!!
    runOnIdle { model.navigate(url) }
    runOnIdle { tab.load(url, url.substringAfter("//").substringBefore('.').uppercase()) }
    // Lets the screen recompose after the load before the tab is returned.
    waitForIdle()
    return tab
}

fun AndroidComposeTestRule<*, out ComponentActivity>.menu(item: String) {
    // The item's node exists only after the menu is opened.
    onNodeWithTag("browser-menu").performClick()
    onNodeWithTag("menu:$item").performClick()
}
