/*
 * Hosts the Capacitor bridge WebView and adds native behaviour around it. onCreate moves the
 * WebView into a SwipeRefreshLayout, adds an offline overlay to the same CoordinatorLayout, and
 * wires page listeners, downloads, back handling, deep links and push registration. The page
 * listener keeps shared state in step: it records currentUrl, resets the page's refresh allowance,
 * stops the spinner, hides the overlay and starts the splash hide. A back press asks the page
 * first through JavaScript. It then falls back to WebView history, a section root route, or an
 * exit dialog followed by a timed farewell overlay.
 */
package world.sakeenah.app

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.getcapacitor.BridgeActivity
import com.getcapacitor.WebViewListener

/**
 * Main activity of the Android app.
 *
 * On top of the Capacitor WebView, this activity manages:
 *
 * 1. Swipe-to-Refresh → page reload (the page can disable it)
 * 2. Offline Overlay  → branded error page when no internet connection
 * 3. Download Listener → saves files (PDF, etc.) to Android Downloads via DownloadManager
 * 4. Back handling → page back, in-app fallback routes and an exit confirmation
 *
 * ARCHITECTURE:
 * The WebView lives inside a SwipeRefreshLayout, which lives inside the Activity's
 * content view (a CoordinatorLayout). The CoordinatorLayout holds:
 *   - The SwipeRefreshLayout (with the WebView inside)
 *   - The offline overlay (shown/hidden by network state)
 *
 * All Capacitor functionality (plugins, bridge, JavaScript interface) is preserved
 * because we access the WebView through Capacitor's bridge — we just wrap it differently.
 */
class MainActivity : BridgeActivity() {

    /**
     * This flag makes the JavaScript splash hide run at most once, although the 8 s timer, page
     * loads and page errors can all ask for it. The start time below is captured when the instance
     * is constructed, so the minimum duration counts from before onCreate.
     */
    private var splashHidden = false
    // Tracks when the app started, so we can enforce a minimum splash duration
    private val splashStartTimeMs = System.currentTimeMillis()

    // App-shell routes that count as "root" — back here shows the exit dialog.
    private val rootPaths = setOf(
        "/", "", "/home", "/sw", "/sw/", "/ar", "/ar/",
        "/user", "/user/", "/admin", "/admin/"
    )

    // The CoordinatorLayout that holds everything (set during onCreate)
    private lateinit var coordinatorRoot: CoordinatorLayout

    // The offline overlay that appears when no internet is detected
    private lateinit var offlineOverlay: View

    // Swipe-to-refresh container
    private lateinit var swipeRefresh: SwipeRefreshLayout

    // Track whether the current page should be refreshable
    // (the page can turn this off through setRefreshAllowedByPage)
    private var refreshAllowedByPage = true

    // Track if WebView is at top for refresh gesture
    private var webViewAtTop = true

    companion object {
        // Request code for the runtime POST_NOTIFICATIONS permission
        private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1001

        // Minimum time (in milliseconds) the splash must be visible,
        // regardless of page load speed
        private const val MINIMUM_SPLASH_DURATION_MS = 2000L

        /**
         * The farewell overlay stays on screen for this many milliseconds before finish() is
         * called.
         */
        private const val FAREWELL_DISPLAY_MS = 1500L
        // Last URL reported by the WebView listeners; safe to read from any thread.
        @Volatile
        @JvmStatic
        var currentUrl: String = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Register the app's custom Capacitor plugin BEFORE super.onCreate
        // creates the Bridge, which reads its plugin list then.
        registerPlugin(SakeenahNativePlugin::class.java)

        super.onCreate(savedInstanceState)

        // The Capacitor BridgeActivity sets content to the WebView directly.
        // We restructure: put the WebView inside a SwipeRefreshLayout inside a CoordinatorLayout.
        coordinatorRoot = bridge.webView.parent as CoordinatorLayout

        // These calls rely on coordinatorRoot being assigned first. The cast above requires the
        // bridge WebView's parent to be a CoordinatorLayout, or it throws ClassCastException.
        setupSwipeRefresh()
        // The overlay is added after the SwipeRefreshLayout, so it sits later in the child order
        // and draws above the WebView when visible.
        setupOfflineOverlay()
        setupWebViewListeners()
        setupDownloadListener()
        setupBackHandling()
        setupStatusBarColor()

        // Check for a notification-launch deep link on first open.
        handleIncomingIntent(intent)

        // Register the current push token on launch.
        PushTokenManager.registerCurrentToken(applicationContext, bridge.webView)

        // Android 13+ needs the POST_NOTIFICATIONS runtime permission to show pushes.
        requestNotificationPermissionIfNeeded()

        // Safety timer so the splash can never stay up forever.
        Handler(Looper.getMainLooper()).postDelayed({
            // This runs 8000 ms after onCreate, in case no page-loaded or error callback ever
            // arrives. If the splash is already hidden, the flag makes it a no-op.
            hideSplashScreenIfNeeded()
        }, 8000)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A notification tap on an already running instance arrives here.
        handleIncomingIntent(intent)
    }

