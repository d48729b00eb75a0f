/*
 * Launches MainActivity once for a manual look rather than a check. The url system property
 * chooses between a VIEW intent for that address and a plain MAIN launch. Once compose is idle,
 * the decor view is drawn into an ARGB bitmap at the 411 by 820 dp configuration and saved as a
 * PNG. Then every text in the unmerged semantics tree is printed.
 */
package io.github.quatetix.browser

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import io.github.quatetix.browser.host.Host
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: `mvn -B test -Dtest=StartApp [-Durl=https://example.com]` creates MainActivity under
 * Robolectric through its real lifecycle, draws the screen to target/screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
class StartApp {
    @get:Rule(order = 0) val host = Host()
    /**
     * An empty rule attaches to whatever activity ActivityScenario launches below, after Host has
     * installed.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val url = System.getProperty("url").orEmpty()
        val intent = Intent(if (url.isEmpty()) Intent.ACTION_MAIN else Intent.ACTION_VIEW)
            .setClassName("io.github.quatetix.browser", MainActivity::class.java.name)
        if (url.isNotEmpty()) intent.data = Uri.parse(url)
        // use closes the scenario when the block returns, which ends the activity.
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            rule.waitForIdle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The decor view has been laid out by now, so its width and height give the full
                // screen in pixels.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // PNG is lossless, so the quality of 100 has no effect.
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screen drawn to target/screen.png. Texts shown:")
            // The unmerged tree also lists texts that merged parents would hide; a node holding
            // several texts prints each on its own line.
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println("  ${it.text}") }
        }
    }
}
