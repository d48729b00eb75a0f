package io.github.quatetix.browser

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** Background WebDAV sync: one sync at a time, process-wide. */
object BrowserSync {
    private val lock = Any()
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "browser-sync").apply { isDaemon = true } }
    private var scheduled: ScheduledFuture<*>? = null

    fun <T> serialized(block: () -> T): T = synchronized(lock) { block() }

    /** Syncs at once when [now], else shortly after the last of several changes. */
    @Synchronized fun schedule(context: Context, now: Boolean = false) {
        val app = context.applicationContext
        if (!app.getSharedPreferences("browser-sync", Context.MODE_PRIVATE).getBoolean("enabled", false)) return
        scheduled?.cancel(false)
        // A failed background sync keeps the local data; the next change or resume retries.
        scheduled = executor.schedule({ runCatching { serialized { BrowserData(app).sync() } } }, if (now) 0 else 5, TimeUnit.SECONDS)
    }

    @Synchronized fun cancel(context: Context) {
        scheduled?.cancel(false)
        scheduled = null
    }
}
