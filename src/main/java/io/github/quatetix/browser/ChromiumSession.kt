/*
 * Wraps one tab's WebView: it builds and configures the view on demand, wires clients that copy
 * page state onto the Tab and BrowserModel, and exposes navigation commands. WebViewClient
 * callbacks update tab fields such as url, loading, progress, secure, error and documentEpoch,
 * then notify the model. Certificate errors raise a CertificatePrompt through
 * model.certificatePrompt, and accepted origin and fingerprint pairs go into a set shared by every
 * session. Requests seen in shouldInterceptRequest are kept in a bounded map that the download
 * listener reads. `tab` must be assigned before materialize runs, a URL loaded before the view
 * exists waits in `pending`, and after close the session can be materialized again.
 */
package io.github.quatetix.browser

import android.app.Application
import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URI
import java.util.Collections
import java.util.Locale

class ChromiumSession(
    private val model: BrowserModel,
    private val app: Application
) {
    companion object {
        /**
         * Process-wide and shared by every session. Entries have the form "origin|fingerprint" and
         * are added only after the user accepts a prompt; nothing shown here removes them.
         */
        private val certificateExceptions = mutableSetOf<String>()
    }

    val finder = Finder()

    /**
     * Wraps the host so the view can outlive it: materialize points the base context at the new
     * host, and detach points it at the Application.
     */
    private var context: MutableContextWrapper? = null
    var web: BrowserPageView? = null
        private set
    /**
     * A URL requested while no view exists; materialize or loadUri consumes it and then clears it.
     */
    private var pending: String? = null
    /**
     * The prompt that is still open for this session; a new certificate error or close answers it
     * false before replacing it.
     */
    private var sslPrompt: CertificatePrompt? = null
    private data class FileRequest(val method: String, val referrer: String?)

    private fun origin(url: String): String {
        return runCatching {
            val parsed = URI(url)
            "${parsed.scheme}://${parsed.host?.lowercase(Locale.ROOT)}:${if (parsed.port >= 0) parsed.port else 443}"
        }.getOrDefault("")
    }

    /**
     * Synchronized because shouldInterceptRequest runs off the main thread while the download
     * listener reads on it. Order is by insertion, so once a 65th URL arrives the oldest is
     * dropped, and re-putting a known URL replaces its value without moving it.
     */
    private val fileRequests =
        Collections.synchronizedMap(object : LinkedHashMap<String, FileRequest>() {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, FileRequest>?) =
                size > 64
        })
    /**
     * The URL last handed to the download queue; onReceivedError skips errors for it, and
     * onPageStarted resets it.
     */
    private var downloading: String? = null
    lateinit var tab: Tab

    val isOpen get() = web != null

    /**
     * An existing view is only re-pointed at the new host. Otherwise the steps run in this order:
     * settings, clients, listeners, autofill attach, and only then the pending load, so the first
     * navigation already goes through these clients.
     */
    fun materialize(host: Context): BrowserPageView {
        web?.let { view ->
            context?.setBaseContext(host)
            return view
        }
        // Remote WebView debugging stays off.
        WebView.setWebContentsDebuggingEnabled(false)
        val wrapper = MutableContextWrapper(host)
        context = wrapper
        val view = BrowserPageView(wrapper)
        web = view
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            safeBrowsingEnabled = true
            mediaPlaybackRequiresUserGesture = true
            setSupportMultipleWindows(true)
            // Multiple windows are supported, but script cannot open one by itself; onCreateWindow
            // also requires a user gesture.
            javaScriptCanOpenWindowsAutomatically = false
            builtInZoomControls = true
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
        }
        // Third-party cookies are refused for this view only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false)
        view.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                webView: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                // Remember each request's method and Referer so the download
                // listener can look them up by URL.
                fileRequests[request.url.toString()] = FileRequest(
                    method = request.method,
                    referrer = request.requestHeaders.entries
                        .firstOrNull { it.key.equals("Referer", ignoreCase = true) }?.value
                )
                // Returning null lets WebView load the request normally, so this hook only
                // observes.
                return null
            }

            override fun shouldOverrideUrlLoading(
                webView: WebView,
                request: WebResourceRequest
            ): Boolean {
                val target = request.url.toString()
                // Main-frame navigations drop WebView's remembered proceed decisions, so
                // certificate errors come back to onReceivedSslError, where this session's own
                // exception set decides.
                if (request.isForMainFrame) webView.clearSslPreferences()
                // Web URLs, about:blank and blobs tied to the current page load in place. Anything
                // else is blocked, and it is handed to ExternalLinks only for a user-initiated
                // main-frame navigation in the selected tab.
                if (BrowserModel.webUrl(target) || target == "about:blank" ||
                    BrowserModel.pageBlob(target, tab.url)) return false
                if (request.isForMainFrame && request.hasGesture() && model.tab === tab) {
                    model.externalLink = ExternalLinks.prepare(target)
                    if (model.externalLink == null) {
                        tab.error = "This link requires an installed app and a supported address."
                    }
                }
                return true
            }

            override fun onPageStarted(webView: WebView, url: String?, icon: Bitmap?) {
                // Callbacks from a view this session no longer holds are ignored; after close, web
                // is null, so this check fails for every view.
                if (web !== webView) return
                downloading = null
                // Prompts and long-press handlers capture this counter, and a later page start
                // makes their results stale.
                tab.documentEpoch++
                tab.loading = true; tab.progress = 0f; tab.secure = false; tab.error = null
                // Non-web URLs such as about:blank leave tab.url unchanged.
                if (url != null && BrowserModel.webUrl(url)) {
                    tab.url = url
                    tab.startPage = false
                }
                model.autofill.close(tab)
                model.passwords.close(tab)
                model.changed(tab)
            }

            // Also covers same-document navigations that fire no page start, so the address and
            // back/forward state stay current.
            override fun doUpdateVisitedHistory(webView: WebView, url: String?, reload: Boolean) {
                if (web !== webView) return
                if (url != null && BrowserModel.webUrl(url) && tab.url != url) {
                    tab.url = url; tab.startPage = false
                    model.changed(tab)
                }
                tab.back = webView.canGoBack(); tab.forward = webView.canGoForward()
            }

            override fun onPageFinished(webView: WebView, url: String?) {
                // A finish is accepted only when it matches tab.url, fragment ignored; finishes
                // for any other URL leave loading unchanged.
                if (web !== webView || url?.substringBefore('#') != tab.url.substringBefore('#')) return
                tab.loading = false; tab.progress = 1f
                tab.back = webView.canGoBack(); tab.forward = webView.canGoForward()
                if (url != null && BrowserModel.webUrl(url)) tab.url = url
                val fingerprint = CertificateError.fingerprint(webView.certificate)
                // A page shown after the user accepted its certificate is found in the exception
                // set and is therefore never marked secure.
                val exception = fingerprint != null &&
                    origin(tab.url) + "|" + fingerprint in certificateExceptions
                tab.secure = tab.error == null && !exception && tab.url.startsWith("https:") &&
                    webView.certificate != null
                model.finished(tab)
            }

            override fun onReceivedSslError(
                webView: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                tab.secure = false
                model.autofill.close(tab)
                model.passwords.close(tab)
                val host = CertificateError.host(error.url)
                val fingerprint = CertificateError.fingerprint(error.certificate)
                // A prompt is shown only for the tab's own URL, fragment ignored, in the selected
                // tab that is not stopped. Subresources, background tabs and unparsable hosts are
                // cancelled at once.
                val main = host != null && error.url.substringBefore('#') == tab.url.substringBefore('#') &&
                    model.tab === tab && !tab.stopped
                val failedOrigin = origin(error.url) + "|" + fingerprint
                if (main && fingerprint != null) {
                    // A pair the user accepted earlier proceeds silently. Otherwise any older open
                    // prompt is answered false first, which cancels its handler.
                    if (failedOrigin in certificateExceptions) handler.proceed() else {
                        sslPrompt?.answer(false)
                        // Collects which SslError codes 0 through 5 are set; mayProceed uses them
                        // to decide whether the prompt offers continuing.
                        val bits = buildSet { repeat(6) { bit -> if (error.hasError(bit)) add(bit) } }
                        val expectedEpoch = tab.documentEpoch
                        // Declared lateinit so the callback can compare identities with its own
                        // prompt.
                        lateinit var prompt: CertificatePrompt
                        prompt = CertificatePrompt(host!!, CertificateError.mayProceed(bits)) { accepted ->
                            if (model.certificatePrompt === prompt) model.certificatePrompt = null
                            if (sslPrompt === prompt) sslPrompt = null
                            // Acceptance counts only if nothing moved meanwhile. For example, if
                            // the user navigates while the prompt is open, onPageStarted raises
                            // documentEpoch from n to n+1, and accepting then cancels the load
                            // instead.
                            if (accepted && web === webView && model.tab === tab &&
                                tab.documentEpoch == expectedEpoch && !tab.stopped
                            ) {
                                certificateExceptions += failedOrigin
                                tab.error = null
                                handler.proceed()
                            } else {
                                handler.cancel(); tab.loading = false
                                tab.error = "The website certificate could not be verified."
                            }
                        }
                        sslPrompt = prompt
                        model.certificatePrompt = prompt
                    }
                } else handler.cancel()
            }

            override fun onReceivedError(
                webView: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Skips other views, the URL being downloaded and subframes; only a failure of the
                // tab's current main document becomes a tab error.
                if (web !== webView || request.url.toString() == downloading || !request.isForMainFrame) return
                val target = request.url.toString()
                if (target.substringBefore('#') != tab.url.substringBefore('#')) return
                tab.loading = false; tab.secure = false
                tab.error = "This page could not be loaded. Check the connection and retry."
                model.autofill.close(tab)
                model.passwords.close(tab)
            }

            // The view is destroyed and the model told the page stopped. Returning true tells
            // WebView the app handled the crash, so the app process keeps running.
            override fun onRenderProcessGone(webView: WebView, detail: RenderProcessGoneDetail): Boolean {
                if (web === webView) {
                    close()
                    model.pageStopped(tab)
                }
                return true
            }
        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // With no upload handler, returning false makes WebView treat the chooser as
                // cancelled. Blank accept types are dropped before the handler is called.
                val upload = model.upload ?: return false
                upload(
                    callback,
                    params.acceptTypes.orEmpty().filter(String::isNotBlank).toTypedArray(),
                    params.mode == FileChooserParams.MODE_OPEN_MULTIPLE
                )
                return true
            }

            override fun onReceivedTitle(webView: WebView, title: String?) {
                // A null or blank title becomes "Website".
                if (web === webView) tab.title = title.orEmpty().ifBlank { "Website" }
            }

            override fun onProgressChanged(webView: WebView, value: Int) {
                // WebView reports 0 to 100, so 45 becomes 0.45.
                if (web === webView) tab.progress = value / 100f
            }

            override fun onCreateWindow(
                webView: WebView,
                dialog: Boolean,
                userGesture: Boolean,
                message: Message
            ): Boolean {
                // A window opens only for a gesture in the selected tab while fewer than 30 tabs
                // exist. The child tab is created unselected and materialized on the same host,
                // and sending the message lets WebView load the popup into it.
                if (!userGesture || model.tab !== tab || model.tabs.size >= 30) return false
                val child = model.newTab(select = false)
                val childView = child.session.materialize(wrapper.baseContext)
                val transport = message.obj as? WebView.WebViewTransport ?: run {
                    model.close(child); return false
                }
                transport.webView = childView
                message.sendToTarget()
                return true
            }

            override fun onCloseWindow(window: WebView) { if (web === window) model.close(tab) }
            // Every permission request is denied. Geolocation is refused with retain false, so
            // nothing is remembered.
            override fun onPermissionRequest(request: PermissionRequest) = request.deny()
            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) = callback(origin, false, false)
        }
        // Non-web URLs such as blob or data cannot be fetched again and are refused. The request
        // must also have been recorded as a GET, so a submitted form is never re-sent. Whatever
        // enqueueUrl returns becomes model.error.
        view.setDownloadListener { url, userAgent, disposition, mime, _ ->
            if (web !== view) return@setDownloadListener
            tab.loading = false; tab.progress = 1f
            val request = fileRequests[url]
            if (!BrowserModel.webUrl(url)) {
                model.error = "This generated file cannot be saved by Android WebView. " +
                    "Use the website’s direct download link."
                return@setDownloadListener
            }
            if (request == null || !request.method.equals("GET", ignoreCase = true)) {
                model.error = "This form-response download needs a direct link. " +
                    "Browser will not resend a submitted form."
                return@setDownloadListener
            }
            // Marks the URL so the navigation error that follows for it is not shown as a page
            // failure.
            downloading = url
            tab.error = null
            model.error = model.downloads.enqueueUrl(
                url,
                userAgent,
                request.referrer,
                disposition,
                mime
            )
        }
        // On long press, the gesture and document counters are captured. requestFocusNodeHref
        // later fills the message's "url", "title" and "src" entries, and the handler acts only if
        // the tab, page and gesture are unchanged.
        view.setOnLongClickListener {
            val gesture = view.gestureEpoch
            val epoch = tab.documentEpoch
            val callback = Handler(Looper.getMainLooper()) { message ->
                if (model.tab === tab && !tab.stopped &&
                    epoch == tab.documentEpoch && gesture == view.gestureEpoch
                ) {
                    val linked = message.data.getString("url")
                        ?.takeIf(BrowserModel::webUrl)
                    val image = message.data.getString("src")
                        ?.takeIf(BrowserModel::webUrl)
                    val hit = view.hitTestResult?.extra?.takeIf(BrowserModel::webUrl)
                    val hitIsMedia = view.hitTestResult?.type in setOf(
                        WebView.HitTestResult.IMAGE_TYPE,
                        WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
                    )
                    // Bundle values win, and the hit-test extra fills a gap by type. For example,
                    // IMAGE_TYPE with no url or src in the bundle gives a media value and no link.
                    val link = linked ?: hit.takeIf { !hitIsMedia }
                    val media = image ?: hit.takeIf { hitIsMedia }
                    if (link != null || media != null) {
                        model.contextPresenter?.invoke(
                            PageContext(
                                tab.id,
                                epoch,
                                false,
                                link,
                                message.data.getString("title").orEmpty().take(65_536),
                                media
                            )
                        )
                    }
                }
                true
            }.obtainMessage()
            // The press is consumed only for link and image targets; for others, false leaves the
            // default handling.
            when (view.hitTestResult?.type) {
                WebView.HitTestResult.SRC_ANCHOR_TYPE,
                WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE,
                WebView.HitTestResult.IMAGE_TYPE -> {
                    view.requestFocusNodeHref(callback)
                    true
                }
                else -> false
            }
        }
        model.autofill.attach(tab)
        model.passwords.attach(tab)
        pending?.let { url ->
            pending = null
            view.clearSslPreferences()
            view.loadUrl(url)
        }
        return view
    }

    /**
     * Points the view's context at the Application so the view holds no reference to the old host,
     * and cancels any pending long press.
     */
    fun detach() {
        context?.setBaseContext(app)
        web?.cancelContextPress()
    }

    /**
     * Stored first, so without a view the load waits for materialize; with a view it runs now and
     * pending is cleared.
     */
    fun loadUri(url: String) {
        pending = url
        web?.let { view ->
            pending = null
            view.clearSslPreferences()
            view.loadUrl(url)
        }
    }

    /**
     * With no view, tab.url is queued through loadUri and loads on the next materialize.
     */
    fun reload() {
        web?.let {
            it.clearSslPreferences()
            it.reload()
        } ?: loadUri(tab.url)
    }

    /**
     * The tab is marked as not loading even when no view exists.
     */
    fun stop() {
        web?.stopLoading()
        tab.loading = false
    }

    fun goBack() {
        web?.let {
            it.clearSslPreferences()
            it.goBack()
        }
    }

    fun goForward() {
        web?.let {
            it.clearSslPreferences()
            it.goForward()
        }
    }

    /**
     * The open prompt is answered false first so its handler is cancelled. The view is removed
     * from its parent before being destroyed, and the reset fields make isOpen false, so the next
     * materialize builds a fresh view.
     */
    fun close() {
        sslPrompt?.answer(false); sslPrompt = null
        model.autofill.close(tab)
        model.passwords.close(tab)
        web?.apply {
            (parent as? ViewGroup)?.removeView(this)
            cancelContextPress()
            stopLoading()
            webChromeClient = null
            destroy()
        }
        web = null
        context = null
        pending = null
    }

    /**
     * Searching the same text again moves to the next match forward, while new text starts a fresh
     * asynchronous search. clear resets the query so the next find starts a new search.
     */
    inner class Finder {
        private var query = ""

        fun find(text: String, flags: Int) {
            if (query == text) web?.findNext(true) else {
                query = text
                web?.findAllAsync(text)
            }
        }

        fun clear() {
            query = ""
            web?.clearMatches()
        }
    }
}
