// Registers the stand-ins for Android's own services with the host (Robolectric) before the app
// starts: touch mode, the device keystore, the MediaStore provider that downloads are written to and
// the WebView provider's glue for page scripts;
// startServices() starts what the app asked Android to start. A JUnit rule for the tests; the start
// calls install() itself.
package io.github.quatetix.browser.host

import android.app.Service
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import io.github.quatetix.browser.BrowserDownloads
import java.security.Security
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.FakeMediaProvider
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

class Host : ExternalResource() {
    override fun before() = install()

    companion object {
        private val services = mutableMapOf<String, Service>()
        private var starts = 0

        fun install() {
            services.clear()
            // Each test is a new process on a device: drop the singletons that hold an earlier app.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            BrowserDownloads::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            BrowserDownloads.pending.clear()
            // A user's screen is in touch mode once touched; compose's test input never gets it there.
            InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
            Security.removeProvider("AndroidKeyStore")
            Security.insertProviderAt(AndroidKeyStoreProvider(), 1)
            Robolectric.setupContentProvider(FakeMediaProvider::class.java, "media")
            // WebView's provider loads its support-library glue from here (stubs/host/org/chromium).
            val factory = Class.forName("android.webkit.WebViewFactoryProvider")
            val plain = ReflectionHelpers.createDeepProxy(factory)
            ReflectionHelpers.setStaticField(ShadowWebView::class.java, "webViewFactoryProvider", Proxy.newProxyInstance(factory.classLoader, arrayOf(factory)) { _, method, args ->
                if (method.name == "getWebViewClassLoader") Host::class.java.classLoader else method.invoke(plain, *(args ?: emptyArray()))
            })
        }

        /** Runs each service start the app asked for, in the one running instance as Android does. */
        fun startServices() {
            val app = RuntimeEnvironment.getApplication()
            while (true) {
                // Services start only when this loop runs, draining Robolectric's queue of started
                // intents; Android starts them by itself.
                val intent = shadowOf(app).nextStartedService ?: return
                val name = intent.component!!.className
                val service = services[name]?.takeUnless { shadowOf(it).isStoppedBySelf }
                    ?: Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create().get().also { services[name] = it }
                // One counter numbers starts across all services, where Android counts each
                // service's starts on its own, and flags are always 0.
                service.onStartCommand(intent, 0, ++starts)
            }
        }
    }
}
