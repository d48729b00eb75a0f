/*
 * Drives the browser screen through Compose test nodes and the model. It covers typing addresses
 * and searches, page controls and error states, find in page, pull to refresh, tabs and their
 * limit, reopening tabs, favourites and history, and settings. Tests act through the UI where they
 * can, and through rule.model or the WebView shadow for events that a page would cause. Building a
 * second BrowserModel on the same application reads back what was saved, as after a restart.
 */
package io.github.quatetix.browser

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import io.github.quatetix.browser.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    /**
     * The lower order is the outer rule, so Host is ready before MainActivity launches.
     */
    @get:Rule(order = 0) val host = Host()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheBrowserScreen() {
        rule.onNodeWithTag("browser-address").assertExists()
        rule.onNodeWithText("Favourites").assertExists()
        rule.onNodeWithTag("browser-tabs").assertExists()
    }

    @Test
    fun navigatesAnAddressAndASearch() {
        rule.onNodeWithTag("browser-address").performClick()
        rule.onNodeWithTag("browser-url-input").performTextReplacement("example.com/path")
        rule.onNodeWithTag("browser-go").performClick()
        val tab = rule.model.tab!!
        rule.waitForIdle()
        // The address gets https, and lastUrl is read after idle, once the load has reached the
        // tab.
        assertEquals("https://example.com/path", tab.lastUrl)
        rule.onNodeWithTag("browser-address").performClick()
        rule.onNodeWithTag("browser-url-input").performTextReplacement("kotlin compose")
        rule.onNodeWithTag("browser-url-input").performImeAction()
        rule.waitForIdle()
        // The default engine receives the text, with the space as %20.
        assertEquals("https://duckduckgo.com/?q=kotlin%20compose", tab.lastUrl)
        rule.onNodeWithTag("browser-address").performClick()
        rule.onNodeWithTag("browser-url-input").performTextReplacement("   ")
        // Blank input disables Go, but the IME action still submits and shows the resolve error.
        rule.onNodeWithTag("browser-go").assertIsNotEnabled()
        rule.onNodeWithTag("browser-url-input").performImeAction()
        rule.onNodeWithTag("browser-address-error").assertExists()
        rule.onNodeWithText("Enter a website address or search").assertExists()
    }

    private fun open(url: String) = rule.open(url)

    private fun menu(item: String) = rule.menu(item)

    @Test
    fun pageControlsBackReloadErrorsAndAStoppedPage() {
        open("https://a.example/")
        val tab = open("https://b.example/")
        val web = tab.session.web!!
        // The opened page has finished loading, has title B, and is not marked secure.
        assertTrue(tab.secure.not() && !tab.loading && tab.title == "B")
        // The WebView is made able to go back, and the visited-history callback is then raised,
        // after which Back calls goBack once.
        shadowOf(web).setCanGoBack(true)
        rule.runOnIdle { shadowOf(web).webViewClient.doUpdateVisitedHistory(web, "https://b.example/", false) }
        rule.onNodeWithContentDescription("Back").performClick()
        assertEquals(1, shadowOf(web).goBackInvocations)
        rule.onNodeWithContentDescription("Reload").performClick()
        assertEquals(1, shadowOf(web).reloadInvocations)
        rule.runOnIdle {
            // A host-lookup failure for the page shows the connection message, and Retry makes the
            // second reload.
            shadowOf(web).webViewClient.onReceivedError(web, request("https://b.example/"), object : WebResourceError() {
                override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
                override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
            })
        }
        rule.onNodeWithText("This page could not be loaded. Check the connection and retry.").assertExists()
        rule.onNodeWithText("Retry").performClick()
        assertEquals(2, shadowOf(web).reloadInvocations)
        rule.runOnIdle {
            // A crashed renderer shows the stopped message. Reload then creates a new WebView for
            // the same address instead of reloading the old one.
            shadowOf(web).webViewClient.onRenderProcessGone(web, object : RenderProcessGoneDetail() {
                override fun didCrash() = true
                override fun rendererPriorityAtExit() = 0
            })
        }
        rule.onNodeWithText("This page stopped. Reload to open it again.").assertExists()
        rule.onNodeWithText("Reload").performClick()
        rule.waitForIdle()
        assertNotSame(web, tab.session.web)
        assertEquals("https://b.example/", tab.lastUrl)
    }

    @Test
    fun findsInPageAndPullsToRefresh() {
        val tab = open("https://a.example/")
        val calls = mutableListOf<String>()
        // Every WebView call is recorded with its arguments and then passed through.
        tab.intercept { method, args, proceed -> calls += method.name + (args?.toList() ?: ""); proceed() }
        menu("Find in page")
        rule.onNodeWithTag("browser-find").performTextInput("word")
        rule.onNodeWithContentDescription("Next match").performClick()
        rule.onNodeWithContentDescription("Close find").performClick()
        rule.onNodeWithTag("browser-find").assertDoesNotExist()
        // Typing runs findAllAsync, Next finds forward, and closing clears the matches. Other
        // recorded calls are filtered out.
        assertEquals(listOf("findAllAsync[word]", "findNext[true]", "clearMatches"), calls.filter { it.contains("find") || it.contains("Matches") })
        val reloads = shadowOf(tab.session.web).reloadInvocations
        // A 400-pixel pull reloads once.
        rule.onNodeWithTag("browser-page").performTouchInput { swipeDown(top, top + 400f) }
        assertEquals(reloads + 1, shadowOf(tab.session.web).reloadInvocations)
        // A 40-pixel pull is too short, so the reload count stays the same.
        rule.onNodeWithTag("browser-page").performTouchInput { swipeDown(top, top + 40f) }
        assertEquals(reloads + 1, shadowOf(tab.session.web).reloadInvocations)
    }

    @Test
    fun tabsOpenSelectCloseAndStopAtThirty() {
        val first = open("https://a.example/")
        rule.onNodeWithTag("browser-tabs").performClick()
        rule.onNodeWithTag("browser-new-tab").performClick()
        assertEquals(2, rule.model.tabs.size)
        // A new tab opens on the start page and becomes the current tab.
        assertTrue(rule.model.tab!!.startPage)
        rule.onNodeWithTag("browser-tabs").performClick()
        rule.onNodeWithTag("browser-tab:${first.id}").performClick()
        assertSame(first, rule.model.tab)
        rule.onNodeWithTag("browser-tabs").performClick()
        // The close control is the clickable node inside the first tab's row.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasTestTag("browser-tab:${first.id}"))).performClick()
        assertEquals(1, rule.model.tabs.size)
        assertFalse(first in rule.model.tabs)
        // Twenty-nine more tabs plus the one already open make 30, the limit.
        rule.runOnIdle { repeat(29) { rule.model.newTab() } }
        rule.onNodeWithTag("browser-tabs").performClick()
        rule.onNodeWithTag("browser-new-tab").performClick()
        // A 31st tab is refused with this message, and the count stays at 30.
        rule.onNodeWithText("Close a tab before opening more (preview limit 30)").assertExists()
        assertEquals(30, rule.model.tabs.size)
        rule.onNodeWithTag("browser-error-ok").performClick()
        // Closing every tab leaves one new start-page tab, so the list is never empty.
        rule.runOnIdle { rule.model.tabs.toList().forEach(rule.model::close) }
        assertEquals(1, rule.model.tabs.size)
        assertTrue(rule.model.tab!!.startPage)
    }

    @Test
    fun tabsReopenAfterARestartUnlessTurnedOff() {
        open("https://a.example/")
        rule.runOnIdle { rule.model.newTab(url = "https://b.example/") }
        rule.runOnIdle { rule.model.select(rule.model.tabs[0]) }
        // A new model on the same application restores the tab addresses and selected index 0.
        val restarted = BrowserModel(rule.activity.application)
        assertEquals(listOf("https://a.example/", "https://b.example/"), restarted.tabs.map { it.url })
        assertEquals(0, restarted.selected)
        menu("Settings")
        // With Reopen tabs off, a restart begins with one tab whose url is empty.
        rule.onNodeWithTag("setting:Reopen tabs").performClick()
        assertEquals(listOf(""), BrowserModel(rule.activity.application).tabs.map { it.url })
    }

    @Test
    fun favouritesAndHistoryListOpenAndRemove() {
        val tab = open("https://a.example/")
        menu("Add to favourites")
        // Adding happens asynchronously, so the test waits for the list.
        rule.waitUntil { rule.model.favourites.isNotEmpty() }
        menu("History")
        rule.onNodeWithText("A").assertExists()
        // Choosing a history entry loads it in the current tab.
        rule.onNodeWithText("A").performClick()
        assertEquals("https://a.example/", tab.lastUrl)
        menu("Favourites")
        rule.onNodeWithText("A").assertExists()
        // In the library, the clickable node whose text is not A is the row's remove control.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasTestTag("browser-library")) and androidx.compose.ui.test.hasText("A").not()).performClick()
        rule.waitUntil { rule.model.favourites.isEmpty() }
        // Once the last favourite is removed, the empty-list text is shown.
        rule.onNodeWithText("Nothing here yet").assertExists()
        rule.runOnIdle { rule.model.mutate("favourite", "https://c.example/", "Cee") }
        rule.waitUntil { rule.model.favourites.isNotEmpty() }
        // With the library closed and the start page shown, the favourite Cee is listed and opens
        // in the same tab.
        rule.runOnIdle { rule.model.library = null; rule.model.startPage() }
        rule.onNodeWithText("Cee").performClick()
        assertEquals("https://c.example/", tab.lastUrl)
    }

    @Test
    fun settingsAreSaved() {
        menu("Settings")
        rule.onNodeWithTag("engine:google").performClick()
        rule.onNodeWithTag("setting:Contact details").performScrollTo().performClick()
        rule.onNodeWithTag("setting:Fill passwords from Aurora Passwords").performScrollTo().performClick()
        // Each setting is saved at once, so a model built afterwards sees the engine, contact
        // filling on and password filling off.
        val restarted = BrowserModel(rule.activity.application)
        assertEquals("google", restarted.searchEngine)
        assertTrue(restarted.autofill.contact)
        assertFalse(restarted.passwords.enabled)
        rule.onNodeWithTag("browser-my-details").performScrollTo().performClick()
        rule.onNodeWithTag("browser-profile:email").performTextReplacement("me@example.com")
        rule.onNodeWithTag("browser-profile-save").performScrollTo().performClick()
        rule.waitUntil { !rule.model.autofill.editor }
        // The restarted model loads the profile saved from the editor.
        assertEquals("me@example.com", kotlinx.coroutines.runBlocking { restarted.autofill.loadProfile() }.getString("email"))
    }
}
