package io.github.quatetix.browser

/** Link, text and image context of a page element within one tab document. */
data class PageContext(
    val tabId: String,
    val documentEpoch: Long,
    val privateMode: Boolean,
    val link: String?,
    val text: String,
    val image: String?,
)
