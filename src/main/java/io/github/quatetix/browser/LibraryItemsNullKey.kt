package io.github.quatetix.browser

/**
 * Returns null for every item; the Nothing? type allows no other result.
 */
object LibraryItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
