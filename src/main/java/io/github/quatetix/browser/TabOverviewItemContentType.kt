/*
 * Turns a per-Tab content type function into an index lookup over items.
 */
package io.github.quatetix.browser

class TabOverviewItemContentType(
    private val contentType: (Tab) -> Any?,
    private val items: List<Tab>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
