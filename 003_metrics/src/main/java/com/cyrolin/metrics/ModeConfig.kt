/*
 * Holds the settings for the metrics client as one immutable object that can only be made through
 * its Builder. A caller gets a Builder from builder(key, host), changes defaults with chained
 * setters and calls build(), which copies every builder value into read-only properties.
 * newBuilder() goes the other way, so an existing config can be copied, changed and rebuilt. Only
 * batchSize and maxQueue are range-checked; every other setter stores its value as given.
 */
package com.cyrolin.metrics

/**
 * The constructor is private, so build() is the only way to make an instance. It reads each
 * builder field once, so later changes to the same Builder do not reach configs already built.
 */
class ModeConfig private constructor(b: Builder) {
    val key: String = b.key
    val host: String = b.host
    val flushIntervalMs: Long = b.flushIntervalMs
    val batchSize: Int = b.batchSize
    val maxQueue: Int = b.maxQueue
    val batchBytes: Int = b.batchBytes
    val sessionIdleMs: Long = b.sessionIdleMs
    val sessionMaxMs: Long = b.sessionMaxMs
    val backoffMs: Long = b.backoffMs
    val backoffMaxMs: Long = b.backoffMaxMs
    val overCapPauseMs: Long = b.overCapPauseMs
    val captureLifecycle: Boolean = b.captureLifecycle
    val captureScreens: Boolean = b.captureScreens
    val captureTaps: Boolean = b.captureTaps
    val captureDeepLinks: Boolean = b.captureDeepLinks
    val capturePush: Boolean = b.capturePush
    val capturePurchases: Boolean = b.capturePurchases
    val captureCrashes: Boolean = b.captureCrashes
    val captureInstallAttribution: Boolean = b.captureInstallAttribution
    val sendPushToken: Boolean = b.sendPushToken
    val maskText: Boolean = b.maskText
    val cleanProperties: Boolean = b.cleanProperties
    val optOut: Boolean = b.optOut
    val consent: ModeConsent = b.consent
    /**
     * Null is the default and stays distinct from false; this class gives the three states no
     * meaning of its own.
     */
    val flags: Boolean? = b.flags
    val remoteConfig: Boolean = b.remoteConfig
    val configTtlMs: Long = b.configTtlMs
    val bootstrap: ModeBootstrap? = b.bootstrap
    val beforeSend: ModeBeforeSend? = b.beforeSend
    val release: String? = b.release
    val debug: Boolean = b.debug
    val sessionReplay: ModeReplayOptions = b.sessionReplay
    val surveys: Boolean = b.surveys

    /**
     * key and host have no setters, so they are fixed when the Builder is made; newBuilder passes
     * them on unchanged.
     */
    class Builder(val key: String, val host: String) {
        /**
         * These are defaults: a 10,000 ms flush interval, batches of 50 events, a 1,000-event
         * queue and a 400,000 batch-byte limit. The vars are internal so newBuilder can assign
         * them directly.
         */
        internal var flushIntervalMs: Long = 10_000L; internal var batchSize = 50; internal var maxQueue = 1000; internal var batchBytes = 400_000
        /**
         * The defaults work out to 30 minutes of idle time and 24 hours of maximum session length,
         * in milliseconds.
         */
        internal var sessionIdleMs: Long = 30 * 60_000L; internal var sessionMaxMs: Long = 24 * 60 * 60_000L
        /**
         * Backoff starts at 1 second and is capped at 5 minutes, and the over-cap pause is also 5
         * minutes.
         */
        internal var backoffMs: Long = 1_000L; internal var backoffMaxMs: Long = 300_000L; internal var overCapPauseMs: Long = 300_000L
        internal var captureLifecycle = true; internal var captureScreens = true; internal var captureTaps = true; internal var captureDeepLinks = true
        internal var capturePush = true; internal var capturePurchases = true; internal var captureCrashes = true; internal var captureInstallAttribution = true
        internal var sendPushToken = false; internal var maskText = false; internal var cleanProperties = true; internal var optOut = false
        internal var consent: ModeConsent = ModeConsent.Granted; internal var flags: Boolean? = null
        internal var remoteConfig = true; internal var configTtlMs: Long = 300_000L
        internal var bootstrap: ModeBootstrap? = null; internal var beforeSend: ModeBeforeSend? = null; internal var release: String? = null; internal var debug = false
        internal var sessionReplay: ModeReplayOptions = ModeReplayOptions(); internal var surveys = true

