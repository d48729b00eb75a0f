/*
 * Hosts the Compose browser UI and connects the BrowserModel to services only an activity can
 * provide: the document picker for web file uploads, an activity-result launcher for password
 * requests, and launch intents. onCreate installs the model's upload and passwords.launch hooks
 * before showing content, then handles the launch intent, and onNewIntent repeats that handling.
 * At most one upload callback is pending, and every path that abandons it answers null so the page
 * is not left waiting. onStop flushes cookies in the background and ends pending certificate,
 * autofill and password interactions.
 */
package io.github.quatetix.browser

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.ValueCallback
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import java.util.concurrent.Executors

/**
 * Activity shell. Browser state lives in the [BrowserModel] ViewModel.
 */
class MainActivity : ComponentActivity() {

    private val model: BrowserModel by viewModels()
    private var uploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set together with uploadCallback; the result handler keeps up to 100 chosen files when true
     * and only 1 otherwise.
     */
    private var uploadMultiple = false

    /** Hands the chosen document(s) to the pending WebView `<input type=file>` request. */
    private val chooseFiles = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        val callback = uploadCallback ?: return@registerForActivityResult
        // Cleared before answering so a later request or onDestroy cannot deliver a second value
        // to this callback.
        uploadCallback = null
        // Picking three files for a single-file input passes only the first; cancelling yields an
        // empty list, which is sent as null.
        callback.onReceiveValue(uris.take(if (uploadMultiple) 100 else 1).toTypedArray().ifEmpty { null })
    }
    private val chooseLogin = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        model.passwords.result(result.resultCode == Activity.RESULT_OK, result.data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The model calls this hook with the page's callback, its accepted MIME types and whether
        // multiple files are allowed.
        model.upload = { callback, types, multiple ->
            uploadCallback?.onReceiveValue(null)   // a second request supersedes a stale picker
            uploadCallback = callback
            uploadMultiple = multiple
            try {
                chooseFiles.launch(
                    if (types.isEmpty()) arrayOf("*/*") else types,
                )
            } catch (_: Exception) {
                // If the picker cannot start, answer the page at once and report the error through
                // the model.
                uploadCallback = null
                callback.onReceiveValue(null)
                model.error = "Android could not open the file picker."
            }
        }
        model.passwords.launch = { intent -> chooseLogin.launch(intent) }
        enableEdgeToEdge()
        setContent {
            AuroraTheme {
                BrowserApp(model)
            }
        }
        // Runs after the hooks and content are set, so a launch intent can navigate immediately.
        open(intent)
    }

    override fun onDestroy() {
        model.upload = null
        uploadCallback?.onReceiveValue(null)
        uploadCallback = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one rather than the
        // original launch intent.
        setIntent(intent)
        open(intent)
    }

    /** Opens the downloads page or the requested web URL from a launch intent, if any. */
    private fun open(intent: Intent?) {
        if (intent?.getBooleanExtra("downloads", false) == true) {
            model.downloadsPage = true
            return
        }
        if (intent?.action == Intent.ACTION_VIEW) {
            val url = intent.dataString.orEmpty()
            // Non-web URLs from VIEW intents are ignored.
            if (BrowserModel.webUrl(url)) model.navigate(url)
        }
    }

    override fun onResume() {
        super.onResume()
        model.refresh()
        BrowserSync.schedule(this, true)
    }

    override fun onStop() {
        // Flush cookies off the main thread; the single-use executor shuts itself down after the task.
        val cookieFlush = Executors.newSingleThreadExecutor()
        cookieFlush.execute {
            try {
                CookieManager.getInstance().flush()
            } finally {
                cookieFlush.shutdown()
            }
        }
        // Ends pending certificate, autofill and password work so none of it stays open while the
        // activity is not visible.
        model.cancelCertificate()
        model.checkpoint()
        model.autofill.cancel()
        model.passwords.stopped()
        model.autofill.editor = false
        super.onStop()
    }
}
