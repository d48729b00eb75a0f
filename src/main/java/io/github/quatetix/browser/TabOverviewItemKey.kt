/*
 * Turns a per-Tab key function into an index lookup over items.
 */
package io.github.quatetix.browser

class TabOverviewItemKey(
    private val key: (Tab) -> Any,
    private val items: List<Tab>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
