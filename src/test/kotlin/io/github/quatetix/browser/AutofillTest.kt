/*
 * Drives form autofill and password filling end to end under Robolectric. A test loads a page,
 * connects as the page's listener, and then plays the page's side of the exchange while checking
 * what the app sends. The app opens with prepare, which carries an id or a nonce. The page answers
 * prepared with origin, ticket and keys, and the app then sends fill. sent gathers every
 * app-to-page message in order, so helpers clear it before a request or read its last entry.
 */
package io.github.quatetix.browser

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.http.SslCertificate
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import io.github.quatetix.browser.host.Host
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Form autofill and password filling between the app and a page, through WebView's script worlds. */
@RunWith(RobolectricTestRunner::class)
class AutofillTest {
    /**
     * Order 0 makes Host the outer rule, so it is set up before MainActivity launches and torn
     * down after it.
     */
    @get:Rule(order = 0) val host = Host()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is the origin that every valid prepared reply names, and the certificate faked in page
     * carries the same host.
     */
    private val site = "https://shop.example"
    /**
     * This holds each message the app posts to the page, parsed, in arrival order, and all helpers
     * share it.
     */
    private val sent = mutableListOf<JSONObject>()

    /** Loads [site] over a verified connection and returns the page's side of listener [name]. */
    private fun page(name: String): (JSONObject) -> Unit {
        // The model's current tab must exist, and the page is loaded into it.
        val tab = rule.model.tab!!
        rule.runOnIdle { rule.model.navigate("$site/") }
        // web is read after navigate has run, so the session's WebView exists; !! fails the test
        // otherwise.
        val web = rule.runOnIdle { tab.session.web!! }
        // WebView reports the page's certificate.
        tab.intercept { method, _, proceed ->
            if (method.name == "getCertificate") @Suppress("DEPRECATION") SslCertificate("shop.example", "Test CA", "", "") else proceed()
        }
        // The load runs after the intercept is in place, so the page is reported with the faked
        // certificate.
        rule.runOnIdle { tab.load("$site/", "Shop") }
        // This is the page side registered for this WebView, which records injected scripts and
        // can connect to a named listener.
        val pageSide = SupportLibReflectionUtil.pages[web]!!
        // Both the form fill script and the login fill script must have been injected.
        assertTrue(pageSide.scripts.any { "AuroraFormFill" in it } && pageSide.scripts.any { "AuroraLoginFill" in it })
        // Connecting as site returns a function that posts page messages, and each app message is
        // parsed into sent.
        val post = pageSide.connect(name, site) { sent += JSONObject(it) }
        // Each post runs on the UI thread and then waits for idle, so the app's reaction has
        // finished when the call returns.
        return { message -> rule.runOnIdle { post(message.toString()) }; rule.waitForIdle() }
    }

    /**
     * ready is the page's first message, and tests send it before anything else.
     */
    private fun ready(name: String) = page(name).also { it(JSONObject().put("kind", "ready")) }

    private fun formRequest(): String {
        // The fill is started directly rather than from the menu, with earlier messages cleared.
        rule.runOnIdle { sent.clear(); rule.model.autofill.begin() }
        // single() requires exactly one app message, which must be a prepare; its id is returned
        // for the reply.
        return sent.single().also { assertEquals("prepare", it.getString("kind")) }.getString("id")
    }

    /**
     * The defaults form the valid reply: matching origin, an all-digit ticket and supported keys.
     * Each refusal case changes one argument.
     */
    private fun prepared(id: String, origin: String = site, ticket: String = "123", keys: List<String> = listOf("name", "email")) =
        JSONObject().put("kind", "prepared").put("id", id).put("result", JSONObject().put("origin", origin).put("ticket", ticket).put("keys", org.json.JSONArray(keys)))

    /**
     * Saves a flat details object, blocking until the suspending save completes.
     */
    private fun details(vararg values: Pair<String, String>) = runBlocking {
        rule.model.autofill.saveProfile(JSONObject(values.toMap()))
    }

    @Test
    fun fillFormFromTheMenuToTheFilledMessage() {
        // Contact filling is switched on, so the request's options report contact true and address
        // false.
        rule.runOnIdle { rule.model.autofill.toggle("contact", true) }
        details("name" to "Ana Novak", "email" to "ana@example.com")
        val post = ready("auroraFormNative")
        rule.menu("Fill form")
        val request = sent.single()
        assertEquals(JSONObject().put("contact", true).put("address", false).toString(), request.getJSONObject("options").toString())
        // The reply reuses the app's id, so it matches the open request.
        post(prepared(request.getString("id")))
        // The review appears only after the prepared reply is handled, so the test waits up to
        // five seconds.
        rule.waitUntil(5_000) { rule.model.autofill.review != null }
        // Nothing is filled until the review is confirmed.
        rule.onNodeWithTag("browser-autofill-confirm").performClick()
        val fill = sent.last()
        assertEquals("fill", fill.getString("kind"))
        // The fill returns the page's ticket unchanged, 123 here.
        assertEquals("123", fill.getString("ticket"))
        assertEquals("Ana Novak", fill.getJSONObject("profile").getString("name"))
        assertEquals("ana@example.com", fill.getJSONObject("profile").getString("email"))
        // The page reports two filled fields, and the status shows that count.
        post(JSONObject().put("kind", "filled").put("id", fill.getString("id")).put("result", JSONObject().put("filled", 2).put("changed", false)))
        assertEquals("Filled 2 form fields", rule.model.status)
    }

