/*
 * Robolectric tests for how MainActivity uses connectivity: pull-to-refresh, the offline overlay
 * and its retry button, page errors, and the refresh switch that depends on scroll position. Being
 * online is faked by swapping ConnectivityManager's active network info. Losing the network is
 * faked by calling onLost on every callback the shadow has registered.
 */
package world.sakeenah.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class NetworkStateHelperTest {

    private val activity = launch().get()
    private val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val connectivity = shadowOf(connectivityManager)
    /**
     * Saved when the test is constructed, while Robolectric still reports a default active
     * network, so online(true) can restore it later.
     */
    private val network = connectivityManager.activeNetworkInfo
    private val web = shadowOf(activity.webView)
    private val swipeRefresh = activity.webView.parent as SwipeRefreshLayout
    /**
     * isShown is true only when the button and all its ancestors are visible, so it follows the
     * overlay's visibility.
     */
    private val overlayShown get() = activity.findViewById<View>(R.id.btnRetry).isShown

    private fun online(on: Boolean) = connectivity.setActiveNetworkInfo(if (on) network else null)

    private fun networkLost() {
        // The network id can be any value. idle then runs the main-thread post that each callback
        // makes.
        connectivity.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        idle()
    }

    /** The user pulls the page down. */
    private fun pull() {
        swipeRefresh.isRefreshing = true
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection and called the way a real pull would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipeRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun pullToRefreshReloadsOnlineAndShowsTheOverlayOffline() {
        online(false)
        pull()
        // While offline, a pull must stop the spinner and show the overlay instead of reloading
        // the page.
        assertFalse(swipeRefresh.isRefreshing)
        assertTrue(overlayShown)
        assertEquals(0, web.reloadInvocations)

        online(true)
        pull()
        assertEquals(1, web.reloadInvocations)
    }

    @Test
    fun lostNetworkShowsTheOverlayUntilRetryOnlineOrAPageLoads() {
        online(false)
        networkLost()
        assertTrue(overlayShown)

        // Retry while still offline keeps the overlay up. Once the device is online, retry hides
        // the overlay and reloads exactly once.
        activity.findViewById<View>(R.id.btnRetry).performClick()
        assertTrue(overlayShown)
        online(true)
        activity.findViewById<View>(R.id.btnRetry).performClick()
        assertFalse(overlayShown)
        assertEquals(1, web.reloadInvocations)

        networkLost()
        assertTrue(overlayShown)
        // A finished page load also hides the overlay, without any retry.
        activity.pageLoads("https://app.example/")
        assertFalse(overlayShown)
    }

    @Test
    fun aPageThatFailsOfflineShowsTheOverlay() {
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://app.example/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A main-frame host-lookup failure while offline must bring up the overlay.
        online(false)
        web.webViewClient.onReceivedError(activity.webView, request, error)
        assertTrue(overlayShown)
    }

    @Test
    fun pullToRefreshIsOnOnlyAtTheTop() {
        // When the page is scrolled 400 px down, refresh is turned off. Back at the top, it is
        // turned on again.
        activity.webView.scrollTo(0, 400)
        assertFalse(swipeRefresh.isEnabled)
        activity.webView.scrollTo(0, 0)
        assertTrue(swipeRefresh.isEnabled)
    }
}
