/*
 * Reports whether a network is connected right now and sends later connectivity changes to a
 * callback on the main thread. isOnline checks ConnectivityManager once. observe registers a
 * NetworkCallback and posts each available or lost event through a main-looper Handler. It
 * unregisters that callback when the activity's lifecycle reaches ON_DESTROY.
 */
package world.sakeenah.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Network state for the offline overlay and pull-to-refresh.
 */
object NetworkStateHelper {

    fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo still answers on API 22, the app's minSdk.
        @Suppress("DEPRECATION")
        return cm.activeNetworkInfo?.isConnected == true
    }

    /**
     * Calls [onChange] on the main thread with true when a network becomes available
     * and false when it is lost, until the activity is destroyed.
     */
    fun observe(activity: ComponentActivity, onChange: (Boolean) -> Unit) {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // NetworkCallback methods are not called on the main thread, so each result is posted here
        // to make sure onChange runs there.
        val mainHandler = Handler(Looper.getMainLooper())
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                mainHandler.post { onChange(true) }
            }

            override fun onLost(network: Network) {
                mainHandler.post { onChange(false) }
            }
        }
        // A request built with no capabilities matches any network. With two networks up, losing
        // one still reports false while the other stays connected.
        cm.registerNetworkCallback(NetworkRequest.Builder().build(), callback)
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) cm.unregisterNetworkCallback(callback)
        })
    }
}
