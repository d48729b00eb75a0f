/*
 * Function object that navigates the browser model to one fixed link's URL.
 */
package io.github.quatetix.browser

internal class NavigateToLink(private val model: BrowserModel, private val link: Link) : () -> Unit {
    override fun invoke() { model.navigate(link.url) }

}
