/*
 * Buffers log lines as OpenTelemetry-style JSON log records and sends them in batches to the
 * client's logs URL. `add` filters each line, records its fingerprint for de-duplication, applies
 * a lifetime cap and appends the record under `lock`. It then starts a single delayed job that
 * calls `flush` after `flushMs`. `flush` takes and clears the buffer, wraps it with resource and
 * scope attributes, and puts the batch back at the front when the send result is retryable.
 */
package com.cyrolin.metrics

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class Logs(private val c: ModeClient) {
    private val lock = Lock()
    private val records = mutableListOf<JsonObject>()
    /**
     * Counts records accepted by this instance; it only increases here, so once it reaches
     * `maxLogs` every later line is dropped.
     */
    private var count = 0
    private var lastLine = ""
    private var lastAt = 0L
    private var timer: Job? = null

    fun add(level: String, message: String, attributes: Map<String, Any?>?, console: Boolean) {
        // Console-sourced lines also need console capture switched on; other lines skip that
        // check.
        if (!c.loaded || console && !c.consoleOn() || !c.canSend()) return
        val now = c.clock()
        val body = Clean.text(scrubText(message, 1000))
        val (distinct, session) = c.ids()
        // Level and scrubbed body together decide sameness, so the same text at another level is
        // kept.
        val fingerprint = "$level\n$body"
        lock.withLock {
            // Drop an identical line repeated within a second.
            if (fingerprint == lastLine && now - lastAt < 1_000) return
            lastLine = fingerprint
            lastAt = now
            // The cap is checked after the fingerprint update, so dropped lines still suppress
            // their own repeats.
            if (count >= c.o.maxLogs) return
            count++
            val attrs = mutableListOf(
                attr("mode.distinct_id", distinct),
                attr("mode.session_id", session),
                attr("log.level", level),
            )
            (attributes ?: emptyMap()).forEach { (k, v) ->
                if (!Clean.secretKey(k)) attrs += attr(k, v?.toString() ?: "")
            }
            records += buildJsonObject {
                // The clock is in milliseconds, so 1234 becomes "1234000000" nanoseconds, written
                // as a string.
                val ns = (now * 1_000_000).toString()
                put("timeUnixNano", ns)
                put("observedTimeUnixNano", ns)
                put("severityNumber", severity(level))
                put("severityText", level.uppercase())
                put("body", buildJsonObject { put("stringValue", body) })
                put("attributes", JsonArray(attrs))
            }
        }
        lock.withLock {
            // A timer that has not yet fired will pick up this record, so no second one is started.
            // A fired timer lets go of itself first, so a record added during its send starts the
            // timer for the next batch.
            if (timer?.isActive == true) return
            timer = c.scope.launch { delay(c.o.flushMs); lock.withLock { timer = null }; flush() }
        }
    }

    suspend fun flush() {
        if (!c.canSend()) return
        // Snapshot and clear under the lock, so the network send runs without holding it.
        val batch = lock.withLock { records.toList().also { records.clear() } }
        if (batch.isEmpty()) return
        val body = buildJsonObject {
            put("resourceLogs", JsonArray(listOf(buildJsonObject {
                put("resource", buildJsonObject { put("attributes", JsonArray(listOf(
                    attr("service.name", c.appNamespace),
                    attr("service.version", c.appVersion),
                    attr("telemetry.sdk.name", Wire.LIB),
                    attr("telemetry.sdk.version", Wire.LIB_VERSION),
                    attr("os.type", c.platform.platform),
                    attr("user_agent.original", c.platform.userAgent),
                ))) })
                put("scopeLogs", JsonArray(listOf(buildJsonObject {
                    put("scope", buildJsonObject {
                        put("name", JsonPrimitive("mode-kmp.console"))
                        put("version", JsonPrimitive(Wire.LIB_VERSION))
                    })
                    put("logRecords", JsonArray(batch))
                })))
            })))
        }.toString()
        // A failed send counts as status 0; retryable batches go back to the front.
        val retry = Queue.retryable(runCatching { c.send(c.logsUrl, body).status }
            .getOrDefault(0))
        // Index 0 keeps the failed batch ahead of records added during the send; `count` is not
        // given back.
        if (retry) lock.withLock { records.addAll(0, batch) }
    }

    private fun attr(k: String, v: String) = buildJsonObject {
        put("key", k); put("value", buildJsonObject { put("stringValue", v) })
    }

    /**
     * Unrecognised levels such as "info" map to 9.
     */
    private fun severity(l: String) = when (l.lowercase()) {
        "trace" -> 1; "debug" -> 5; "warn", "warning" -> 13; "error" -> 17; "fatal" -> 21
        else -> 9
    }
}