    /**
     * Loads the deep link carried by an Intent, if any: an http(s) VIEW URI on
     * the app host, or the `link` extra (a full URL or an app-relative path).
     */
    private fun handleIncomingIntent(intent: Intent?) {
        // A null intent, such as a missing launch intent, leaves the WebView untouched.
        intent ?: return

        // A full-URL deep link (data) takes precedence over the `link` extra.
        val dataUri: Uri? = if (intent.action == Intent.ACTION_VIEW) intent.data else null
        // getStringExtra returns null when the extra is absent, and that case falls through to the
        // else branch.
        val linkExtra = intent.getStringExtra("link")

        val targetUrl: String? = when {
            dataUri != null && isAppUrl(dataUri) -> dataUri.toString()
            !linkExtra.isNullOrBlank() -> {
                // startsWith("http") also covers "https". Anything else is appended to the origin,
                // so it must begin with "/". For example, "inbox" gives the host app.exampleinbox,
                // which isAppUrl rejects.
                val candidate = if (linkExtra.startsWith("http")) linkExtra
                else "https://app.example$linkExtra"
                if (isAppUrl(Uri.parse(candidate))) candidate else null
            }
            else -> null
        }

        // Without a deep link the WebView stays where it is.
        if (targetUrl != null) {
            // loadUrl replaces the current page. The onPageStarted and onPageLoaded listeners then
            // update currentUrl.
            bridge.webView.loadUrl(targetUrl)
        }
    }

    /** An http(s) URL on the app host. */
    private fun isAppUrl(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase()
        return (scheme == "https" || scheme == "http") && isAppHost(uri.host)
    }

    private fun isAppHost(host: String?): Boolean {
        if (host == null) return false
        val h = host.lowercase()
        return h == "app.example" || h.endsWith(".app.example")
    }

    /**
     * Wraps the WebView inside a SwipeRefreshLayout so users can pull down
     * to refresh the page content.
     */
    private fun setupSwipeRefresh() {
        // The WebView must leave the coordinator before it is added to the SwipeRefreshLayout,
        // because a View can have only one parent and addView would throw IllegalStateException.
        val webView = bridge.webView

        // Remove the WebView from the coordinator
        coordinatorRoot.removeView(webView)

        // Create SwipeRefreshLayout and put WebView inside it
        swipeRefresh = SwipeRefreshLayout(this).apply {
            setColorSchemeResources(R.color.brandAccent)
            setProgressBackgroundColorSchemeResource(R.color.brandPrimary)

            // Add WebView as its only child (takes up entire space)
            addView(webView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))

            // When online, the spinner keeps running until onPageLoaded or onReceivedError clears
            // it. When offline, no load will follow, so the spinner is cleared right here.
            setOnRefreshListener {
                if (NetworkStateHelper.isOnline(this@MainActivity)) {
                    webView.reload()
                } else {
                    this.isRefreshing = false
                    showOfflineOverlay()
                }
            }
        }

        // Add SwipeRefreshLayout to the coordinator (replacing raw WebView)
        coordinatorRoot.addView(swipeRefresh, CoordinatorLayout.LayoutParams(
            CoordinatorLayout.LayoutParams.MATCH_PARENT,
            CoordinatorLayout.LayoutParams.MATCH_PARENT
        ))

