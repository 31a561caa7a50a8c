/*
 * Receives taps from TapCallback, converts them from pixels to density-independent units, finds
 * the element under the finger and emits $click and $rage_click. wrap installs the callback once
 * per window. tapped runs on the main thread and feeds tap, which keeps a short history of nearby
 * taps to detect rage clicks.
 */
package com.cyrolin.metrics

import android.app.Activity
import android.view.Window
import java.lang.ref.WeakReference
import kotlin.math.hypot

/**
 * Touch autocapture. Wraps each activity's window callback to see taps, finds the
 * view under the finger, builds the $click and detects rage clicks.
 * The event is never consumed, only passed on to the original callback.
 */
internal class Taps(private val client: ModeClient) {

    /**
     * Recent taps from the last second that are near the newest tap; this list is accessed only
     * from tap.
     */
    private val recent = ArrayList<Recent>()

    private class Recent(val at: Long, val x: Float, val y: Float)

    fun wrap(activity: Activity) {
        if (!client.config.captureTaps) return // Tap capture is off in the config
        val window: Window = activity.window ?: return
        val original = window.callback ?: return
        // Stops wrappers from stacking when wrap runs again for the same window.
        if (original is TapCallback) return // Already wrapped
        window.callback = TapCallback(original, this, WeakReference(activity))
    }

    /** Called on the main thread by TapCallback for a detected tap. */
    fun tapped(activity: Activity, x: Float, y: Float) {
        val window = activity.window ?: return
        val decor = window.peekDecorView() ?: return
        // A zero density would make the coordinates infinite; fall back to 1.
        val density = activity.resources.displayMetrics.density
        val d = if (density > 0f) density else 1f
        // A failed view lookup only drops the element.
        val el = try { Target.find(decor, x, y, client.config.maskText) } catch (_: Throwable) { null }
        // Example: a tap at pixel 300,600 on density 2.0 is passed on as 150,300.
        tap(x / d, y / d, el)
    }

    /**
     * Builds the props and captures. Two autocaptures share these props:
     * each gates on its own class.
     */
    internal fun tap(x: Float, y: Float, el: Map<String, Any?>?) {
        val now = client.now()
        // Drop taps older than a second or 30 or more away from this one.
        recent.removeAll { now - it.at >= 1000 || hypot((it.x - x).toDouble(), (it.y - y).toDouble()) >= 30.0 }
        recent.add(Recent(now, x, y))

        val props = linkedMapOf<String, Any?>(
            "x" to Math.round(x), "y" to Math.round(y), "pointer" to "touch",
        )
        if (el != null) props["el"] = el

        // A click needs a found element, but a rage click does not. Each capture gets its own copy
        // of the props, so the clicks field never leaks into $click.
        if (el != null && client.autocaptures("click")) {
            val p = LinkedHashMap(props)
            client.async {
                client.capture("\$click", p, ModeClient.Options(date = now))
            }
        }
        if (recent.size == 3 && client.autocaptures("rage_click")) {
            val r = LinkedHashMap(props)
            r["clicks"] = 3
            client.async {
                client.capture("\$rage_click", r, ModeClient.Options(date = now))
            }
        }
    }
}
