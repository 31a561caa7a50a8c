/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging):
 * a push message read from the extras of the Intent it arrives in. Keys starting with "google."
 * or "gcm." and the keys "from", "message_type" and "collapse_key" belong to the transport; the
 * rest are the message's data. "gcm.n." / "gcm.notification." keys make up its notification.
 */
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {

    val data: Map<String, String>
        get() = bundle.keySet()
            .filter { k -> !k.startsWith("google.") && !k.startsWith("gcm.") && k !in TRANSPORT }
            .mapNotNull { k -> bundle.getString(k)?.let { k to it } }
            .toMap(LinkedHashMap())

    val messageId: String? get() = bundle.getString("google.message_id") ?: bundle.getString("message_id")

    val notification: Notification?
        get() = if (bundle.keySet().any { it.startsWith("gcm.n.") || it.startsWith("gcm.notification.") })
            Notification(bundle) else null

    class Notification internal constructor(private val bundle: Bundle) {
        private fun get(key: String) = bundle.getString("gcm.n.$key") ?: bundle.getString("gcm.notification.$key")

        val channelId: String? get() = get("android_channel_id")
    }

    private companion object {
        val TRANSPORT = setOf("from", "message_type", "collapse_key")
    }
}
