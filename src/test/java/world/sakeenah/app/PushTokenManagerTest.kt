/*
 * Checks that the push-token script reaches the page once at launch and again after each page
 * load. The stub token is random, so the expected script is built from the value PushTokenManager
 * saved in its preferences.
 */
package world.sakeenah.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class PushTokenManagerTest {

    @Test
    fun thePageGetsTheTokenOnLaunchAndAfterEveryPageLoad() {
        val activity = launch().get()
        val hook = "window.SK&&SK.registerPushToken&&SK.registerPushToken("
        val handed = { activity.page.scripts.filter { it.startsWith(hook) } }
        val token = activity.getSharedPreferences("push_token", 0).getString("token", null)!!
        val script = hook + JSONObject.quote(token) + ")"
        assertEquals(listOf(script), handed())

        activity.pageLoads("https://app.example/user")
        assertEquals(listOf(script, script), handed())
    }
}
