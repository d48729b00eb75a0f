/*
 * Checks WebDAV sync of favourites and history against a live folder whose HTTPS address the
 * server script writes to target/webdav/url. One test sets sync up through the Settings screen. It
 * then acts as a second device, a BrowserData with its own files folder and prefixed preferences,
 * which pulls the data, deletes the favourite and pushes back. The first device then syncs again.
 * The other test calls configure and sync directly to check each refusal message, and that
 * disconnect deletes the stored credentials.
 */
package io.github.quatetix.browser

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import io.github.quatetix.browser.host.Host
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs against the WebDAV folder that tools/webdav-server.sh serves. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule(order = 0) val host = Host()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val folder = File("target/webdav/url").readText().trim()
    /**
     * The same password typed on the Settings page, so both devices use one account.
     */
    private val secret = "webdav-secret".toByteArray()

    /** A second device: its own app data folder and preferences. */
    private class OtherDevice(base: Context, private val dir: File) : ContextWrapper(base) {
        // mkdirs on every call, so the folder exists before BrowserData writes into it.
        override fun getFilesDir() = dir.apply { mkdirs() }
        // The other- prefix keeps this device's preferences apart from the app's own.
        override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("other-$name", mode)
        // Returning itself keeps code that asks for the application context on this device's
        // folder and preferences.
        override fun getApplicationContext() = this
    }

    private fun other() = BrowserData(OtherDevice(rule.activity, File(rule.activity.cacheDir, "other")))

    /**
     * Gives the thrown message, or null when the block succeeds.
     */
    private fun message(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message

    @Test
    fun favouritesAndHistorySyncBothWays() {
        rule.open("https://a.example/")
        rule.menu("Add to favourites")
        rule.menu("Settings")
        rule.onNodeWithTag("browser-sync-setup").performScrollTo().performClick()
        rule.onNodeWithTag("sync:HTTPS folder address").performScrollTo().performTextInput(folder)
        rule.onNodeWithTag("sync:Username").performTextInput("browser")
        rule.onNodeWithTag("sync:Password").performTextInput("webdav-secret")
        rule.onNodeWithTag("browser-sync-connect").performScrollTo().performClick()
        // The status text is the signal that the first sync ended.
        rule.waitUntil(10_000) { rule.model.status == "Synced favourites and history" }

        val second = other()
        second.configure(folder, "browser", secret)
        // The second device's first sync brings down the favourite and the visit the first device
        // uploaded.
        val (favourites, visits) = second.lists(BrowserSync.serialized { second.sync() })
        assertEquals(listOf("https://a.example/"), favourites.map { it.url })
        assertEquals(listOf("https://a.example/"), visits.map { it.url })
        // deleted = true records the removal, and the next sync pushes it to the server.
        second.action("favourite", "https://a.example/", "A", deleted = true)
        BrowserSync.serialized { second.sync() }

        rule.onNodeWithTag("browser-sync-now").performScrollTo().performClick()
        // Waiting for syncing to end as well keeps the check off a half-finished sync; the
        // favourite is gone but the visit stays in history.
        rule.waitUntil(10_000) { !rule.model.syncing && rule.model.favourites.isEmpty() }
        assertEquals(listOf("https://a.example/"), rule.model.history.map { it.url })
    }

    @Test
    fun configureRefusesBadSettingsAndSyncExplainsFailures() {
        val data = other()
        val address = "Enter a complete HTTPS WebDAV folder address"
        // An address must use https, with no user info and no query, as this and the next two
        // calls show.
        assertEquals(address, message { data.configure("http://127.0.0.1/sync/", "browser", secret) })
        assertEquals(address, message { data.configure("https://user@127.0.0.1/sync/", "browser", secret) })
        assertEquals(address, message { data.configure("https://127.0.0.1/sync/?a=1", "browser", secret) })
        assertEquals("Enter a username", message { data.configure(folder, " ", secret) })
        // None of the refused configure calls stored settings, so sync still asks to configure
        // first.
        assertEquals("Configure WebDAV sync first", message { data.sync() })

        data.configure(folder, "browser", "wrong".toByteArray())
        // configure accepts a wrong password; only the server rejects it during sync.
        assertEquals("The WebDAV server refused the username or password", message { BrowserSync.serialized { data.sync() } })
        // With only the JDK's public roots trusted, the server's own certificate is not.
        val trust = System.getProperty("javax.net.ssl.trustStore")
        // Pointing the JVM trust store at the JDK's bundled cacerts leaves out the local server's
        // certificate.
        System.setProperty("javax.net.ssl.trustStore", File(System.getProperty("java.home"), "lib/security/cacerts").path)
        try {
            assertEquals("The WebDAV server's certificate is not trusted", message { BrowserSync.serialized { data.sync() } })
        } finally {
            // Restored in finally so the rest of the test can reach the server again.
            System.setProperty("javax.net.ssl.trustStore", trust)
        }

        val secrets = File(rule.activity.cacheDir, "other/credentials")
        // configure stored the credentials as .enc files under the other device's folder.
        assertTrue(secrets.list()!!.any { it.endsWith(".enc") })
        data.disconnect()
        assertFalse(secrets.list()!!.any { it.endsWith(".enc") })
        // disconnect also removes the identity preference.
        assertFalse(data.preferences.contains("identity"))
    }
}