        fun flushIntervalMs(v: Long) = apply { flushIntervalMs = v }
        /**
         * The value is clamped to 1..500, so 0 becomes 1 and 800 becomes 500.
         */
        fun batchSize(v: Int) = apply { batchSize = v.coerceIn(1, 500) }
        /**
         * The value has a floor of 1 and no ceiling, so -5 becomes 1 and 5,000 stays 5,000.
         */
        fun maxQueue(v: Int) = apply { maxQueue = maxOf(1, v) }
        fun batchBytes(v: Int) = apply { batchBytes = v }
        fun sessionIdleMs(v: Long) = apply { sessionIdleMs = v }; fun sessionMaxMs(v: Long) = apply { sessionMaxMs = v }
        fun backoffMs(v: Long) = apply { backoffMs = v }; fun backoffMaxMs(v: Long) = apply { backoffMaxMs = v }
        fun overCapPauseMs(v: Long) = apply { overCapPauseMs = v }
        fun captureLifecycle(v: Boolean) = apply { captureLifecycle = v }; fun captureScreens(v: Boolean) = apply { captureScreens = v }
        fun captureTaps(v: Boolean) = apply { captureTaps = v }; fun captureDeepLinks(v: Boolean) = apply { captureDeepLinks = v }
        fun capturePush(v: Boolean) = apply { capturePush = v }; fun capturePurchases(v: Boolean) = apply { capturePurchases = v }
        fun captureCrashes(v: Boolean) = apply { captureCrashes = v }; fun captureInstallAttribution(v: Boolean) = apply { captureInstallAttribution = v }
        fun sendPushToken(v: Boolean) = apply { sendPushToken = v }; fun maskText(v: Boolean) = apply { maskText = v }
        fun cleanProperties(v: Boolean) = apply { cleanProperties = v }; fun optOut(v: Boolean) = apply { optOut = v }
        fun consent(v: ModeConsent) = apply { consent = v }; fun flags(v: Boolean?) = apply { flags = v }
        fun remoteConfig(v: Boolean) = apply { remoteConfig = v }; fun configTtlMs(v: Long) = apply { configTtlMs = v }
        fun bootstrap(v: ModeBootstrap?) = apply { bootstrap = v }; fun beforeSend(v: ModeBeforeSend?) = apply { beforeSend = v }
        fun release(v: String?) = apply { release = v }; fun debug(v: Boolean) = apply { debug = v }
        fun sessionReplay(v: ModeReplayOptions) = apply { sessionReplay = v }
        fun surveys(v: Boolean) = apply { surveys = v }
        /**
         * Each call returns a new config from the builder's current values, so one Builder can
         * produce several configs.
         */
        fun build() = ModeConfig(this)
    }

    /**
     * Fields are assigned directly rather than through the setters; values in a built config have
     * already been clamped. A property added to the class must also be copied here, or a rebuilt
     * config silently falls back to the Builder default.
     */
    fun newBuilder(): Builder = Builder(key, host).also {
        it.flushIntervalMs = flushIntervalMs; it.batchSize = batchSize; it.maxQueue = maxQueue; it.batchBytes = batchBytes
        it.sessionIdleMs = sessionIdleMs; it.sessionMaxMs = sessionMaxMs; it.backoffMs = backoffMs; it.backoffMaxMs = backoffMaxMs; it.overCapPauseMs = overCapPauseMs
        it.captureLifecycle = captureLifecycle; it.captureScreens = captureScreens; it.captureTaps = captureTaps; it.captureDeepLinks = captureDeepLinks
        it.capturePush = capturePush; it.capturePurchases = capturePurchases; it.captureCrashes = captureCrashes; it.captureInstallAttribution = captureInstallAttribution
        it.sendPushToken = sendPushToken; it.maskText = maskText; it.cleanProperties = cleanProperties; it.optOut = optOut; it.consent = consent; it.flags = flags
        it.remoteConfig = remoteConfig; it.configTtlMs = configTtlMs; it.bootstrap = bootstrap; it.beforeSend = beforeSend; it.release = release; it.debug = debug
        it.sessionReplay = sessionReplay; it.surveys = surveys
    }

    companion object { @JvmStatic fun builder(key: String, host: String) = Builder(key, host) }
}
