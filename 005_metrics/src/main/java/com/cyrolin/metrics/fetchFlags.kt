/*
 * Posts the flag request body built by reloadFlags. A 2xx JSON reply is kept only if identity d is
 * still current; its flags and payloads are stored and cached, and then every registered callback
 * is called outside the lock.
 */
package com.cyrolin.metrics

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun ModeClient.fetchFlags(body: String, d: String) {
    val json =
        safe(
            { transport.send(HttpRequest("POST", host + Wire.PATH_FLAGS, headers(), body.encodeToByteArray())) }
        )
            .let { r -> if (r != null && r.status in 200..299) parseObject(r.body) else null }

    if (json != null) {
        val dispatch =
            lock.withLock {
                // Drop the response if the identity changed while the request was in flight.
                if (d == (user ?: anon)) {
                    flagsFor = d
                    flagValues = obj(json, "flags") ?: JsonObject(emptyMap())
                    flagPayloads = obj(json, "payloads") ?: JsonObject(emptyMap())
                    store.set(
                        Wire.STORAGE_FLAGS + key,
                        JsonObject(
                                mapOf("d" to JsonPrimitive(d), "f" to flagValues, "p" to flagPayloads),
                            )
                            .toString(),
                    )
                    // Clearing this set lets each flag report $feature_flag_called again for its
                    // new value.
                    called.clear()
                    flagCallbacks.toList()
                } else {
                    null
                }
            }

        // The callbacks run after the lock is released, and safe swallows a throwing callback so
        // the remaining callbacks still run.
        if (dispatch != null) {
            val flagsOut = flagMap()
            dispatch.forEach { cb -> safe { cb(flagsOut) } }
        }
    }
}
