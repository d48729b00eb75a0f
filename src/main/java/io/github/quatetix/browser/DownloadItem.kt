package io.github.quatetix.browser

/** One row of the download history; [total] is -1 while the size is unknown. */
data class DownloadItem(
    val id: String,
    val name: String,
    val source: String,
    val uri: String,
    val mime: String,
    val state: String,
    val bytes: Long,
    val total: Long,
    val at: Long,
    val privateMode: Boolean,
) {
    val active get() = state == "Starting" || state == "Downloading"
}
