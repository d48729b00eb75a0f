/*
 * Keeps the browser's tabs, selection and screen flags as Compose state, and restores saved tab
 * addresses from shared preferences when it is created. Actions that change tabs or navigate first
 * cancel pending autofill and password prompts and drop any shown page context, then update the
 * tab and persist the tab list through saveTabs. Favourites and history are fetched on the IO
 * dispatcher and replaced as whole lists when the call returns. Page contexts and load-finished
 * events are tied to a tab's document epoch, which each navigation, reload or start-page action
 * increments, so events from an earlier document are ignored.
 */
package io.github.quatetix.browser

import android.app.Application
import android.content.Context
import android.net.Uri
import android.webkit.ValueCallback
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class BrowserModel(app: Application) : AndroidViewModel(app) {
    val data = BrowserData(app)
    private val tabPreferences = app.getSharedPreferences("browser-tabs", Context.MODE_PRIVATE)
    val downloads = BrowserDownloads.get(app)
    var downloadsPage by mutableStateOf(false)
    val tabs = mutableStateListOf<Tab>()
    /**
     * Index into tabs. The setter is private, so only createTab and select change it; the tab
     * getter returns null when the index is out of range.
     */
    var selected by mutableIntStateOf(0); private set
    var overview by mutableStateOf(false)
    var settings by mutableStateOf(false)
    var library by mutableStateOf<String?>(null)
    var favourites by mutableStateOf<List<Link>>(emptyList())
    var history by mutableStateOf<List<Link>>(emptyList())
    var status by mutableStateOf("Saved on this device")
    var error by mutableStateOf<String?>(null)
    var syncing by mutableStateOf(false)
    var syncSetup by mutableStateOf(false)
    /**
     * Read once at construction from "reopen-tabs", defaulting to true; later changes go through
     * reopenTabs(Boolean), which commits first.
     */
    var reopenTabs by mutableStateOf(tabPreferences.getBoolean("reopen-tabs", true)); private set
    var externalLink by mutableStateOf<ExternalLink?>(null)
    var certificatePrompt by mutableStateOf<CertificatePrompt?>(null)
    var upload: ((ValueCallback<Array<Uri>>, Array<String>, Boolean) -> Unit)? = null
    var pageContext by mutableStateOf<PageContext?>(null)
    var contextPresenter: ((PageContext) -> Unit)? = null
    var searchEngine by mutableStateOf("duck_duck_go"); private set
    val autofill = BrowserAutofill(app, this, viewModelScope)
    val passwords = BrowserPasswords(app, this, viewModelScope)
    /**
     * True while init restores tabs, so the createTab and select calls made there do not write the
     * half-built list back to preferences.
     */
    private var restoring = true
    /**
     * The last session written; saveTabs skips the write when the new capture equals it.
     */
    private var savedTabs: BrowserSession? = null
    /**
     * Set in onCleared after the final save, so later tab callbacks cannot persist anything.
     */
    private var cleared = false
    /**
     * Shows the context only for the selected tab's current document, while the tab is not stopped
     * and no overview, settings or library screen covers it.
     */
    fun presentContext(context: PageContext) {
        val current = tab
        if (current?.id == context.tabId && current.documentEpoch == context.documentEpoch &&
            !current.stopped && !overview && !settings && library == null) pageContext = context
    }
    /**
     * The identity check (!==) means only the exact object being shown can be consumed; a later
     * context with the same values is refused.
     */
    fun consumeContext(context: PageContext): Boolean {
        val current = tab
        if (pageContext !== context || current?.id != context.tabId ||
            current.documentEpoch != context.documentEpoch || current.stopped ||
            overview || settings || library != null) return false
        pageContext = null
        return true
    }
    /**
     * The field is cleared before answering, so a repeated call answers the prompt at most once.
     */
    fun cancelCertificate() { val prompt = certificatePrompt; certificatePrompt = null; prompt?.answer(false) }
    init {
        // A stored id that is not in SEARCH_ENGINES falls back to the default.
        searchEngine = data.browserPreferences.getString("search-engine", "duck_duck_go")
            ?.takeIf { id -> SEARCH_ENGINES.any { it.first == id } } ?: "duck_duck_go"
        // Stored JSON longer than 300,000 characters or unparsable gives no tabs. Only the first
        // 30 entries are read and non-strings are dropped, so a 40-string array restores 30 tabs,
        // all non-private.
        val raw = if (reopenTabs) tabPreferences.getString("urls", null) else null
        val saved = BrowserSession.capture(
            runCatching { JSONArray(raw?.takeIf { it.length <= 300_000 } ?: "[]") }.getOrNull()
                ?.let { array -> (0 until minOf(array.length(), 30)).mapNotNull { array.opt(it) as? String } }
                ?.map { it to false }.orEmpty(),
            tabPreferences.getInt("selected", 0))
        // Deferred tabs stay unloaded until select loads them.
        saved.urls.forEach { createTab(privateMode = false, url = it, open = true, deferred = true) }
        if (tabs.isEmpty()) newTab()
        // coerceIn clamps a stale index; a saved 7 with 3 tabs selects index 2. restoring is
        // cleared only afterwards, so this select does not save.
        select(tabs[saved.selected.coerceIn(tabs.indices)]); restoring = false
        if (!reopenTabs) tabPreferences.edit().remove("urls").remove("selected").apply()
        refresh()
        BrowserSync.schedule(app, true)
    }
    val tab: Tab? get() = tabs.getOrNull(selected)
    fun searchEngine(value: String) {
        require(SEARCH_ENGINES.any { it.first == value })
        // commit is synchronous; on failure the current engine stays and an error is shown.
        if (!data.browserPreferences.edit().putString("search-engine", value).commit()) {
            error = "Search engine could not be saved. Try again."; return
        }
        searchEngine = value
    }
    fun refresh() {
        viewModelScope.launch {
            try {
                val lists = withContext(Dispatchers.IO) { data.lists(data.action("list")) }
                favourites = lists.first; history = lists.second
                status = data.preferences.getString("status", null) ?: "Saved on this device"
            } catch (e: Exception) {
                error = e.message
            }
        }
    }
    /**
     * Writes only after restoring has finished, before the model is cleared, and while reopening
     * is enabled.
     */
    private fun saveTabs() {
        if (cleared || restoring || !reopenTabs) return
        val session = BrowserSession.capture(tabs.map { it.url to it.privateMode }, selected)
        if (session == savedTabs) return
        tabPreferences.edit().putString("urls", JSONArray(session.urls).toString())
            .putInt("selected", session.selected).apply()
        savedTabs = session
    }
    /**
     * The stored tabs are removed in the same commit as the flag. Resetting savedTabs makes the
     * following saveTabs write the current tabs when reopening is enabled.
     */
    fun reopenTabs(enabled: Boolean) {
        val writing = tabPreferences.edit().putBoolean("reopen-tabs", enabled)
        if (!enabled) writing.remove("urls").remove("selected")
        if (!writing.commit()) { error = "Startup settings could not be saved. Try again."; return }
        reopenTabs = enabled; savedTabs = null
        saveTabs()
    }
    fun newTab(privateMode: Boolean = false, url: String = "", select: Boolean = true): Tab = createTab(privateMode, url, open = true, select = select)
    private fun createTab(
        privateMode: Boolean,
        url: String = "",
        open: Boolean,
        deferred: Boolean = false,
        select: Boolean = true,
    ): Tab {
        // Requesting a private tab throws IllegalArgumentException.
        require(!privateMode) { "Private tabs are unavailable with Android Chromium WebView." }
        autofill.cancel()
        passwords.cancel()
        // At 30 tabs no tab is created; the error is set and the selected tab is returned.
        if (tabs.size >= 30) {
            error = "Close a tab before opening more (preview limit 30)"
            return tab!!
        }
        pageContext = null
        val session = ChromiumSession(this, getApplication())
        val tab = Tab(session = session, privateMode = false)
        session.tab = tab
        // A URL that fails webUrl is stored as empty; otherwise the host, or "Website", serves as
        // the title until the page supplies one.
        tab.url = url.takeIf(::webUrl).orEmpty(); if (tab.url.isNotEmpty()) tab.title = Uri.parse(tab.url).host ?: "Website"
        tab.restorePending = deferred
        tab.startPage = !webUrl(url)
        tabs += tab; if (select) { selected = tabs.lastIndex; overview = false }
        // The if guards only loadUri; saveTabs runs for every created tab.
        if (open && !deferred && webUrl(url)) session.loadUri(url); saveTabs()
        return tab
    }
    /**
     * Ignores tabs already closed; prompts are cancelled only when the changed tab is the selected
     * one.
     */
    internal fun changed(tab: Tab) { if (tab !in tabs) return; if (this.tab === tab) autofill.cancel(); if (this.tab === tab) passwords.cancel(); if (pageContext?.tabId == tab.id) pageContext = null; saveTabs() }
    /**
     * Comparing finishedEpoch with documentEpoch handles each document once. A visit is recorded
     * only for a non-private web URL that loaded without an error.
     */
    internal fun finished(tab: Tab) {
        if (tab !in tabs || tab.finishedEpoch == tab.documentEpoch) return
        tab.finishedEpoch = tab.documentEpoch
        passwords.refreshSuggestion(tab)
        saveTabs()
        if (!tab.privateMode && webUrl(tab.url) && tab.error == null) mutate("visit", tab.url, tab.title)
    }
    /**
     * The certificate prompt is cancelled even when the tab is not in the list.
     */
    fun select(tab: Tab) {
        cancelCertificate()
        val index = tabs.indexOf(tab); if (index < 0) return
        autofill.cancel()
        passwords.cancel()
        pageContext = null; externalLink = null
        selected = index; overview = false
        passwords.refreshSuggestion(tab)
        // A tab restored at startup clears its flags and loads its URL the first time it is
        // selected.
        if (tab.restorePending) { tab.restorePending = false; ready(tab); if (webUrl(tab.url)) tab.session.loadUri(tab.url) }
        saveTabs()
    }
    /**
     * The previously selected tab stays selected if it remains open. Otherwise the tab now at the
     * closed index is selected, clamped to the end: closing index 2 of 3 selects index 1. Closing
     * the last tab opens a blank one.
     */
    fun close(tab: Tab) {
        val index = tabs.indexOf(tab); if (index < 0) return
        val previous = this.tab; autofill.close(tab)
        pageContext = null; externalLink = null; tabs.removeAt(index); tab.session.close(); tab.thumbnail = null
        if (tabs.isEmpty()) newTab() else select(previous?.takeIf(tabs::contains) ?: tabs[index.coerceAtMost(tabs.lastIndex)]); saveTabs()
    }
    /**
     * Marking the tab stopped makes presentContext refuse its contexts and makes reload load the
     * URL again instead of calling session.reload.
     */
    internal fun pageStopped(tab: Tab) {
        autofill.close(tab)
        if (pageContext?.tabId == tab.id) pageContext = null
        tab.loading = false; tab.secure = false; tab.thumbnail = null
        tab.error = null; tab.stopped = true
    }
    private fun ready(tab: Tab) { tab.stopped = false; tab.error = null }
    fun reload() {
        // Incrementing the epoch first makes contexts and finish events from the old document
        // stale. A stopped tab without a web URL returns to the start page.
        tab?.let { it.documentEpoch += 1; if (it.stopped) { ready(it); if (webUrl(it.url)) it.session.loadUri(it.url) else it.startPage = true } else it.session.reload() }
    }
    fun startPage() {
        // Loads about:blank and clears the URL, so a saved session restores this tab as a start
        // page.
        tab?.let { it.documentEpoch += 1; ready(it); it.startPage = true; it.session.loadUri("about:blank"); it.url = ""; saveTabs() }
    }
    /**
     * If the input cannot be resolved, invalid receives the message (by default it becomes error),
     * the tab is left untouched and false is returned.
     */
    fun navigate(input: String, invalid: (String) -> Unit = { error = it }): Boolean {
        val destination = try {
            data.resolve(input, searchEngine)
        } catch (e: Exception) {
            invalid(e.message ?: "Enter a website address or search"); return false
        }
        cancelCertificate()
        autofill.cancel()
        passwords.cancel()
        pageContext = null; externalLink = null
        tab?.let { tab -> tab.documentEpoch += 1; ready(tab); tab.startPage = false; tab.loading = true; tab.progress = 0f; tab.secure = false; tab.url = destination; tab.session.loadUri(destination) }
        library = null; overview = false; saveTabs(); return true
    }
    /**
     * The action string is passed to data.action; a sync is scheduled only after the lists update
     * successfully.
     */
    fun mutate(action: String, url: String = "", title: String = "", deleted: Boolean = false) {
        viewModelScope.launch {
            try {
                val lists = withContext(Dispatchers.IO) { data.lists(data.action(action, url, title, deleted)) }
                favourites = lists.first; history = lists.second; BrowserSync.schedule(getApplication())
            } catch (e: Exception) {
                error = e.message
            }
        }
    }
    /**
     * The syncing flag blocks overlapping syncs. A failure is reported through status, not error,
     * and finally always resets the flag.
     */
    fun sync() {
        if (syncing) return; syncing = true
        viewModelScope.launch {
            try {
                val lists = withContext(Dispatchers.IO) { data.lists(BrowserSync.serialized { data.sync() }) }
                favourites = lists.first; history = lists.second; status = "Synced favourites and history"
            } catch (e: Exception) {
                status = e.message ?: "Sync failed; local changes saved"
            } finally {
                syncing = false
            }
        }
    }
    fun checkpoint() = saveTabs()
    /**
     * saveTabs runs before cleared is set because it returns early once cleared is true.
     */
    override fun onCleared() {
        cancelCertificate()
        saveTabs()
        cleared = true
        autofill.clear()
        passwords.cancel()
        tabs.forEach { it.session.close(); it.thumbnail = null }
    }

    companion object {
        /**
         * Matches about:blank with or without a fragment.
         */
        private fun blankDocument(url: String): Boolean = url == "about:blank" || url.startsWith("about:blank#")
        /**
         * Pairs a stored id with its display name; only the id is written to preferences.
         */
        val SEARCH_ENGINES = listOf(
            "duck_duck_go" to "DuckDuckGo", "google" to "Google",
            "bing" to "Bing", "brave" to "Brave Search")
        /**
         * True when the address after "blob:" is a web URL with the parent's scheme, its host
         * (ignoring case) and its port. An https blob without a port matches an https parent on
         * port 443 because both resolve to 443. Any exception yields false.
         */
        fun pageBlob(url: String, parent: String): Boolean = runCatching {
            // Missing ports count as the scheme's default port
            fun port(uri: Uri): Int = uri.port.takeIf { it >= 0 } ?: if (uri.scheme == "https") 443 else 80
            url.startsWith("blob:") && webUrl(url.removePrefix("blob:")) && webUrl(parent) &&
                Uri.parse(url.removePrefix("blob:")).let {
                    val source = Uri.parse(parent); it.scheme == source.scheme &&
                        it.host.equals(source.host, true) && port(it) == port(source)
                }
        }.getOrDefault(false)
        /**
         * Accepts at most 8,192 characters, with no control characters, an http or https scheme, a
         * host and no user info; parse exceptions yield false.
         */
        fun webUrl(url: String): Boolean = runCatching {
            val uri = Uri.parse(url)
            url.length <= 8_192 && url.none(Char::isISOControl) &&
                uri.scheme in setOf("http", "https") &&
                uri.host != null && uri.userInfo == null
        }.getOrDefault(false)
    }
}
