/*
 * Holds one download request and opens its HTTP connection by hand, following redirects itself so
 * that each hop can be checked before it is requested. open() keeps the current connection and
 * body stream in volatile fields, so close() can set the cancelled flag and tear both down. open()
 * checks that flag before each hop and again after taking the body. Cookie and Referer are sent
 * only while a hop stays on the origin of the starting URL.
 */
package io.github.quatetix.browser

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class PendingDownload(
    val url: String,
    val cookie: String?,
    val userAgent: String? = null,
    val referrer: String? = null,
    val disposition: String? = null,
    val mime: String? = null
) {
    val privateMode = false
    val id = UUID.randomUUID().toString()
    val cancelled = AtomicBoolean(false)
    var reason = "Cancelled"

    @Volatile
    var connection: HttpURLConnection? = null

    @Volatile
    var body: InputStream? = null

    /**
     * The body's close errors are swallowed. Disconnect acts on whichever connection open() stored
     * last.
     */
    fun close(reason: String = "Cancelled") {
        this.reason = reason
        cancelled.set(true)
        runCatching { body?.close() }
        connection?.disconnect()
    }

    fun open(): HttpURLConnection {
        var current = url
        // Six passes means the first request plus at most five redirects. If the sixth response is
        // still a redirect, the loop ends and throws "Too many download redirects".
        repeat(6) {
            check(!cancelled.get())
            val opened = URI(current).toURL().openConnection() as HttpURLConnection
            connection = opened
            // Automatic redirects are off so the Location checks below see every hop.
            opened.instanceFollowRedirects = false
            opened.connectTimeout = 20000
            opened.readTimeout = 30000
            opened.requestMethod = "GET"
            if (origin(current) == origin(url)) cookie?.let { opened.setRequestProperty("Cookie", it) }
            // A User-Agent that contains CR or LF is dropped entirely rather than trimmed.
            userAgent?.takeIf { !it.contains('\r') && !it.contains('\n') }?.let { opened.setRequestProperty("User-Agent", it) }
            if (origin(current) == origin(url)) referrer?.let { opened.setRequestProperty("Referer", it) }
            val status = opened.responseCode
            if (status in listOf(301, 302, 303, 307, 308)) {
                val next = opened.getHeaderField("Location")?.let { URI(current).resolve(it).toString() }
                opened.disconnect()
                // The redirect fails if Location is missing, if BrowserModel.webUrl rejects the
                // target, or if it goes from https to non-https.
                if (next == null || !BrowserModel.webUrl(next) || (current.startsWith("https:")) && !next.startsWith("https:")) error("Unsupported download redirect")
                current = next
            } else if (status !in 200..299) {
                error("Download server refused the request")
            } else {
                // The body is stored before the cancel check so that close() closes it too.
                body = opened.inputStream
                if (cancelled.get()) {
                    close(reason)
                    throw IOException("Download cancelled")
                }
                return opened
            }
        }
        throw IOException("Too many download redirects")
    }

    private fun origin(url: String): String {
        val parsed = URI(url)
        return "${parsed.scheme.lowercase()}://${parsed.host.lowercase()}:${parsed.port.takeIf { it >= 0 } ?: if (parsed.scheme.equals("https", true)) 443 else 80}"
    }
}
