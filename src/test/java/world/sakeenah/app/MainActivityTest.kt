/*
 * Robolectric tests that start MainActivity through launch and check its startup, splash timing,
 * downloads, back navigation and deep links against the PageShadow WebView. Each test moves time
 * forward with idle, so delayed posts such as the splash hide or the farewell finish run only when
 * the clock is advanced.
 */
package world.sakeenah.app

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Pair
import android.view.View
import android.webkit.CookieManager
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
// MainActivity is instrumented so that its clock (the splash's) is Robolectric's.
@Config(shadows = [PageShadow::class], instrumentedPackages = ["world.sakeenah.app.MainActivity"])
class MainActivityTest {

    /**
     * Must match the activity's script exactly, because the tests count matches with == and not by
     * substring.
     */
    private val splashScript =
        "window.Capacitor && window.Capacitor.Plugins.SplashScreen && window.Capacitor.Plugins.SplashScreen.hide();"
    /**
     * The page's back hook answers the string '1' when it handled back, so the callback receives
     * the JSON-encoded value "1".
     */
    private val backScript = "(window.SK&&SK.appBack&&SK.appBack())?'1':'0'"

    @Test
    fun launchWrapsTheBridgeWebViewAndLoadsTheSite() {
        val activity = launch().get()
        // The bridge WebView is expected to sit inside a SwipeRefreshLayout, which in turn sits
        // inside a CoordinatorLayout.
        val refresh = activity.webView.parent as SwipeRefreshLayout
        assertTrue(refresh.parent is CoordinatorLayout)
        assertEquals("https://app.example", shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(activity.page.scripts.any { "StatusBar.setBackgroundColor({ color: '#163B6D' })" in it })
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun splashIsHiddenOnceAndNotBeforeTwoSeconds() {
        val activity = launch().get()
        // The first page load starts the two-second minimum. Nothing hides the splash before that
        // time, and a later page load must not hide it a second time.
        activity.pageLoads("https://app.example/")
        assertFalse(splashScript in activity.page.scripts)
        idle(2000)
        assertEquals(1, activity.page.scripts.count { it == splashScript })
        activity.pageLoads("https://app.example/user")
        idle(8000)
        assertEquals(1, activity.page.scripts.count { it == splashScript })
    }

    @Test
    fun splashIsHiddenAfterEightSecondsWithoutAPage() {
        val activity = launch().get()
        // With no page load at all, the fallback fires at 8000 ms. At 7900 ms the splash is still
        // up, and 100 ms more crosses the limit.
        idle(7900)
        assertFalse(splashScript in activity.page.scripts)
        idle(100)
        assertTrue(splashScript in activity.page.scripts)
    }

    @Test
    fun downloadsGoToDownloadManagerAndOtherUrlsAreIgnored() {
        val activity = launch().get()
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val listener = shadowOf(activity.webView).downloadListener
        // The site's cookie must be copied onto the download request, so it is set before the
        // download starts.
        CookieManager.getInstance().setCookie("https://app.example", "sid=42")
        // The filename comes from the Content-Disposition header. The request must carry
        // application/pdf even though the mime argument passed here is empty.
        listener.onDownloadStart("https://app.example/r/7", "UA", "attachment; filename=\"report-7.pdf\"", "", 0)
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("report-7.pdf", request.title)
        assertEquals("application/pdf", request.mimeType)
        assertTrue(request.requestHeaders.containsAll(listOf(Pair("Cookie", "sid=42"), Pair("User-Agent", "UA"))))
        assertEquals("Downloading report-7.pdf…", ShadowToast.getTextOfLatestToast())
        // Blob URLs and unknown schemes must never reach DownloadManager. The count stays at 1,
        // and the failure toast is shown instead.
        listener.onDownloadStart("blob:https://app.example/1", "UA", "", "application/pdf", 0)
        listener.onDownloadStart("httpx://app.example/r/8", "UA", "", "application/pdf", 0)
        assertEquals(1, downloads.requestCount)
        assertEquals("Couldn't start the download. Please try again.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backAsksThePageThenHistoryThenSectionRootThenExitDialog() {
        val activity = launch().get()
        val web = shadowOf(activity.webView)
        fun back() { activity.onBackPressedDispatcher.onBackPressed(); idle() }

        // Step one: the page handles back itself, so WebView history is left alone even though it
        // could go back.
        activity.page.answers[backScript] = "\"1\""
        web.setCanGoBack(true)
        back()
        assertEquals(0, web.goBackInvocations)

        // Step two: with no answer set, the callback gets "null", so the WebView goes back in its
        // history.
        activity.page.answers.clear()
        back()
        assertEquals(1, web.goBackInvocations)

        // Step three: there is no history and the path is nested, so back loads the section root,
        // /user for /user/x.
        web.setCanGoBack(false)
        activity.webView.loadUrl("https://app.example/user/x")
        back()
        assertEquals("https://app.example/user", web.lastLoadedUrl)

        // Step four: at the root, back opens the exit dialog, and Stay closes it.
        back()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<View>(R.id.btnStay).performClick()
        assertFalse(dialog.isShowing)

        // Exit shows the farewell screen and finishes the activity at 1500 ms. At 1400 ms it has
        // not finished yet, and 100 ms more is enough.
        back()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.btnExit).performClick()
        assertNotNull(activity.findViewById(R.id.farewellEnglish))
        idle(1400)
        assertFalse(activity.isFinishing)
        idle(100)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deepLinksLoadOnlyTheAppsOwnUrls() {
        val link = Uri.parse("https://app.example/sw/lesson/3")
        // A VIEW intent for the app's own https host is loaded at launch. Later intents arrive
        // through newIntent.
        val controller = launch(Intent(Intent.ACTION_VIEW, link))
        val web = shadowOf(controller.get().webView)
        assertEquals(link.toString(), web.lastLoadedUrl)

        // A relative path in the "link" extra is resolved against the site's base URL.
        controller.newIntent(Intent().putExtra("link", "/ar/x"))
        assertEquals("https://app.example/ar/x", web.lastLoadedUrl)

        // Other hosts and non-https schemes are ignored, whether they come as VIEW data or as a
        // "link" extra, so the last loaded URL stays /ar/x.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/x")))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("ftp://app.example/x")))
        controller.newIntent(Intent().putExtra("link", "https://other.example/x"))
        controller.newIntent(Intent().putExtra("link", "httpx://app.example/x"))
        assertEquals("https://app.example/ar/x", web.lastLoadedUrl)
    }
}