    @Test
    fun formFillRefusesBadRepliesAndStaleOrExpiredRequests() {
        rule.runOnIdle { rule.model.autofill.toggle("contact", true) }
        details("name" to "Ana Novak")
        val post = ready("auroraFormNative")
        // One text covers every refused reply below.
        val refusal = "Select an empty contact/address field first. The form must allow autofill and stay on this website."
        // Each reply breaks one rule: a foreign origin, ticket 12a with a non-digit, and the
        // unsupported key cc-number.
        for (reply in listOf<(String) -> JSONObject>({ prepared(it, origin = "https://evil.example") }, { prepared(it, ticket = "12a") },
            { prepared(it, keys = listOf("name", "cc-number")) })) {
            // error is reset each round, so the assertion sees only this round's refusal.
            rule.runOnIdle { rule.model.error = null }
            // formRequest gives a fresh id each round, so the reply always matches an open
            // request.
            post(reply(formRequest()))
            assertEquals(refusal, rule.model.error)
            // A refused reply never opens a review.
            assertNull(rule.model.autofill.review)
        }
        // Nothing saved for the asked fields.
        rule.runOnIdle { rule.model.error = null }
        // email is a supported key, but only a name was saved, so nothing can be filled.
        post(prepared(formRequest(), keys = listOf("email")))
        rule.waitUntil(5_000) { rule.model.error != null }
        assertEquals("Add the matching values in Settings → Autofill → My details first.", rule.model.error)
        // A new document makes the request stale.
        val stale = formRequest()
        // Raising documentEpoch makes the open request belong to an older document, and its
        // prepared reply then opens no review.
        rule.runOnIdle { rule.model.tab!!.documentEpoch += 1 }
        post(prepared(stale))
        assertNull(rule.model.autofill.review)
        // With the epoch restored, the next request is current, and only its expiry is left to
        // act.
        rule.runOnIdle { rule.model.tab!!.documentEpoch -= 1 }
        formRequest()
        // Moving the main looper 61 seconds ahead with no reply lets the pending request expire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("Autofill expired. Select Fill form again.", rule.model.error)
    }

    @Test
    fun formDetailsFollowTheProfileRules() {
        // This input has a name with spaces around it, a two-line street address and a lowercase
        // country code.
        val profile = formProfile(JSONObject().put("given-name", " Ana ").put("family-name", "Novak").put("street-address", "Trg 1\nFloor 2").put("country", "si"))
        // The country code is stored in upper case.
        assertEquals("SI", profile.getString("country"))
        // A key that was not given comes back as an empty string rather than missing.
        assertEquals("", profile.getString("email"))
        // name is built from the given and family names, trimmed and joined by one space.
        assertEquals("Ana Novak", formValue(profile, "name"))
        // address-line2 is the second line of street-address, and a third line that does not exist
        // is empty.
        assertEquals("Floor 2", formValue(profile, "address-line2"))
        assertEquals("", formValue(profile, "address-line3"))
        // country-name falls back to the stored code.
        assertEquals("SI", formValue(profile, "country-name"))
        // Bad input throws IllegalArgumentException with a message for the user. The cases are an
        // unsupported key, a country that is not two letters, a line break in a one-line field,
        // and a number where text is expected.
        assertEquals("Unsupported saved form details; existing data was kept.", assertThrows(IllegalArgumentException::class.java) { formProfile(JSONObject().put("cc-number", "1")) }.message)
        assertEquals("Use a two-letter country code, such as SI or AT.", assertThrows(IllegalArgumentException::class.java) { formProfile(JSONObject().put("country", "Slovenia")) }.message)
        assertEquals("A form detail is too long or contains invalid characters.", assertThrows(IllegalArgumentException::class.java) { formProfile(JSONObject().put("name", "a\nb")) }.message)
        assertEquals("Saved form details have an unsupported format; existing data was kept.", assertThrows(IllegalArgumentException::class.java) { formProfile(JSONObject().put("tel", 5)) }.message)
        // My details are stored encrypted, read back and deleted.
        val autofill = rule.model.autofill
        details("name" to "Ana Novak")
        // Exactly one .enc file must exist in the autofill folder.
        val stored = java.io.File(rule.activity.filesDir, "autofill").listFiles()!!.single { it.name.endsWith(".enc") }
        // ISO-8859-1 maps each byte to one character, so any plain copy of the name would be
        // found.
        assertTrue("Ana" !in String(stored.readBytes(), Charsets.ISO_8859_1))
        assertEquals("Ana Novak", runBlocking { autofill.loadProfile() }.getString("name"))
        runBlocking { autofill.deleteProfile() }
        // After deletion the profile still loads, with empty fields.
        assertEquals("", runBlocking { autofill.loadProfile() }.getString("name"))
    }

