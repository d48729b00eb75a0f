package io.github.quatetix.browser

/**
 * Returning null makes the lazy grid fall back to position-based keys.
 */
object TabOverviewDefaultKey : (Any?) -> Any? { override fun invoke(item: Any?): Nothing? = null }
