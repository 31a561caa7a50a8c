/*
 * For each field, the first present key in its alias chain wins, for example google.message_id
 * before gcm.message_id. Values are stringified, except silent, which is kept only as a real
 * Boolean. The insertion-ordered map then passes through Clean.properties.
 */
package com.cyrolin.metrics

internal object PushFields {
    // Picks message id, campaign, channel id and the silent flag out of a push
    // data payload as event properties.
    fun properties(data: Map<String, Any?>): MutableMap<String, Any?> {
        val p = LinkedHashMap<String, Any>()
        (data["google.message_id"] ?: data["gcm.message_id"] ?: data["message_id"] ?: data["mode_message_id"])
            ?.let { p["message_id"] = it.toString() }
        (data["mode_campaign"] ?: data["utm_campaign"] ?: data["campaign"])
            ?.let { p["campaign"] = it.toString() }
        data["channel_id"]?.let { p["channel_id"] = it.toString() }
        (data["silent"] as? Boolean)?.let { p["silent"] = it }
        return Clean.properties(p).toMutableMap()
    }
}
