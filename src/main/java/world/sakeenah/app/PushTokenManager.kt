/*
 * Gets the push token from Firebase Messaging, saves it in private shared preferences and passes
 * it to the page in the WebView. It does this by running a script that calls SK.registerPushToken,
 * but only if the page defines that hook. reregisterAfterSessionChange reuses the saved token, and
 * fetches a new one only if none was saved before.
 */
package world.sakeenah.app

import android.content.Context
import android.webkit.WebView
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

/**
 * Hands the device's push token (Firebase Cloud Messaging) to the page, which
 * registers it with the app's site through its SK.registerPushToken hook.
 */
object PushTokenManager {

    private const val PREFS_NAME = "push_token"
    private const val KEY_TOKEN = "token"

    fun registerCurrentToken(context: Context, webView: WebView) {
        // A failed task or a null result is dropped without notice, so nothing is saved or passed
        // to the page.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) return@addOnCompleteListener
            val token = task.result ?: return@addOnCompleteListener
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_TOKEN, token).apply()
            handToPage(webView, token)
        }
    }

    /** Hands the kept token to a freshly loaded page, whose session may have changed. */
    fun reregisterAfterSessionChange(context: Context, webView: WebView) {
        val token = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_TOKEN, null)
        if (token == null) registerCurrentToken(context, webView) else handToPage(webView, token)
    }

    private fun handToPage(webView: WebView, token: String) {
        // JSONObject.quote turns the token into a quoted, escaped JavaScript string literal, so
        // none of its characters can break out of the call.
        webView.post {
            webView.evaluateJavascript(
                "window.SK&&SK.registerPushToken&&SK.registerPushToken(${JSONObject.quote(token)})", null
            )
        }
    }
}
