/*
 * Packs a model and tab into a callback that selects the tab.
 */
package io.github.quatetix.browser

internal class TabSelectAction(private val model: BrowserModel, private val tab: Tab) : () -> Unit {
    override fun invoke() {
        model.select(tab)
    }
}
