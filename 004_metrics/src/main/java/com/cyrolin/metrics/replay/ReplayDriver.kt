/*
 * Runs one recording on the main thread. start follows an activity and wraps its window callback
 * with TouchCallback. While started, a tick every Recording.SNAPSHOT_MS sends a meta when the
 * screen changed or the recorder asks for one, then walks the window (Walker, then
 * WireframeBuilder.build) into a snapshot; every FLUSH_MS the recorder flushes. Touches arrive in
 * window pixels and are recorded in dp, like the wireframes. The companion holds the SDK's driver
 * (set by ReplayPart) and the one ModeReplayBridge registers.
 */
package com.cyrolin.metrics.replay

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.view.WindowManager
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

/** Records the followed activity through a [Recorder] over [source]. */
class ReplayDriver(
    private val context: Context,
    source: ReplaySource,
    private val screen: () -> String?,
) {
    private val recorder = Recorder(source)
    private val walker = Walker()
    private val main = Handler(Looper.getMainLooper())
    private var activity: WeakReference<Activity>? = null
    // The window whose callback we wrapped, the callback it had and our wrapper.
    private var wrapped: Triple<Window, Window.Callback, TouchCallback>? = null
    @Volatile private var running = false
    // The screen of the last meta.
    private var shown: String? = null

    /** Local switch, at first as the options say; turning it off flushes what was recorded. */
    @Volatile
    var enabled: Boolean = source.options.enabled
        set(value) {
            if (!value) recorder.flush()
            field = value
            recorder.enabled = value
        }

    init {
        recorder.enabled = enabled
    }

    /** Started, switched on and allowed to record this session. */
    val active: Boolean get() = running && recorder.active

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            main.postDelayed(this, Recording.SNAPSHOT_MS)
            try {
                capture()
            } catch (_: Throwable) {
                // A failed walk loses this frame only, never the host app.
            }
        }
    }

    private val flusher = object : Runnable {
        override fun run() {
            if (!running) return
            main.postDelayed(this, Recording.FLUSH_MS)
            recorder.flush()
        }
    }

    /** Follows [activity] (when given) and starts the ticks; call on the main thread. */
    fun start(activity: Activity?) {
        if (activity != null && activity !== this.activity?.get()) follow(activity)
        if (running) return
        running = true
        main.post(tick)
        main.postDelayed(flusher, Recording.FLUSH_MS)
    }

    /** Stops the ticks, unwraps the window and flushes; call on the main thread. */
    fun stop() {
        running = false
        main.removeCallbacks(tick)
        main.removeCallbacks(flusher)
        unwrap()
        activity = null
        recorder.flush()
    }

    fun flush(done: () -> Unit) {
        recorder.flush(done = done)
    }

    /** A touch from [TouchCallback]: 7 down, 6 move, 9 up, 2 click, in window pixels. */
    fun touched(activity: Activity, type: Int, x: Float, y: Float) {
        if (activity !== this.activity?.get()) return
        val d = density()
        if (type == Recording.TOUCH_MOVE) recorder.drag(x / d, y / d)
        else recorder.touch(type, x / d, y / d)
    }

    private fun follow(a: Activity) {
        unwrap()
        activity = WeakReference(a)
        val window = a.window ?: return
        val original = window.callback ?: return
        val cb = TouchCallback(original, this, WeakReference(a))
        window.callback = cb
        wrapped = Triple(window, original, cb)
    }

    private fun unwrap() {
        val (window, original, cb) = wrapped ?: return
        wrapped = null
        // Only while ours is still the outer one; a wrapper set later keeps forwarding through it.
        if (window.callback === cb) window.callback = original
    }

    private fun density(): Double {
        val d = context.resources.displayMetrics.density
        return if (d > 0f) d.toDouble() else 1.0
    }

    private fun capture() {
        val a = activity?.get() ?: return
        val settings = recorder.settings() ?: return
        val window = a.window ?: return
        val root = window.peekDecorView() ?: return
        // Nothing before the first layout: the first meta carries the real size and screen name.
        if (root.width == 0 || root.height == 0) return
        val d = density()
        val width = root.width / d
        val height = root.height / d
        val name = screen() ?: a.javaClass.simpleName
        if (name != shown || recorder.needsMeta()) {
            recorder.meta(name, width.roundToInt(), height.roundToInt())
            shown = name
        }
        val node = walker.walk(root, d.toFloat(), settings.masking)
        val secure = (window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0
        recorder.snapshot(WireframeBuilder.build(listOfNotNull(node), width, height, settings.masking, secure))
    }

    companion object {
        /** The SDK's driver, set while ReplayPart runs. */
        @Volatile internal var sdk: ReplayDriver? = null

        /** The driver ModeReplayBridge registered, or null. */
        @Volatile var bridgeDriver: ReplayDriver? = null
            private set

        /** The driver of the Mode SDK, or null when Mode runs no replay part. */
        fun forSdk(): ReplayDriver? = sdk

        fun setBridge(driver: ReplayDriver?) {
            bridgeDriver = driver
        }
    }
}
