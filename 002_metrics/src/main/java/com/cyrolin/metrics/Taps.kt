/*
 * Tap autocapture for the Android entry. wrap puts a TapCallback in front of an activity window's
 * callback once; every event still goes to the original callback first, and its result is
 * returned. A down followed soon by an up close to it is a tap: the deepest clickable view under
 * it is described, the position goes from pixels to dp, and both are handed to the client's tap,
 * which records $click and detects $rage_click.
 */
package com.cyrolin.metrics

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import kotlin.math.hypot

internal object Taps {
    fun wrap(activity: Activity, client: ModeClient) {
        val window = activity.window ?: return
        val original = window.callback ?: return
        // A window that is already wrapped keeps its one wrapper.
        if (original is TapCallback) return
        window.callback = TapCallback(original, window, client)
    }

    /** Finds the deepest clickable view under window point [x],[y]; later siblings draw on top and are tried first. */
    private fun find(v: View, x: Int, y: Int): View? {
        if (!v.isShown) return null
        val loc = IntArray(2)
        v.getLocationInWindow(loc)
        if (x < loc[0] || y < loc[1] || x >= loc[0] + v.width || y >= loc[1] + v.height) return null
        if (v is ViewGroup) for (i in v.childCount - 1 downTo 0) find(v.getChildAt(i) ?: continue, x, y)?.let { return it }
        return v.takeIf { it.isClickable }
    }

    /** The element: class, resource id name, content description and text (never an EditText's). */
    private fun describe(v: View): Map<String, Any?> {
        val el = linkedMapOf<String, Any?>("tag" to v.javaClass.simpleName)
        if (v.id != View.NO_ID) runCatching { el["id"] = v.resources.getResourceEntryName(v.id) }
        v.contentDescription?.let { el["label"] = it.toString() }
        if (v is TextView && v !is EditText) v.text?.takeIf { it.isNotEmpty() }?.let { el["text"] = it.toString() }
        return el
    }

    private class TapCallback(
        private val original: Window.Callback,
        private val window: Window,
        private val client: ModeClient,
    ) : Window.Callback by original {
        // Position and time of the pending down; downAt -1 means none.
        private var downX = 0f
        private var downY = 0f
        private var downAt = -1L

        override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
            val handled = original.dispatchTouchEvent(event)
            // Watching never changes what the app receives, and never throws into it.
            if (event != null) runCatching { watch(event) }
            return handled
        }

        private fun watch(e: MotionEvent) {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y; downAt = e.eventTime }
                // The system took the gesture, or a second finger came down: not a tap.
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> downAt = -1L
                MotionEvent.ACTION_UP -> {
                    val density = window.context.resources.displayMetrics.density.takeIf { it > 0f } ?: 1f
                    // Under 500 ms and under 10 dp of movement; anything else is a swipe or a press.
                    val tap = downAt >= 0 && e.eventTime - downAt < 500 && hypot(e.x - downX, e.y - downY) < 10 * density
                    downAt = -1L
                    if (!tap) return
                    val view = find(window.peekDecorView() ?: return, e.x.toInt(), e.y.toInt()) ?: return
                    client.tap(describe(view), (e.x / density).toInt(), (e.y / density).toInt())
                }
            }
        }
    }
}
