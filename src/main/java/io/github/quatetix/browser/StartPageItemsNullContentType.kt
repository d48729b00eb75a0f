/*
 * Gives every start page list item the same null content type.
 */
package io.github.quatetix.browser

/**
 * Returns null for every item; the Nothing? type allows no other result.
 */
object StartPageItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