        // Only allow pull-to-refresh when the WebView is scrolled to top
        // This prevents interfering with normal scroll-up gestures
        webView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            webViewAtTop = scrollY == 0
            // Any vertical scroll re-evaluates the gesture. For example, scrollY of 1 disables
            // pull-to-refresh, and returning to 0 enables it again if the page allows it.
            updateRefreshEnabled()
        }
    }

    /**
     * Enables/disables swipe-to-refresh based on scroll position and page state.
     */
    private fun updateRefreshEnabled() {
        // Both conditions must hold. A page that turned refresh off stays non-refreshable even
        // when scrolled to the top.
        swipeRefresh.isEnabled = webViewAtTop && refreshAllowedByPage
    }

    /**
     * Sets whether the current page allows pull-to-refresh.
     */
    fun setRefreshAllowedByPage(allowed: Boolean) {
        // This is public, so code holding the activity can toggle it. The value lasts only until
        // the next onPageStarted resets it to true.
        refreshAllowedByPage = allowed
        updateRefreshEnabled()
    }

    /**
     * Sets up the offline overlay — a branded screen shown when there's no internet.
     * It's hidden by default and shown automatically when connectivity is lost.
     */
    private fun setupOfflineOverlay() {
        // Inflate the offline overlay layout
        offlineOverlay = layoutInflater.inflate(R.layout.offline_overlay, coordinatorRoot, false)
        // GONE keeps the overlay out of layout and touch handling until showOfflineOverlay makes
        // it visible.
        offlineOverlay.visibility = View.GONE
        coordinatorRoot.addView(offlineOverlay, CoordinatorLayout.LayoutParams(
            CoordinatorLayout.LayoutParams.MATCH_PARENT,
            CoordinatorLayout.LayoutParams.MATCH_PARENT
        ))

        // Retry button inside the overlay re-checks connectivity
        offlineOverlay.findViewById<View>(R.id.btnRetry).setOnClickListener {
            // While still offline, the tap does nothing and the overlay stays up.
            if (NetworkStateHelper.isOnline(this)) {
                hideOfflineOverlay()
                bridge.webView.reload()
            }
        }

        // Automatically show the overlay when the network is lost
        NetworkStateHelper.observe(this) { isOnline ->
            if (!isOnline) {
                // The observer only shows the overlay. Hiding happens through the retry button or
                // onPageLoaded.
                showOfflineOverlay()
            }
            // When connection returns, the retry button or the next page load hides it
        }
    }

    private fun showOfflineOverlay() {
        // bringToFront moves the overlay to the end of the child order, so it draws above any view
        // added after it.
        offlineOverlay.bringToFront()
        offlineOverlay.visibility = View.VISIBLE
    }

    private fun hideOfflineOverlay() {
        offlineOverlay.visibility = View.GONE
    }

    /**
     * Listen for page load events to track the URL and manage state.
     */
    private fun setupWebViewListeners() {
        bridge.addWebViewListener(object : WebViewListener() {
            override fun onPageStarted(webView: WebView) {
                // A null URL is stored as an empty string, so currentUrl is never null.
                currentUrl = webView.url ?: ""

                // Reset pull-to-refresh allowance on new page load
                // (the page may disable it again)
                refreshAllowedByPage = true
                // The allowance is reset before the new page can turn refresh off again, so a
                // setting from the previous page does not carry over.
                updateRefreshEnabled()
            }

            override fun onPageLoaded(webView: WebView) {
                // The URL is recorded again on load because redirects during loading can change it
                // after onPageStarted.
                currentUrl = webView.url ?: ""

                // Stop the refresh spinner when page finishes loading
                swipeRefresh.isRefreshing = false

                // Hide offline overlay if page loaded successfully
                // (meaning we have internet now)
                hideOfflineOverlay()

                // Hide splash screen once the page is ready
                onPageReadyToHideSplash()

                // Re-register the push token after every page load so it
                // follows session changes.
                PushTokenManager.reregisterAfterSessionChange(applicationContext, webView)
            }

            // Errors stop the spinner and release the splash. The overlay is shown only when the
            // device is offline; other load errors leave the page as the WebView shows it.
            override fun onReceivedError(webView: WebView) {
                // Stop refresh spinner
                swipeRefresh.isRefreshing = false

                // Hide the splash on errors too, so the app never stays
                // stuck behind it.
                onPageReadyToHideSplash()

                // Show offline overlay if the failure was a network error
                if (!NetworkStateHelper.isOnline(this@MainActivity)) {
                    showOfflineOverlay()
                }
            }
        })
    }

    /**
     * Called when a page finishes loading (or fails).
     *
     * Ensures the splash is visible for at least MINIMUM_SPLASH_DURATION_MS,
     * even when page loads are fast. If the minimum duration hasn't elapsed yet,
     * we wait the remaining time before hiding.
     */
    private fun onPageReadyToHideSplash() {
        val elapsedMs = System.currentTimeMillis() - splashStartTimeMs
        // Example: the first load finishes 500 ms after construction, so remainingMs is 1500 and
        // the hide is posted for later. A load at 2600 ms gives -600, and the splash hides at
        // once. Repeated early calls each post a runnable, but splashHidden makes the extra ones
        // no-ops.
        val remainingMs = MINIMUM_SPLASH_DURATION_MS - elapsedMs

        if (remainingMs <= 0) {
            // Minimum duration already passed — hide immediately
            hideSplashScreenIfNeeded()
        } else {
            // Wait the remaining time
            Handler(Looper.getMainLooper()).postDelayed({
                hideSplashScreenIfNeeded()
            }, remainingMs)
        }
    }

    private fun hideSplashScreenIfNeeded() {
        if (splashHidden) return
        // The flag is set before the asynchronous eval and whatever the script finds. If the
        // SplashScreen plugin is absent, the expression short-circuits and later calls do not
        // retry.
        splashHidden = true
        // Capacitor SplashScreen plugin handles the fade-out
        // We call it via JS bridge which works regardless of WebView nesting
        bridge.eval("window.Capacitor && window.Capacitor.Plugins.SplashScreen && window.Capacitor.Plugins.SplashScreen.hide();", null)
    }

    /**
     * Intercepts file downloads (e.g., PDF reports) and saves them
     * to the Android Downloads folder via DownloadManager.
     */
    private fun setupDownloadListener() {
        // The fifth listener argument, the content length, is ignored.
        bridge.webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            DownloadFileHandler.handle(this, url, userAgent, contentDisposition, mimeType)
        }
    }

    /**
     * This runs once during onCreate. If the StatusBar plugin is not available when the script
     * runs, the guard skips both calls and nothing changes.
     */
    private fun setupStatusBarColor() {
        // Use JS to set the native status bar color through the StatusBar plugin
        bridge.eval("""
            (function() {
                if (window.Capacitor && window.Capacitor.Plugins.StatusBar) {
                    window.Capacitor.Plugins.StatusBar.setBackgroundColor({ color: '#163B6D' });
                    window.Capacitor.Plugins.StatusBar.setStyle({ style: 'DARK' });
                }
            })();
        """.trimIndent(), null)
    }

    /**
     * Central back handler, registered once in onCreate() on the
     * OnBackPressedDispatcher, so the system back button and back gesture
     * both arrive here.
     *
     * Order of resolution:
     *   1. The page's own back handler (SK.appBack), if it handles the back.
     *   2. Native backstack: canGoBack() → page-history pop.
     *   3. Fallback route, or exit-confirm at a root.
     */
    private fun setupBackHandling() {
        // The callback is enabled from the start and bound to this activity's lifecycle, so the
        // dispatcher drops it when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The page's answer arrives later through the evaluateJavascript callback on the
                // UI thread. The result is JSON-encoded, e.g. "\"1\"", which is why contains("1")
                // is tested. Any other value, including null, goes to native handling.
                val webView = bridge.webView
                // Ask the page first; it answers '1' when it handled the back.
                webView.evaluateJavascript(
                    "(window.SK&&SK.appBack&&SK.appBack())?'1':'0'"
                ) { result ->
                    if (result?.contains("1") == true) return@evaluateJavascript
                    handleBackInNative(webView)
                }
            }
        })
    }

    /**
     * Native back: prefer the WebView page-history backstack; without history,
     * show the exit dialog at a root path or load the matching section root.
     */
    private fun handleBackInNative(webView: WebView) {
        // WebView history always wins, so the root and fallback rules below apply only when there
        // is nothing to go back to.
        if (webView.canGoBack()) {
            webView.goBack()
            return
        }
        // A null URL or path becomes "", which is in rootPaths, so a page with no path counts as a
        // root.
        val path = Uri.parse(webView.url ?: "").path ?: ""
        // The root check comes first, so an exact "/admin" or "/sw/" shows the dialog instead of
        // reloading itself. Traces: "/admin/users" goes to /admin, "/sw/lesson/3" goes to /sw, and
        // "/adminx" also goes to /admin because that prefix has no slash. "/swx" falls to "/".
        when {
            path in rootPaths -> showExitConfirmDialog()
            path.startsWith("/admin") -> navigateTo("/admin")
            path.startsWith("/user") -> navigateTo("/user")
            path.startsWith("/sw/") -> navigateTo("/sw")
            path.startsWith("/ar/") -> navigateTo("/ar")
            else -> navigateTo("/")
        }
    }

    /**
     * Navigate the WebView to a path on the app's site. Uses loadUrl, so the
     * WebView itself and its SwipeRefreshLayout wiring are untouched.
     */
    private fun navigateTo(path: String) {
        // The path is appended directly to the origin, so callers pass values beginning with "/".
        bridge.webView.loadUrl("https://app.example${path}")
    }

    /**
     * Exit-confirmation dialog — displayed when a back-press at a root path
     * has no history left. Rendered using a custom view (dialog_exit_confirm.xml).
     */
    private fun showExitConfirmDialog() {
        // Inflating with a null parent lets the AlertDialog supply the container, so the XML
        // root's layout params are not used.
        val dialogView: View = layoutInflater.inflate(R.layout.dialog_exit_confirm, null)
        // A cancelable dialog can also be dismissed with back or an outside tap, which behaves
        // like Stay.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()
        // Transparent window background so the rounded card's corners show through.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialogView.findViewById<View>(R.id.btnStay).setOnClickListener {
            dialog.dismiss()
        }
        dialogView.findViewById<View>(R.id.btnExit).setOnClickListener {
            // The dialog is dismissed first so it does not cover the farewell overlay.
            dialog.dismiss()
            showExitFarewellThenClose()
        }
        dialog.show()
    }

    // Before the activity finishes, a farewell overlay is shown for
    // FAREWELL_DISPLAY_MS. Activity.finish() removes the overlay along
    // with the rest of the activity view hierarchy.
    private fun showExitFarewellThenClose() {
        // Inflating against the coordinator with attach=false gives CoordinatorLayout-compatible
        // params. The view is then added explicitly at full size.
        val overlay = layoutInflater.inflate(
            R.layout.overlay_exit_farewell, coordinatorRoot, false
        )
        coordinatorRoot.addView(overlay, CoordinatorLayout.LayoutParams(
            CoordinatorLayout.LayoutParams.MATCH_PARENT,
            CoordinatorLayout.LayoutParams.MATCH_PARENT
        ))
        // The farewell overlay is brought to the front so it covers both the WebView container and
        // the offline overlay.
        overlay.bringToFront()
        Handler(Looper.getMainLooper()).postDelayed({
            // finish() runs once the delay elapses. Nothing cancels this runnable once it is
            // posted.
            finish()
        }, FAREWELL_DISPLAY_MS)
    }

    /**
     * Requests POST_NOTIFICATIONS on Android 13+ so pushes can be shown.
     * Below API 33 the permission is implicit and nothing is requested.
     */
    private fun requestNotificationPermissionIfNeeded() {
        // TIRAMISU is API 33, the first level where notifications need a runtime grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            // The system shows the permission prompt. If the user has permanently denied the
            // permission, the call returns without showing a dialog.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                NOTIFICATION_PERMISSION_REQUEST_CODE
            )
        }
    }
}
