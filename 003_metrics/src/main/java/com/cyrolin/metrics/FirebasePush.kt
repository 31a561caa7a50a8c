/*
 * Builds the push payload from a Firebase message: its data in order, then the message and channel
 * ids when present, and `silent` true when it has no notification.
 */
package com.cyrolin.metrics

import com.google.firebase.messaging.RemoteMessage

/**
 * Maps a Firebase `RemoteMessage` to the push payload: the message data plus
 * `google.message_id`, the notification's Android channel id, and a `silent` flag.
 *
 * [payload] takes `Any`; anything other than a `RemoteMessage` yields null.
 */
internal object FirebasePush {
  fun payload(message: Any): Map<String, Any>? {
    val m = message as? RemoteMessage ?: return null
    // A data key named `silent` is overwritten by the flag.
    val out = LinkedHashMap<String, Any>(m.data)
    m.messageId?.let { out["google.message_id"] = it }
    m.notification?.channelId?.let { out["channel_id"] = it }
    out["silent"] = m.notification == null
    return out
  }
}
