/*
 * Turns a link that a page wants another app to open into a view intent for that app, and starts
 * it while turning launch failures into text for the user. prepare must run first. It returns null
 * to keep an address inside the browser, and launch is given only the intent that prepare built.
 */
package io.github.quatetix.browser

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** A link for another app, with the address shown when the user is asked. */
class ExternalLink(val target: String, val intent: Intent)

object ExternalLinks {
    /**
     * These schemes are compared after lowercasing, so "HTTPS:" and "JavaScript:" are refused as
     * well.
     */
    private val blocked = setOf("http", "https", "about", "blob", "data", "file", "content", "javascript", "chrome")

    /** Null for addresses that must not leave the browser or cannot be parsed. */
    fun prepare(url: String): ExternalLink? = runCatching {
        if (url.length > 8_192 || url.any(Char::isISOControl)) return null
        val intent = if (url.startsWith("intent:", ignoreCase = true)) {
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                // A page may name an app's address, never one of its components.
                component = null; selector = null; `package` = null
                // Clearing the flags drops any that the page wrote into the intent URI, so only
                // the new-task flag added below is set.
                flags = 0
            }
        } else Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val scheme = intent.data?.scheme?.lowercase()
        // An intent: URI can name any action or carry no data, so only a view of a parsed,
        // non-blocked scheme gets through.
        if (intent.action != Intent.ACTION_VIEW || scheme == null || scheme in blocked) return null
        ExternalLink(url, intent.addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.getOrNull()

    /** Starts [intent] in another app; the text to show is empty when it started. */
    fun launch(context: Context, intent: Intent): String = try {
        context.startActivity(intent); ""
    } catch (_: ActivityNotFoundException) {
        "No installed app can open this link."
    } catch (_: SecurityException) {
        "Android did not allow opening this link."
    }
}
