/*
 * Tests the SakeenahNative plugin through Capacitor's own message path. A JSON message is posted
 * to the androidBridge interface, and the answer is read from the scripts the bridge evaluates
 * back into the page.
 */
package world.sakeenah.app

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.getcapacitor.MessageHandler
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class SakeenahNativePluginTest {

    private val activity = launch().get()
    private val swipeRefresh = activity.webView.parent as SwipeRefreshLayout

    /** The page calls SakeenahNative.setRefreshEnabled(options); returns the bridge's answer. */
    private fun setRefreshEnabled(id: String, options: String): String {
        val bridge = shadowOf(activity.webView).getJavascriptInterface("androidBridge") as MessageHandler
        bridge.postMessage("""{"callbackId":"$id","pluginId":"SakeenahNative","methodName":"setRefreshEnabled","options":$options}""")
        // The answer may arrive on another thread, so the test polls for it. Each round runs
        // main-thread posts and looks for a script that carries this callbackId, giving up after
        // ten seconds.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            idle()
            activity.page.scripts.lastOrNull { "\"callbackId\":\"$id\"" in it }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no answer to $id")
    }

    @Test
    fun thePageTurnsPullToRefreshOffUntilTheNextPage() {
        assertTrue("\"success\":true" in setRefreshEnabled("c1", """{"enabled":false}"""))
        assertFalse(swipeRefresh.isEnabled)
        // Turning refresh off lasts only until the next page load. An options object with no
        // "enabled" key is rejected.
        activity.pageLoads("https://app.example/user")
        assertTrue(swipeRefresh.isEnabled)

        assertTrue("\"success\":false" in setRefreshEnabled("c2", "{}"))
    }
}
