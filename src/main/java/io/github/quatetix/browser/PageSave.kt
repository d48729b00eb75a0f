package io.github.quatetix.browser

import android.content.Context
import android.content.Intent

/**
 * Asks Aurora Tasks (version 23+) or Aurora Notes (5+) to save [url] and returns
 * a status message. A missing or outdated app yields a message instead of a launch.
 */
fun savePage(context: Context, kind: String, url: String): String {
    val (minVersion, label) = when (kind) {
        "tasks" -> 23L to "Aurora Tasks"
        "notes" -> 5L to "Aurora Notes"
        else -> return "Choose Tasks or Notes"
    }
    // Here kind is either "tasks" or "notes", so this names one of the two apps.
    val packageName = "io.github.quatetix.$kind"
    // getPackageInfo throws when the package is not installed, and runCatching turns that into
    // null.
    val version = runCatching {
        context.packageManager.getPackageInfo(packageName, 0).longVersionCode
    }.getOrNull()
    return when {
        version == null -> "Install $label to save this page"
        version < minVersion -> "Update $label to save this page"
        else -> ExternalLinks.launch(
            context,
            Intent("io.github.quatetix.SAVE_WEB_PAGE")
                .setClassName(packageName, "$packageName.MainActivity")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("aurora_page_url", url),
        )
    }
}
