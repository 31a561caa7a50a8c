/*
 * Lets an app run the replay recorder itself. start turns the host into an origin, creates one
 * BridgeSource under a lock, and posts the building of a ReplayDriver to the main looper, where it
 * is registered as the bridge driver. update and configure write into that source from any thread,
 * and the driver reads the screen name from it through a lambda. The source field is the shared
 * state: start sets it once and shutdown clears it.
 */
package com.cyrolin.metrics

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.cyrolin.metrics.replay.ReplayDriver
import com.cyrolin.metrics.replay.ReplayState
import java.net.URI
import java.util.Locale

/**
 * Drives the session replay recorder for apps that feed it themselves: they
 * hand in the replay key and host, and keep identity and session state
 * current through [update].
 */
public object ModeReplayBridge {

    /**
     * Driver creation, enabling and teardown are all posted here, so they run on the UI thread in
     * the order they were posted.
     */
    private val main = Handler(Looper.getMainLooper())

    @Volatile private var source: BridgeSource? = null

    /**
     * Start recording and uploading. [host] must be an origin, such as
     * `https://m.example.com`, with no path: the bridge appends `/s` itself.
     * Idempotent.
     */
    @JvmStatic
    @JvmOverloads
    public fun start(context: Context, key: String, host: String, options: ModeReplayOptions = ModeReplayOptions()) {
        // Validation runs before the lock, so a bad call never claims the source slot.
        val origin = origin(host)
        if (origin == null || key.isBlank()) {
            Log.w("ModeMetrics", "session replay needs a key and a host that is an origin, such as https://m.example.com")
            return
        }
        val s = synchronized(this) {
            // A second call while a source exists keeps the first key, origin and options; return
            // exits start from inside the lock.
            if (source != null) return // idempotent
            BridgeSource(key, origin, options).also { source = it }
        }
        // With a non-Activity context, d.start receives null.
        val activity = context as? Activity
        // The driver is built and started on the main looper.
        main.post {
            // A shutdown may have landed between scheduling this and running it.
            if (source !== s) return@post
            // Falls back to the given context when applicationContext is null.
            val app = context.applicationContext ?: context
            val d = ReplayDriver(app, s) { s.state()?.screen }
            ReplayDriver.setBridge(d)
            d.start(activity)
        }
    }

    /**
     * Hand the recorder the live analytics identity and session state. Safe
     * on any thread; it only swaps a volatile. A no-op before [start].
     */
    @JvmStatic
    @JvmOverloads
    public fun update(
        sessionId: String?,
        sessionStartMs: Long?,
        distinctId: String,
        granted: Boolean,
        optedOut: Boolean,
        sampled: Boolean = true,
        screen: String? = null,
    ) {
        // Each call replaces the whole state, so a field left out takes its default (sampled true,
        // screen null) rather than its previous value.
        source?.set(ReplayState(sessionId, sessionStartMs, distinctId, granted, optedOut, sampled, screen))
    }

    /**
     * Set the recording's metadata source, or null to clear it. A no-op
     * before [start].
     */
    @JvmStatic
    public fun configure(source: Any?) {
        // this.source is the field; the parameter shadows it.
        this.source?.remote = source
    }

    /**
     * Turn recording on or off: [on] true starts it, false pauses it. Call
     * from any thread.
     */
    @JvmStatic
    public fun setEnabled(on: Boolean) {
        // The driver is only touched on the main looper.
        main.post { ReplayDriver.bridgeDriver?.enabled = on }
    }

    /**
     * Flush what the recorder has buffered. [done] is posted to the main
     * looper afterwards, or straight away when there is no driver.
     */
    @JvmStatic
    @JvmOverloads
    public fun flush(done: Runnable? = null) {
        val d = ReplayDriver.bridgeDriver
        if (d == null) {
            // done is still posted rather than run inline, so callers always get it on the main
            // looper.
            done?.let { main.post(it) }
            return
        }
        // The driver is read on the calling thread; whatever thread d.flush calls back on, done is
        // posted to the main looper.
        d.flush { done?.let { main.post(it) } }
    }

    /** Whether this bridge is currently recording. */
    @JvmStatic
    public val isActive: Boolean
        get() = ReplayDriver.bridgeDriver?.active ?: false

    /** Stop recording and release the driver; the bridge can [start] again. */
    @JvmStatic
    public fun shutdown() {
        // Clearing the field under the lock lets a later start build a fresh source. A start whose
        // post has not run yet sees a different source and skips.
        synchronized(this) { source = null }
        main.post {
            // This post queues behind any pending start post, so a driver built just before is
            // still stopped and unregistered.
            ReplayDriver.bridgeDriver?.stop()
            ReplayDriver.setBridge(null)
        }
    }

    /**
     * Accept only an `http` or `https` origin with an optional port: no path
     * beyond `/`, no query, no fragment. Returns it normalized, or null.
     */
    private fun origin(host: String): String? {
        val u = try {
            URI(host.trim())
        } catch (_: Exception) {
            return null
        }
        // The scheme is compared in lower case, so "HTTPS" is accepted.
        val scheme = u.scheme?.lowercase(Locale.ROOT) ?: return null
        if (scheme != "https" && scheme != "http") return null
        val h = u.host
        if (h.isNullOrEmpty()) return null
        if (u.rawQuery != null || u.rawFragment != null) return null
        val path = u.rawPath ?: ""
        if (!(path.isEmpty() || path == "/")) return null
        return "$scheme://$h${if (u.port >= 0) ":${u.port}" else ""}"
    }
}
