package io.github.quatetix.browser

/**
 * Returning null gives every tab the same content type.
 */
object TabOverviewDefaultContentType : (Any?) -> Any? { override fun invoke(item: Any?): Nothing? = null }
