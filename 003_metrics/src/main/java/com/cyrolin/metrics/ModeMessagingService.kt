/*
 * Firebase messaging service that forwards each received message to Mode.pushReceived and each new
 * token to Mode.registerPushToken tagged "fcm", after the base handlers run. It is open for
 * subclassing.
 */
package com.cyrolin.metrics

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class ModeMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Mode.pushReceived(message)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Mode.registerPushToken(token, "fcm")
    }
}
