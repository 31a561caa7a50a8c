/*
 * Reads and writes the JSON of the store files, request bodies and server replies through the
 * platform's org.json. parse gives plain values (Map in key order, List, String, Long for
 * integers, Double, Boolean, null) and null for text that is not JSON; write and bytes encode
 * maps, lists and scalars.
 */
package com.cyrolin.metrics

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

internal object Json {
    /**
     * Bad input gives null instead of throwing, so a damaged file reads as missing.
     */
    fun parse(text: String): Any? = try {
        plain(JSONTokener(text).nextValue())
    } catch (_: Exception) {
        null
    }

    private fun plain(v: Any?): Any? = when {
        v == null || v === JSONObject.NULL -> null
        v is JSONObject -> LinkedHashMap<String, Any?>().also { m ->
            for (k in v.keys()) m[k] = plain(v.opt(k))
        }
        v is JSONArray -> (0 until v.length()).map { plain(v.opt(it)) }
        // org.json gives Int for integers that fit; callers read Long.
        v is Int -> v.toLong()
        else -> v
    }

    fun write(value: Any?): String = when (val w = JSONObject.wrap(value)) {
        // Wire.jsonValue has already dropped NaN and the infinities, which org.json cannot write.
        is JSONObject, is JSONArray -> w.toString()
        is String -> JSONObject.quote(w)
        is Number -> try { JSONObject.numberToString(w) } catch (_: Exception) { "null" }
        null -> "null"
        else -> w.toString()
    }

    fun bytes(value: Any?): ByteArray = write(value).toByteArray(Charsets.UTF_8)
}
