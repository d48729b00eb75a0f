/*
 * Packs a model and tab into a callback that closes the tab.
 */
package io.github.quatetix.browser

internal class TabCloseAction(private val model: BrowserModel, private val tab: Tab) : () -> Unit {
    override fun invoke() {
        model.close(tab)
    }
}