    /** The passwords app, signed with [signature]; the browser is signed with "01". */
    private fun picker(signature: String) {
        val packages = shadowOf(rule.activity.packageManager)
        // The browser's own signature is set to 01, so the comparison has a known value.
        packages.getInternalMutablePackageInfo(rule.activity.packageName).signatures = arrayOf(Signature("01"))
        // The test calls this again to change the signer midway, so a later install must replace
        // the earlier package info.
        packages.installPackage(PackageInfo().apply { packageName = "io.github.quatetix.passwords"; signatures = arrayOf(Signature(signature)) })
    }

    /** Asks for a login from the menu; the page prepares ticket 42, and the picker's request is returned. */
    private fun choose(post: (JSONObject) -> Unit): Intent {
        // The page first reports a focused eligible login field.
        post(JSONObject().put("kind", "focus").put("eligible", true))
        // sent is cleared so single() below sees only this request's prepare.
        sent.clear()
        rule.menu("Fill password")
        val prepare = sent.single()
        assertEquals("prepare", prepare.getString("kind"))
        // The reply repeats the prepare's nonce, so it matches the request.
        post(JSONObject().put("kind", "prepared").put("nonce", prepare.getString("nonce")).put("result", JSONObject().put("origin", site).put("ticket", "42")))
        // When no picker was started, as with a wrong signer, an empty Intent is returned so the
        // test can go on to check the error.
        return shadowOf(rule.activity).nextStartedActivityForResult?.intent ?: Intent()
    }

    private fun answer(request: Intent, username: String, password: String) {
        // The result repeats the nonce and origin read from the request.
        val result = Intent().putExtra("nonce", request.getStringExtra("nonce")).putExtra("origin", request.getStringExtra("origin"))
            .putExtra("username", username).putExtra("password", password)
        // The result is delivered as RESULT_OK on the UI thread, then the test waits for idle so
        // any fill has been posted.
        rule.runOnIdle { shadowOf(rule.activity).receiveResult(request, Activity.RESULT_OK, result) }
        rule.waitForIdle()
    }

    @Test
    fun fillPasswordFromTheMenuToTheFillMessage() {
        // The picker app shares the browser's signer, 01.
        picker("01")
        val post = ready("auroraLoginNative")
        // When ready arrives, the login listener is told whether filling is available.
        assertEquals("availability", sent.last().getString("kind"))
        val request = choose(post)
        // The picker is started by an explicit component, not by a matching action.
        assertEquals("io.github.quatetix.passwords.ui.CredentialPickerActivity", request.component?.className)
        assertEquals(site, request.getStringExtra("origin"))
        answer(request, "ana@example.com", "s3cret")
        val fill = sent.last()
        // The fill carries ticket 42 from the prepared reply, together with the chosen login.
        assertEquals(listOf("fill", "42", "ana@example.com", "s3cret"), listOf("kind", "ticket", "username", "password").map(fill::getString))
        post(JSONObject().put("kind", "filled").put("nonce", fill.getString("nonce")).put("result", true))
        assertEquals("Saved login filled", rule.model.status)
    }

    @Test
    fun passwordFillRefusesAnotherSignerAndBadPasswords() {
        // The picker app has a different signer, 02, so it is not used.
        picker("02")
        val post = ready("auroraLoginNative")
        choose(post)
        // No picker is started, so choose returns an empty Intent.
        assertEquals("Install the matching Aurora Passwords update and open its vault first.", rule.model.error)
        picker("01")
        rule.runOnIdle { rule.model.error = null }
        var request = choose(post)
        // A login with an empty password is refused with this message.
        answer(request, "ana", "")
        assertEquals("This saved login has no password. Edit it in Aurora Passwords.", rule.model.error)
        request = choose(post)
        sent.clear()
        // A 4097-character password is refused, and no fill reaches the page.
        answer(request, "ana", "x".repeat(4097))
        assertTrue(sent.none { it.getString("kind") == "fill" })
        // A reply with another nonce is dropped.
        request = choose(post)
        // The last message is the fill, and its nonce is changed below.
        val nonce = sent.last().getString("nonce")
        // A nonce with an extra x matches nothing, so this filled reply is ignored, and the status
        // keeps its earlier text.
        post(JSONObject().put("kind", "filled").put("nonce", nonce + "x").put("result", true))
        assertEquals("Saved on this device", rule.model.status)
    }
}
