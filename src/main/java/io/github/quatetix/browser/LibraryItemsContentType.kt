/*
 * Turns an element-based content-type function into an index-based one by looking up items[index].
 */
package io.github.quatetix.browser

class LibraryItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
