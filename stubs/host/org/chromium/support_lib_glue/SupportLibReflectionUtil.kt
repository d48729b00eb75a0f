// Stands in for the WebView provider's support-library glue, which androidx.webkit loads from the
// WebView class loader (Host points that loader here). On the tests' and the start's class path
// only, never in the app. It reports script worlds and message listeners as supported and hands
// each WebView's registered listeners and scripts to the code that stands in for the page (Page).
package org.chromium.support_lib_glue

import android.net.Uri
import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.util.WeakHashMap
import java.util.concurrent.Callable

object SupportLibReflectionUtil {
    /** What one WebView registered: message listeners by their object name, and its scripts. */
    class Page(private val web: WebView) {
        val listeners = mutableMapOf<String, InvocationHandler>()
        val scripts = mutableListOf<String>()

        /**
         * A page document at [origin] talking to listener [name]: the returned function posts a
         * message from the page, and [reply] receives what the app posts back.
         */
        fun connect(name: String, origin: String, mainFrame: Boolean = true, reply: (String) -> Unit): (String) -> Unit {
            var peer: Any? = null
            val proxy = InvocationHandler { _, method, args ->
                when (method.name) {
                    "getOrCreatePeer" -> peer ?: (args!![0] as Callable<*>).call().also { peer = it }
                    "postMessage" -> reply(args!![0] as String)
                    else -> null
                }
            }
            val deliver = Class.forName("org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface")
                .methods.first { it.name == "onPostMessage" }
            return { data ->
                val message = InvocationHandler { _, method, _ -> if (method.name == "getData") data else if (method.name == "getPorts") emptyArray<InvocationHandler>() else null }
                listeners.getValue(name).invoke(null, deliver, arrayOf(web, message, Uri.parse(origin), mainFrame, proxy))
            }
        }
    }

    val pages = WeakHashMap<WebView, Page>()

    /**
     * Only these two features are reported and other factory calls return null, where WebView's
     * real glue reports its full feature list.
     */
    @JvmStatic
    fun createWebViewProviderFactory() = InvocationHandler { _, method, args ->
        when (method.name) {
            "getSupportedFeatures" -> arrayOf("JS_INJECTION_IN_FRAME_AND_WORLD", "WEB_MESSAGE_LISTENER")
            "createWebView" -> (args!![0] as WebView).let { web -> provider(pages.getOrPut(web) { Page(web) }) }
            else -> null
        }
    }

    /**
     * Scripts are only recorded, never run, and the returned handle ignores every call, unlike
     * WebView, which runs them in matching frames.
     */
    private fun provider(page: Page) = InvocationHandler { _, method, args ->
        when (method.name) {
            "getJavaScriptWorld" -> 1
            "addWebMessageListener" -> { page.listeners[args!![0] as String] = args[2] as InvocationHandler; null }
            "addJavaScriptOnEvent" -> { page.scripts += args!![0] as String; InvocationHandler { _, _, _ -> null } }
            else -> null
        }
    }
}
