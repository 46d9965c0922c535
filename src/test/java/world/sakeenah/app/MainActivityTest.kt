package world.sakeenah.app

import android.Manifest
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class MainActivityTest {

    @Test
    fun launchWrapsTheBridgeWebViewAndLoadsTheSite() {
        val activity = launch().get()
        val refresh = activity.webView.parent as SwipeRefreshLayout
        assertTrue(refresh.parent is CoordinatorLayout)
        assertEquals("https://app.example", shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(activity.page.scripts.any { "StatusBar.setBackgroundColor({ color: '#163B6D' })" in it })
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}
