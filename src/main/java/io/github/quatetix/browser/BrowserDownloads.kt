/*
 * Keeps the browser's download history in a SQLite table, publishes it through a StateFlow and
 * hands new downloads to a foreground service. Private-mode items live in an in-memory map and
 * their finished rows are removed from the table. Public items are written to the table, which
 * keeps only the 500 newest finished rows. reserve creates pending MediaStore entries under
 * Downloads with a unique name. On construction, rows left active are resolved against MediaStore,
 * and the companion's pending map links enqueueUrl to the service by request id.
 */
package io.github.quatetix.browser

import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.URLUtil
import androidx.core.content.ContextCompat
import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Built only through get, on the Application context, so one helper serves the whole process.
 */
class BrowserDownloads private constructor(
    private val context: Application,
) : SQLiteOpenHelper(context, "downloads.sqlite3", null, 1) {
    val items = MutableStateFlow<List<DownloadItem>>(emptyList())
    /**
     * Holds a user-facing message after a failed start or clear; nothing here resets it.
     */
    val problem = MutableStateFlow<String?>(null)
    /**
     * Private-mode items kept in memory only, keyed by id in insertion order.
     */
    private val ephemeral = linkedMapOf<String, DownloadItem>()
    /**
     * If recovery fails, the table is left as it was, items stays empty and problem reports it.
     */
    init {
        runCatching {
            recoverInterrupted()
            publish()
        }.onFailure { problem.value = "Download history is unavailable; existing data was preserved." }
    }
    /**
     * read fetches columns by index, so this column order must match its getString and getLong
     * positions.
     */
    override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE downloads(id TEXT PRIMARY KEY,name TEXT NOT NULL,source TEXT NOT NULL,uri TEXT NOT NULL,mime TEXT NOT NULL,state TEXT NOT NULL,bytes INTEGER NOT NULL,total INTEGER NOT NULL,at INTEGER NOT NULL,private_mode INTEGER NOT NULL)")
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    /**
     * Returns at most 508 rows, newest first; private_mode is stored as 0 or 1.
     */
    private fun read(): List<DownloadItem> = readableDatabase.rawQuery("SELECT * FROM downloads ORDER BY at DESC LIMIT 508",null).use { query -> buildList { while(query.moveToNext()) add(DownloadItem(query.getString(0),query.getString(1),query.getString(2),query.getString(3),query.getString(4),query.getString(5),query.getLong(6),query.getLong(7),query.getLong(8),query.getInt(9)!=0)) } }
    @Synchronized internal fun recoverInterrupted() {
        read().filter { it.active }.forEach { old ->
            val complete = old.uri.isNotEmpty() && runCatching {
                val pending = context.contentResolver.query(Uri.parse(old.uri),  arrayOf(MediaStore.MediaColumns.IS_PENDING),null,null,null)?.use { it.moveToFirst() && it.getInt(0)==0 } ?: false
                if (!pending) context.contentResolver.delete(Uri.parse(old.uri), null, null)
                pending
            }.getOrDefault(false)
            // Private rows are dropped; public ones become Complete with their uri, or Interrupted
            // with the uri cleared.
            if (old.privateMode) writableDatabase.delete("downloads","id=?",arrayOf(old.id))
            else write(old.copy(state=if(complete)"Complete" else "Interrupted",uri=if(complete)old.uri else ""))
        }
        // Runs only when no request is queued in this process. It deletes every pending MediaStore
        // download owned by this package, so a file still being written is not swept.
        if (pending.isEmpty()) runCatching {
            context.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID),"${MediaStore.MediaColumns.IS_PENDING}=1 AND ${MediaStore.MediaColumns.OWNER_PACKAGE_NAME}=?",arrayOf(context.packageName),null)?.use { query -> while(query.moveToNext()) context.contentResolver.delete(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI,query.getLong(0)),null,null) }
        }
    }
    @Synchronized fun publish() {
        // Stored public rows come first, so distinctBy keeps the stored copy when an id is also in
        // ephemeral.
        items.value = (read().filterNot { it.privateMode } + ephemeral.values).distinctBy { it.id }.sortedByDescending { it.at }
    }
    private fun write(item: DownloadItem) {
        // Private items are saved with a generic name and a blank source. A failed insert throws
        // rather than leaving the history silently stale.
        val values = ContentValues().apply { put("id",item.id);put("name",if(item.privateMode)"Private download" else item.name);put("source",if(item.privateMode)"" else item.source);put("uri",item.uri);put("mime",item.mime);put("state",item.state);put("bytes",item.bytes);put("total",item.total);put("at",item.at);put("private_mode",if(item.privateMode) 1 else 0) }
        if (writableDatabase.insertWithOnConflict("downloads",null,values,SQLiteDatabase.CONFLICT_REPLACE)==-1L) throw IllegalStateException("Download history could not be saved")
    }
    @Synchronized fun put(item: DownloadItem) {
        if (item.privateMode) {
            // Caps finished private entries at 500 by evicting the oldest by at; active ones are
            // never evicted.
            ephemeral[item.id]=item; while(ephemeral.values.count { !it.active }>500) ephemeral.values.filterNot{it.active}.minByOrNull{it.at}?.let{ephemeral.remove(it.id)}
            // A private item is written to the table only while active, which lets recovery find
            // it after a crash, and its row is deleted once finished.
            if (!item.active) {
                writableDatabase.delete("downloads","id=?",arrayOf(item.id))
                // Deletes finished rows outside the 500 newest by at; Starting and Downloading
                // rows are never pruned.
                writableDatabase.execSQL("DELETE FROM downloads WHERE state NOT IN ('Starting','Downloading') AND id NOT IN (SELECT id FROM downloads ORDER BY at DESC LIMIT 500)")
                publish(); return
            }
        }
        write(item); writableDatabase.execSQL("DELETE FROM downloads WHERE state NOT IN ('Starting','Downloading') AND id NOT IN (SELECT id FROM downloads ORDER BY at DESC LIMIT 500)"); publish()
    }
    /**
     * Clears finished entries from both stores and leaves active downloads untouched.
     */
    @Synchronized fun clear() {
        try {
            writableDatabase.delete("downloads", "state NOT IN ('Starting','Downloading')", null)
            ephemeral.entries.removeAll { !it.value.active }
            publish()
        } catch (_: Throwable) { problem.value = "Download history could not be cleared; existing data was kept." }
    }

    /**
     * Example: if "a.tar.gz" exists, the next try is "a.tar (1).gz". A name without a dot gets no
     * extension. Gives up after 10000 tries.
     */
    @Synchronized @Throws(IOException::class)
    fun reserve(name: String, mime: String): Pair<Uri, String> {
        val base = name.substringBeforeLast('.', name)
        val ext = if ('.' in name) "." + name.substringAfterLast('.') else ""
        for (i in 0..9999) {
            val candidate = if (i == 0) name else "$base ($i)$ext"
            // A null cursor counts as the name being free.
            if (context.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads._ID), "${MediaStore.Downloads.DISPLAY_NAME}=? AND ${MediaStore.Downloads.RELATIVE_PATH}=?", arrayOf(candidate, Environment.DIRECTORY_DOWNLOADS + "/"), null)?.use { it.moveToFirst() } == true) continue
            return (context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, candidate); put(MediaStore.Downloads.MIME_TYPE, mime)
                // IS_PENDING 1 marks the entry unfinished, which recoverInterrupted uses to tell a
                // partial file from a complete one.
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS); put(MediaStore.Downloads.IS_PENDING, 1)
            }) ?: throw IOException("Downloads storage is unavailable")) to candidate
        }
        throw IOException("Too many files with this name")
    }
    /**
     * Returns null on success, or a message for the user.
     */
    fun enqueueUrl(
        url: String,
        userAgent: String? = null,
        referrer: String? = null,
        disposition: String? = null,
        mime: String? = null,
    ): String? {
        // Allows at most 8 requests queued at once.
        if (!BrowserModel.webUrl(url) || pending.size >= 8) return "Choose an HTTP(S) download link, or wait for active downloads."
        val request = PendingDownload(url, CookieManager.getInstance().getCookie(url), userAgent, downloadReferrer(url, referrer), disposition, mime)
        // Registered before the service starts so that it can look the request up by the id extra.
        pending[request.id] = request
        return try {
            ContextCompat.startForegroundService(context, Intent(context, BrowserDownloadService::class.java).putExtra("id", request.id)); null
        } catch (_: Exception) {
            // Removing and closing the request frees its slot when the service cannot start.
            pending.remove(request.id); request.close(); "Android could not start this download. Keep Browser open and try again."
        }
    }
    fun cancel(id: String) {
        // Closes only a queued request; the history row is left to whoever handles the close.
        pending[id]?.close()
    }

    fun open(item: DownloadItem): String {
        // Only Complete items with a stored uri are opened, with read permission granted to the
        // viewer.
        if (item.state != "Complete" || item.uri.isEmpty()) return "This download is not available"
        return ExternalLinks.launch(
            context,
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(item.uri), item.mime).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    companion object {
        @Volatile private var instance: BrowserDownloads? = null
        /**
         * Shared by request id with the service; its size drives the cap in enqueueUrl and the
         * sweep in recoverInterrupted.
         */
        internal val pending = ConcurrentHashMap<String, PendingDownload>()
        fun get(context: Context): BrowserDownloads = instance ?: synchronized(this) {
            instance ?: BrowserDownloads(context.applicationContext as Application).also { instance = it }
        }

        fun downloadReferrer(target: String, source: String?): String? = runCatching {
            val targetUri = URI(target)
            val sourceUri = URI(source ?: return null)
            // Rejects non-HTTP sources, sources without a host, and sources carrying user info.
            if (sourceUri.scheme !in setOf("http", "https") || sourceUri.host == null || sourceUri.rawUserInfo != null) return null
            // No referrer is sent when an https page leads to a non-https target.
            if (sourceUri.scheme == "https" && targetUri.scheme != "https") return null
            fun port(value: URI) = if (value.port >= 0) value.port else if (value.scheme == "https") 443 else 80
            if (targetUri.scheme == sourceUri.scheme && targetUri.host.equals(sourceUri.host, true) && port(targetUri) == port(sourceUri)) {
                URI(sourceUri.scheme, sourceUri.rawAuthority, sourceUri.path, sourceUri.query, null).toString()
            } else URI(sourceUri.scheme, sourceUri.rawAuthority, "/", null, null).toString()
        }.getOrNull()

        fun filename(uri: String, disposition: String?, mime: String): String {
            // Prefers an RFC 5987 UTF-8 filename* value. Escaping '+' as %2B keeps a literal plus
            // instead of URLDecoder's space.
            val rfc = Regex("filename\\*=UTF-8''([^;]+)", RegexOption.IGNORE_CASE)
                .find(disposition.orEmpty())?.groupValues?.getOrNull(1)
                ?.let { runCatching { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }.getOrNull() }
            val raw = rfc ?: URLUtil.guessFileName(uri, disposition, mime)
            // Drops control characters, path separators and bidirectional formatting characters
            val safe = raw.filterNot {
                it.isISOControl() || it in "/\\:" || it.code in 0x202A..0x202E || it.code in 0x2066..0x2069
            }
            .take(120).trim().trim('.').trim()
            var bounded = safe
            // Limits the UTF-8 encoding to 180 bytes by dropping one character at a time.
            while (bounded.toByteArray().size > 180) bounded = bounded.dropLast(1)
            // A dangling high surrogate left by the cut is dropped.
            if (bounded.lastOrNull()?.let(Character::isHighSurrogate) == true) bounded = bounded.dropLast(1)
            return bounded.ifBlank { "download" }
        }
    }

}
