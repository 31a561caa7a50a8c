/*
 * Holds the client settings as plain mutable properties with defaults. The queue keeps a reference
 * to this object and reads flushMs, batchSize, maxQueue, backoffMs, backoffMaxMs and
 * overCapPauseMs each time it uses them, so a later change applies on the next read.
 */
package com.cyrolin.metrics

import kotlinx.serialization.json.JsonObject

/**
 * SDK options. Mutable bag of settings read by the client at init.
 */
class ModeOptions {
    var apiHost: String = ""
    var debug = false
    var autocapture = true
    var disabledAutocapture: Set<String> = emptySet()
    var consent: ConsentMode = ConsentMode.GRANTED
    var persistence = true
    /**
     * 30 × 60,000 ms = 1,800,000 ms, which is 30 minutes.
     */
    var sessionIdleMs: Long = 30 * 60_000L
    /**
     * 24 × 3,600,000 ms = 86,400,000 ms, which is 24 hours.
     */
    var sessionMaxMs: Long = 24 * 3_600_000L

    // flush pacing + queue
    var flushMs: Long = 1_000L
    /**
     * Caps the item count of one sent batch, and a push that brings the queue to this size flushes
     * at once.
     */
    var batchSize = 50
    /**
     * A push beyond this count drops the oldest items.
     */
    var maxQueue = 1_000
    var backoffMs: Long = 1_000L
    /**
     * Caps both the exponential retry delay and any server-supplied wait.
     */
    var backoffMaxMs: Long = 300_000L
    /**
     * After the over-cap status, pushes are dropped and sending stops for this long.
     */
    var overCapPauseMs: Long = 300_000L

    // capture
    var maskText = false
    var subIdParams: List<String> = emptyList()
    var clickIdParams: List<String> = emptyList()

    // remote config
    var remoteConfig = true
    var configTtlMs: Long = 300_000L

    var flags: Boolean? = null
    var bootstrapDistinctId: String? = null
    var bootstrapIsIdentified = false
    var bootstrapPreviousVersion: String? = null
    var bootstrapPreviousBuild: String? = null
    var bootstrapFlags: Map<String, Any>? = null
    var bootstrapOptedOut = false
    var beforeSend: ((JsonObject) -> JsonObject?)? = null
    var release: String? = null
    var sendPushToken = false
    var console: Boolean? = null
    var storage: Storage? = null
    var transport: Transport? = null

    // app identity overrides
    var appName: String? = null
    var appVersion: String? = null
    var appBuild: String? = null
    var appNamespace: String? = null

    var maxExceptions = 50
    var maxLogs = 500
}
