/*
 * Checks how the browser answers WebView callbacks that need the user or another app: certificate
 * errors, links for other apps, the long-press menu, saving a page to the tasks app, and file
 * uploads. Each test opens a page with rule.open and then calls the WebView client or chrome
 * client from its shadow, as WebView itself would. It then checks the dialog shown and what was
 * answered or started.
 */
package io.github.quatetix.browser

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.util.Base64
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.github.quatetix.browser.host.Host
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The page's questions and hand-offs: certificates, other apps, long press, saving and uploads. */
@RunWith(RobolectricTestRunner::class)
class BrowserDialogsTest {
    @get:Rule(order = 0) val host = Host()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val certificate = CertificateFactory.getInstance("X.509")
        .generateCertificate(Base64.decode("MIIBfTCCASOgAwIBAgIUac5VR6MHhGaaHvmg2pQIzEdPmfEwCgYIKoZIzj0EAwIwFDESMBAGA1UEAwwJYS5leGFtcGxlMB4XDTI2MTIxNjA2MjQ0NloXDTM2MTIxMzA2MjQ0NlowFDESMBAGA1UEAwwJYS5leGFtcGxlMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEE22EoKHSIvWN/tIJZPjbIj6l2NrFvuXFCizVfQbKAoOENC4HooszvcOKYtZoneuyLAEH/qjo7/qpRl2g4EWjnKNTMFEwHQYDVR0OBBYEFDGmgO1I8SjxcVi8rzLrmmfECNoaMB8GA1UdIwQYMBaAFDGmgO1I8SjxcVi8rzLrmmfECNoaMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIgYDboGqqIpFWKArEvTzKnUYznzWTrscOCLm0CajKvkAYCIQCkU+2rSmsLqgkIP87nJ/3ETMMLaGzQrswVM92DWpAtbg==", 0).inputStream()) as X509Certificate

    /**
     * answer is true after proceed, false after cancel, and null while the user has not decided.
     */
    private inner class Handler : SslErrorHandler() {
        var answer: Boolean? = null
        override fun proceed() { answer = true }
        override fun cancel() { answer = false }
    }

    /**
     * Raises an SSL error with the given code for the tab's current URL, and returns the handler
     * so the test can read the answer.
     */
    private fun sslError(tab: Tab, code: Int) = Handler().also { handler ->
        val web = tab.session.web!!
        rule.runOnIdle { shadowOf(web).webViewClient.onReceivedSslError(web, handler, SslError(code, SslCertificate(certificate), tab.url)) }
    }

    @Test
    fun certificateErrorsProceedOnlyWhenPermitted() {
        val tab = rule.open("https://a.example/")
        // A host-name mismatch offers only going back, with no proceed button.
        val mismatch = sslError(tab, SslError.SSL_IDMISMATCH)
        rule.onNodeWithTag("certificate-proceed").assertDoesNotExist()
        rule.onNodeWithTag("certificate-back").performClick()
        // Going back cancels the error, and the tab shows the certificate failure.
        assertEquals(false, mismatch.answer)
        assertEquals("The website certificate could not be verified.", tab.error)
        // An untrusted certificate, unlike a mismatch, may be accepted.
        val untrusted = sslError(tab, SslError.SSL_UNTRUSTED)
        rule.onNodeWithTag("certificate-proceed").performClick()
        assertEquals(true, untrusted.answer)
    }

    @Test
    fun externalLinksAreAskedThenOpenedOrExplained() {
        val tab = rule.open("https://a.example/")
        val web = tab.session.web!!
        // true means WebView does not load the link itself, and the address is shown in a question
        // first.
        rule.runOnIdle { assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("mailto:me@example.com"))) }
        rule.onNodeWithText("mailto:me@example.com").assertExists()
        rule.onNodeWithTag("external-open").performClick()
        // Opening starts an activity whose data is the mailto address.
        assertEquals(Uri.parse("mailto:me@example.com"), shadowOf(rule.activity.application).nextStartedActivity.data)
        // javascript: is refused by ExternalLinks.prepare, so no question is shown and the tab
        // reports an error.
        rule.runOnIdle { shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("javascript:alert(1)")) }
        assertEquals("This link requires an installed app and a supported address.", tab.error)
        // checkActivities(true) makes starting an intent that no activity resolves throw
        // ActivityNotFoundException, so the tel link fails at launch.
        shadowOf(rule.activity.application).checkActivities(true)
        rule.runOnIdle { shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("tel:123")) }
        rule.onNodeWithTag("external-open").performClick()
        // The failure text from ExternalLinks.launch is shown to the user.
        rule.onNodeWithText("No installed app can open this link.").assertExists()
    }

    @Test
    fun longPressMenuOpensTheLinkInANewTab() {
        val tab = rule.open("https://a.example/")
        // The context presenter is called with the tab's own id and current documentEpoch, for
        // link b.example titled Bee.
        rule.runOnIdle { rule.model.contextPresenter!!(PageContext(tab.id, tab.documentEpoch, false, "https://b.example/", "Bee", null)) }
        rule.onNodeWithTag("context-open-link").performClick()
        // The link opens as a second tab after the first, and the menu closes.
        assertEquals(listOf("https://a.example/", "https://b.example/"), rule.model.tabs.map { it.url })
        assertNull(rule.model.pageContext)
    }

    @Test
    fun savePageChecksTheAppAndItsVersion() {
        rule.open("https://a.example/")
        rule.menu("Save to Tasks")
        // Without the tasks app installed, saving asks the user to install it.
        rule.onNodeWithText("Install Aurora Tasks to save this page").assertExists()
        rule.onNodeWithTag("browser-error-ok").performClick()
        // longVersionCode decides the outcome: 22 is too old and 23 is accepted.
        fun install(version: Long) = shadowOf(rule.activity.packageManager).installPackage(
            PackageInfo().apply { packageName = "io.github.quatetix.tasks"; longVersionCode = version },
        )
        install(22)
        rule.menu("Save to Tasks")
        rule.onNodeWithText("Update Aurora Tasks to save this page").assertExists()
        rule.onNodeWithTag("browser-error-ok").performClick()
        install(23)
        rule.menu("Save to Tasks")
        val started = shadowOf(rule.activity.application).nextStartedActivity
        // The page address goes as an extra to the tasks app's main activity.
        assertEquals("https://a.example/", started.getStringExtra("aurora_page_url"))
        assertEquals("io.github.quatetix.tasks.MainActivity", started.component?.className)
    }

    @Test
    fun fileUploadGoesThroughTheDocumentPicker() {
        val tab = rule.open("https://a.example/")
        val web = tab.session.web!!
        var chosen: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*", "")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // true tells WebView that the callback will be answered later.
        rule.runOnIdle { assertTrue(shadowOf(web).webChromeClient!!.onShowFileChooser(web, ValueCallback { chosen = it }, params)) }
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        // The upload uses the open-document picker rather than the params' createIntent.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertArrayEquals(arrayOf("image/*"), picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val file = Uri.parse("content://documents/1")
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(file))
        rule.waitForIdle()
        // The picker's OK result with one URI reaches the page's callback as a one-element array.
        assertArrayEquals(arrayOf(file), chosen)
    }
}
