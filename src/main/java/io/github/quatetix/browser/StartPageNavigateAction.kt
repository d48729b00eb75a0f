/*
 * A reusable click handler that, when invoked, asks the model to navigate to the link's url.
 */
package io.github.quatetix.browser

internal class StartPageNavigateAction(private val model: BrowserModel, private val link: Link) :
    () -> Unit {
    override fun invoke() {
        model.navigate(link.url)
    }
}
