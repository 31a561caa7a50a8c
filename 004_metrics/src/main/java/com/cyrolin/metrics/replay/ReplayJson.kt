/*
 * Writes replay events and chunks as JSON through the platform's org.json. Maps keep their key
 * order, so the same value always gives the same text: Recorder counts its length as the size and
 * compares it to skip repeated frames.
 */
package com.cyrolin.metrics.replay

import org.json.JSONArray
import org.json.JSONObject

object ReplayJson {
    fun write(value: Any?): String = when (val w = JSONObject.wrap(value)) {
        // toString gives null when a value cannot be written, such as NaN.
        is JSONObject, is JSONArray -> w.toString() ?: "null"
        is String -> JSONObject.quote(w)
        is Number -> try { JSONObject.numberToString(w) } catch (_: Exception) { "null" }
        null -> "null"
        else -> w.toString()
    }
}
