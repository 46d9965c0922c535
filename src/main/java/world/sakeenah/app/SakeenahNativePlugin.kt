/*
 * Gives the page a Capacitor plugin method that reads a boolean "enabled" option and passes it to
 * MainActivity on the UI thread. The call resolves once that is done, and is rejected if the
 * option is missing.
 */
package world.sakeenah.app

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * The app's own Capacitor plugin: lets the page turn pull-to-refresh off and on
 * (`Capacitor.Plugins.SakeenahNative.setRefreshEnabled({ enabled })`).
 */
@CapacitorPlugin(name = "SakeenahNative")
class SakeenahNativePlugin : Plugin() {

    @PluginMethod
    fun setRefreshEnabled(call: PluginCall) {
        val enabled = call.getBoolean("enabled")
        if (enabled == null) {
            call.reject("Must provide enabled")
            return
        }
        activity.runOnUiThread {
            (activity as MainActivity).setRefreshAllowedByPage(enabled)
            call.resolve()
        }
    }
}
