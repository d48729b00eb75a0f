/*
 * Turns an element-based key function into an index-based one by looking up items[index].
 */
package io.github.quatetix.browser

class StartPageItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
