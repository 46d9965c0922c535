/*
 * Shared Robolectric helpers for the app's tests: a launcher, a WebView shadow that stands in for
 * the page, shortcuts to the bridge WebView, and a main-looper clock. Tests start the activity
 * with launch, then use idle to move time forward and pageLoads to replay the WebViewClient
 * callbacks that a real load would make.
 */
package world.sakeenah.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.TimeUnit

/**
 * Plays the device's WebView, which Robolectric lacks: records every script the app
 * evaluates, answers its callback as the page would ([answers], else "null"), and
 * reports a finished page (progress 100) so Capacitor passes page loads on.
 */
@Implements(WebView::class)
class PageShadow : ShadowWebView() {
    val scripts = mutableListOf<String>()
    val answers = mutableMapOf<String, String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // The answer is posted rather than given at once, so, as with a real page, it arrives only
        // after the caller's code returns and idle runs the queue.
        Handler(Looper.getMainLooper()).post { callback?.onReceiveValue(answers[script] ?: "null") }
    }

    @Implementation
    fun getProgress(): Int = 100
}

/** Launches MainActivity as Android does, on a WebView new enough for Capacitor. */
fun launch(intent: Intent? = null): ActivityController<MainActivity> {
    // Reporting this WebView package and version lets Capacitor accept the WebView instead of
    // treating it as too old.
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
        packageName = "com.google.android.webview"
        versionName = "120.0.0.0"
    })
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
}

val MainActivity.webView: WebView get() = bridge.webView
val MainActivity.page: PageShadow get() = Shadow.extract(webView)

/** Runs what is due on the main thread, after [ms] more milliseconds. */
fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

/** The WebView finishes loading [url], as the real one reports it. */
fun MainActivity.pageLoads(url: String) {
    webView.loadUrl(url)
    // loadUrl on the shadow only records the URL, so the start and finish callbacks are called
    // here by hand.
    page.webViewClient.onPageStarted(webView, url, null)
    page.webViewClient.onPageFinished(webView, url)
    idle()
}
