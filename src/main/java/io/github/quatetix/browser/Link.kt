package io.github.quatetix.browser

/** A favourite or a visited page; [at] is the visit time in epoch milliseconds, 0 when unknown. */
data class Link(val url: String, val title: String, val at: Long = 0)
