/*
 * Function object that forwards a query to BrowserData.suggestions and returns its links.
 */
package io.github.quatetix.browser

internal class SuggestionsReference(private val data: BrowserData) : (String) -> List<Link> {
    override fun invoke(query: String) = data.suggestions(query)

}
