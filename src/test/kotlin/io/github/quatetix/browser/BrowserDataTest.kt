/*
 * Checks the rules that BrowserData applies to typed text, favourites, visits and suggestions.
 * action returns the updated state, and lists splits it into favourites and history. The message
 * helper turns a thrown error into its text, so refusals are compared by wording.
 */
package io.github.quatetix.browser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The native core's rules, through BrowserData as the model calls it. */
@RunWith(RobolectricTestRunner::class)
class BrowserDataTest {
    private val data = BrowserData(RuntimeEnvironment.getApplication())

    /**
     * This gives null when the block completes and the exception's message when it throws.
     */
    private fun message(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message

    @Test
    fun resolvesAddressesAndSearches() {
        // A dotted host without a scheme gets https, while a typed scheme is kept and spaces
        // around the text are trimmed.
        assertEquals("https://example.com/path", data.resolve("example.com/path", "google"))
        assertEquals("http://example.com", data.resolve("  http://example.com ", "google"))
        // localhost with a port counts as an address and gets http.
        assertEquals("http://localhost:8080/x", data.resolve("localhost:8080/x", "google"))
        // Text that is not an address becomes a search for the chosen engine id. The query is
        // percent-encoded, so & becomes %26 and a space becomes %20.
        assertEquals("https://www.google.com/search?q=a%26b%20c", data.resolve("a&b c", "google"))
        assertEquals("https://duckduckgo.com/?q=example", data.resolve("example", "duck_duck_go"))
        // A trailing dot alone does not make an address, so x. is searched.
        assertEquals("https://www.bing.com/search?q=x.", data.resolve("x.", "bing"))
        assertEquals("https://search.brave.com/search?q=hello", data.resolve("hello", "brave"))
        assertEquals("Enter a website address or search", message { data.resolve(" \t", "bing") })
        // An engine id that is not known throws instead of falling back to another engine.
        assertEquals("Choose a search engine in Settings", message { data.resolve("hello", "altavista") })
    }

    @Test
    fun favouritesAreAddedListedAndRemoved() {
        data.action("favourite", "https://b.example/", "beta")
        // Alpha, added later, is listed before beta.
        val added = data.lists(data.action("favourite", "https://a.example/", "Alpha")).first
        assertEquals(listOf("Alpha", "beta"), added.map { it.title })
        // The fourth argument true removes the favourite.
        val removed = data.lists(data.action("favourite", "https://a.example/", "Alpha", true)).first
        assertEquals(listOf("https://b.example/"), removed.map { it.url })
        // The removal stays as a mark, so sync can carry it to other devices.
        assertTrue(data.action("list").getJSONObject("favourites").getJSONObject("https://a.example/").getBoolean("deleted"))
        assertEquals("Only web pages can be favourites", message { data.action("favourite", "javascript:alert(1)") })
    }

    @Test
    fun visitsAreKeptNewestFirstAndSuggested() {
        data.action("visit", "https://one.example/", "One")
        // The pause gives the two visits different timestamps.
        Thread.sleep(5)
        data.action("visit", "https://two.example/kotlin", "Two")
        data.action("favourite", "https://fav.example/", "Kotlin notes")
        // A repeat visit moves one.example to the front under its new title rather than adding a
        // second entry.
        val history = data.lists(data.action("visit", "https://one.example/", "One again")).second
        assertEquals(listOf("One again", "Two"), history.map { it.title })
        assertTrue(history[0].at >= history[1].at && history[1].at > 0)
        // Favourites come first; address and title match without regard to case.
        assertEquals(listOf("https://fav.example/", "https://two.example/kotlin"), data.suggestions("KOTLIN").map { it.url })
        // An empty query gives no suggestions.
        assertEquals(emptyList<Link>(), data.suggestions(""))
        assertEquals("Only web pages are kept in history", message { data.action("visit", "ftp://files.example/") })
    }
}
