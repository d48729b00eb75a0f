/*
 * Runs the browser's download flow end to end under Robolectric against a local JDK HttpServer.
 * The server has three addresses: a complete file, one that trickles a byte every 20 ms, and one
 * that promises 100,000 bytes but sends 10. Each test opens a page through the activity's model
 * and fakes WebView's intercepted request and download event with download(). Host.startServices
 * then runs whatever service the app asked for, and the test polls the model's download items
 * until their state changes. Results are checked through MediaStore rows, the posted notification
 * and the Downloads page.
 */
package io.github.quatetix.browser

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sun.net.httpserver.HttpServer
import io.github.quatetix.browser.host.Host
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    /**
     * Order 0 makes Host install the keystore, MediaStore provider and WebView glue before the
     * compose rule at order 1 launches MainActivity.
     */
    @get:Rule(order = 0) val host = Host()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Values cycle 0..250, so a shifted or cut copy fails assertArrayEquals; index 251 holds 0
     * again and index 300 holds 49.
     */
    private val bytes = ByteArray(100_000) { (it % 251).toByte() }
    /**
     * Port 0 lets the system pick a free port, which site reads back from server.address; a
     * backlog of 0 means the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/report.pdf") { it.responseHeaders.add("Content-Type", "application/pdf"); it.sendResponseHeaders(200, bytes.size.toLong()); it.responseBody.use { out -> out.write(bytes) } }
        // Trickles the body until the client goes away. "Connection: close" keeps the JVM's
        // keep-alive cleaner from draining the rest of it, which a cancel would wait for.
        createContext("/slow.bin") { it.responseHeaders.add("Connection", "close"); it.sendResponseHeaders(200, bytes.size.toLong()); runCatching { repeat(bytes.size) { _ -> it.responseBody.write(1); it.responseBody.flush(); Thread.sleep(20) } }; it.close() }
        // Declares 100,000 bytes but writes 10 and closes, so the client sees the body end early
        // and the download has to end in a Failed state.
        createContext("/short.bin") { it.sendResponseHeaders(200, bytes.size.toLong()); it.responseBody.write(bytes, 0, 10); it.close() }
        // A cached pool gives each exchange its own thread, so a slow.bin response still trickling
        // never blocks the next request.
        executor = Executors.newCachedThreadPool()
        start()
    }
    private val site = "http://127.0.0.1:${server.address.port}"

    /**
     * A delay of 0 closes the server without waiting for open exchanges, such as a slow.bin
     * handler still writing.
     */
    @After fun stop() = server.stop(0)

    /**
     * A getter, so each waitUntil lambda reads the model's current list rather than a copy taken
     * once.
     */
    private val items get() = rule.model.downloads.items.value

    /** The page's request for [url] and WebView's download event for it, as the engine reports them. */
    private fun download(url: String, method: String = "GET") {
        val tab = rule.model.tab!!
        val web = tab.session.web!!
        rule.runOnIdle {
            // The intercepted request comes first, as in WebView, so the app learns the request's
            // method; the wrapper delegates to request(url) and only overrides the method, which
            // is how a POST download is faked.
            shadowOf(web).webViewClient.shouldInterceptRequest(web, object : android.webkit.WebResourceRequest by request(url) {
                override fun getMethod() = method
            })
            shadowOf(web).downloadListener.onDownloadStart(url, "Test agent", null, "application/octet-stream", -1)
        }
        // Runs the service starts that the handlers above queued; nothing transfers until this is
        // called.
        Host.startServices()
    }

    /**
     * Polls for up to 10 s and looks only at the first item in the list.
     */
    private fun awaitState(state: String) = rule.waitUntil(10_000) { items.firstOrNull()?.state == state }

    @Test
    fun aPageDownloadIsSavedOpenedAndCleared() {
        // Without this grant the completion notification read below would not be posted.
        shadowOf(rule.activity.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        rule.open("$site/")
        download("$site/report.pdf")
        awaitState("Complete")
        val item = items.single()
        assertEquals("report.pdf", item.name)
        // The bytes read back through the item's content uri must equal the served body exactly.
        val saved = rule.activity.contentResolver.openInputStream(Uri.parse(item.uri))!!.use { it.readBytes() }
        assertArrayEquals(bytes, saved)
        // IS_PENDING 0 shows the MediaStore row was published after writing, not left pending.
        rule.activity.contentResolver.query(Uri.parse(item.uri), arrayOf(MediaStore.MediaColumns.IS_PENDING), null, null, null)!!
            .use { it.moveToFirst(); assertEquals(0, it.getInt(0)) }
        // The finished download's notification opens the Downloads page.
        val notifications = rule.activity.getSystemService(android.app.NotificationManager::class.java)
        // savedIntent unwraps the notification's PendingIntent to the intent a tap would deliver.
        val open = shadowOf(shadowOf(notifications).getNotification(72).contentIntent).savedIntent
        val started = rule.activity.intent
        rule.runOnUiThread {
            // onNewIntent is not public, so reflection delivers the tap as if the activity were
            // already running.
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(rule.activity, open)
            // ActivityScenario finds its activity by the intent it started it with.
            rule.activity.intent = started
        }
        rule.onNodeWithTag("browser-downloads-page").assertExists()
        rule.onNodeWithText("report.pdf").assertExists()
        rule.onNodeWithTag("download-open:${item.id}").performClick()
        // Robolectric records the started activity instead of launching it, so its data must be
        // the saved item's uri.
        assertEquals(Uri.parse(item.uri), shadowOf(rule.activity.application).nextStartedActivity.data)
        rule.onNodeWithTag("downloads-clear").performClick()
        // Clearing takes a second tap on the confirming Clear history button.
        rule.onNodeWithText("Clear history").performClick()
        rule.onNodeWithText("No downloads yet").assertExists()
    }

    @Test
    fun cancelledAndShortDownloadsLeaveNoFile() {
        rule.open("$site/")
        download("$site/slow.bin")
        // Waiting for Downloading makes the cancel hit a transfer already in progress.
        awaitState("Downloading")
        // The cancel button is on the Downloads page, reached through the menu.
        rule.menu("Downloads")
        rule.onNodeWithTag("download-cancel:${items.single().id}").performClick()
        awaitState("Cancelled")
        download("$site/short.bin")
        // Only the Failed prefix is matched, so the rest of the state text is free to vary.
        rule.waitUntil(10_000) { items.any { it.state.startsWith("Failed") } }
        // Neither the cancelled nor the short download kept a uri.
        assertEquals(listOf("", ""), items.map { it.uri })
        // The Downloads collection has no rows at all after both attempts.
        rule.activity.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)!!
            .use { assertEquals(0, it.count) }
    }

    @Test
    fun refusedDownloadsSayWhy() {
        val tab = rule.open("$site/")
        val web = tab.session.web!!
        // A blob: address is refused straight from the download event, with no request and no
        // service start.
        rule.runOnIdle { shadowOf(web).downloadListener.onDownloadStart("blob:$site/1", "", null, "", 0) }
        assertEquals("This generated file cannot be saved by Android WebView. Use the website’s direct download link.", rule.model.error)
        download("$site/form", method = "POST")
        assertEquals("This form-response download needs a direct link. Browser will not resend a submitted form.", rule.model.error)
        // tools/webdav-server.sh also serves an HTTPS address that redirects to plain HTTP.
        val https = java.io.File("target/webdav/url").readText().substringBefore("/sync/")
        // Everything before /sync/ is the server's HTTPS base; opening its redirect to plain HTTP
        // must throw, and runCatching captures the message.
        assertEquals("Unsupported download redirect", runCatching { PendingDownload("$https/to-http", null).open() }.exceptionOrNull()?.message)
        val downloads = rule.model.downloads
        // Eight enqueued downloads are accepted, null meaning no error, and the ninth gets the
        // refusal text, so eight fit at once here.
        repeat(8) { assertNull(downloads.enqueueUrl("$site/report.pdf")) }
        assertEquals("Choose an HTTP(S) download link, or wait for active downloads.", downloads.enqueueUrl("$site/report.pdf"))
    }

    @Test
    fun namesAndReferrersFollowTheRules() {
        // filename* is percent-decoded, so %20 becomes a space, while + stays literal.
        assertEquals("a b+c.txt", BrowserDownloads.filename("https://x.example/f", "attachment; filename*=UTF-8''a%20b+c.txt", "text/plain"))
        // The decoded name ../etc/passwd loses both its slashes and its dots, so no path can
        // escape the folder.
        assertEquals("etcpasswd", BrowserDownloads.filename("https://x.example/f", "attachment; filename*=UTF-8''..%2Fetc%2Fpasswd", "text/plain"))
        // A name of only dots leaves nothing, so the fallback name download is used.
        assertEquals("download", BrowserDownloads.filename("https://x.example/f", "attachment; filename*=UTF-8''..", "text/plain"))
        // 119 copies of é are 238 UTF-8 bytes; the name is cut to 180 bytes, which is 90 whole é.
        assertEquals(180, BrowserDownloads.filename("https://x.example/f", "attachment; filename*=UTF-8''" + "%C3%A9".repeat(119), "text/plain").toByteArray().size)
        // On the same origin the page's path and query are kept, but the fragment is dropped.
        assertEquals("https://a.example/p?q=1", BrowserDownloads.downloadReferrer("https://a.example/f", "https://a.example/p?q=1#top"))
        // Across origins only the page's origin with a trailing slash is sent.
        assertEquals("https://a.example/", BrowserDownloads.downloadReferrer("https://b.example/f", "https://a.example/p?q=1"))
        // An HTTPS page gives no referrer to an HTTP download.
        assertNull(BrowserDownloads.downloadReferrer("http://a.example/f", "https://a.example/p"))
        // A page address with user info gives no referrer at all.
        assertNull(BrowserDownloads.downloadReferrer("https://a.example/f", "https://user@a.example/p"))
    }

    @Test
    fun interruptedDownloadsAreRecoveredAtStart() {
        val store = rule.model.downloads
        val resolver = rule.activity.contentResolver
        // Inserts a MediaStore Downloads row; pending 1 marks a file still being written.
        fun entry(name: String, pending: Int) = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, android.content.ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name); put(MediaStore.Downloads.IS_PENDING, pending)
        })!!
        val finished = entry("done.bin", 0)
        val half = entry("half.bin", 1)
        // Both items are stored as Downloading; a points at a published row and b at a pending
        // one.
        store.put(DownloadItem("a", "done.bin", site, finished.toString(), "application/octet-stream", "Downloading", 5, 5, 2, false))
        store.put(DownloadItem("b", "half.bin", site, half.toString(), "application/octet-stream", "Downloading", 1, 5, 1, false))
        // A new process finds the rows that were active when the last one ended.
        BrowserDownloads::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // With the old instance dropped, get builds a new one that reads the stored items again,
        // as at a fresh start.
        val restarted = BrowserDownloads.get(rule.activity)
        // The published row is taken as Complete and keeps its uri; the pending one becomes
        // Interrupted with an empty uri.
        assertEquals(listOf("Complete" to finished.toString(), "Interrupted" to ""), restarted.items.value.map { it.state to it.uri })
        // The pending MediaStore row itself is deleted; a null cursor counts as zero rows.
        resolver.query(half, null, null, null, null).use { assertEquals(0, it?.count ?: 0) }
    }
}
