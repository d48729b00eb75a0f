package io.github.quatetix.browser

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import io.github.quatetix.browser.host.Host
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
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
        assertEquals("https://example.com/path", tab.lastUrl)
        rule.onNodeWithTag("browser-address").performClick()
        rule.onNodeWithTag("browser-url-input").performTextReplacement("kotlin compose")
        rule.onNodeWithTag("browser-url-input").performImeAction()
        rule.waitForIdle()
        assertEquals("https://duckduckgo.com/?q=kotlin%20compose", tab.lastUrl)
        rule.onNodeWithTag("browser-address").performClick()
        rule.onNodeWithTag("browser-url-input").performTextReplacement("   ")
        rule.onNodeWithTag("browser-go").assertIsNotEnabled()
        rule.onNodeWithTag("browser-url-input").performImeAction()
        rule.onNodeWithTag("browser-address-error").assertExists()
        rule.onNodeWithText("Enter a website address or search").assertExists()
    }
}
