/*
 * Fetches the remote config with a GET. A 2xx JSON body is cached with its fetch time and then
 * applied; any other reply leaves the current config in place.
 */
package com.cyrolin.metrics

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun ModeClient.fetchConfig() {
    val c =
        safe(
            { transport.send(HttpRequest("GET", host + Wire.configPath(key), headers(), null)) }
        )
            .let { r -> if (r != null && r.status in 200..299) parseObject(r.body) else null }

    // This flag is cleared whatever the outcome, so a later remote() call can start another fetch.
    lock.withLock { configLoading = false }
    if (c != null) {
        lock.withLock {
            store.set(
                Wire.STORAGE_CONFIG + key,
                JsonObject(
                        mapOf("t" to JsonPrimitive(clock()), "c" to c),
                    )
                    .toString(),
            )
            apply(c)
        }
    }
}
