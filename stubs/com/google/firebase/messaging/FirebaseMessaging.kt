// Stand-in for the Firebase Cloud Messaging client, whose servers can't be reached here:
// it makes a random device token once and hands it out as FCM's getToken() would.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val deviceToken = UUID.randomUUID().toString()

    /**
     * Always succeeds at once, whereas the real token fetch can fail.
     */
    val token: Task<String>
        get() = Tasks.forResult(deviceToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
