/*
 * Wraps an activity window's callback so the replay driver sees every touch after the app has
 * handled it. Down, move and up events go to the driver with their coordinates. A down followed by
 * an up within 500 ms and 10 dp of travel also reports a click. The last down is kept in three
 * fields, which are reset on up or cancel. Every other window callback passes straight to the
 * wrapped callback.
 */
package com.cyrolin.metrics.replay

import android.annotation.SuppressLint
import android.app.Activity
import android.view.ActionMode
import android.view.KeyEvent
import android.view.KeyboardShortcutGroup
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import java.lang.ref.WeakReference
import kotlin.math.hypot

/**
 * Window.Callback that observes every touch, then forwards untouched.
 * `dispatchTouchEvent` does not change the return value, so a throw here
 * can never swallow a touch. Every other call is forwarded to [original].
 */
internal class TouchCallback(
    private val original: Window.Callback,
    private val driver: ReplayDriver,
    private val activity: WeakReference<Activity>,
) : Window.Callback {

    /**
     * Position and event time of the last ACTION_DOWN; a downAt of -1 means no down is pending, so
     * no click can be reported.
     */
    private var downX = 0f
    private var downY = 0f
    private var downAt = -1L

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // The wrapped callback runs first, so the app still gets the event if observing it fails,
        // and its result is returned as is.
        val handled = original.dispatchTouchEvent(ev)
        try {
            ev?.let { watch(it) }
        } catch (_: Throwable) {
            // The observer must not turn a touch into a crash in the host app.
        }
        return handled
    }

    private fun watch(e: MotionEvent) {
        // With the activity gone nothing is recorded, and any pending down state is left
        // unchanged.
        val a = activity.get() ?: return
        // Secondary-pointer actions fall through the when and are not observed.
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x
                downY = e.y
                downAt = e.eventTime
                driver.touched(a, Recording.TOUCH_START, e.x, e.y)
            }
            MotionEvent.ACTION_MOVE -> driver.touched(a, Recording.TOUCH_MOVE, e.x, e.y)
            MotionEvent.ACTION_UP -> {
                driver.touched(a, Recording.TOUCH_END, e.x, e.y)
                // An up with no tracked down, for example after a cancel, is still reported but
                // never becomes a click.
                if (downAt < 0) return
                // Slop is 10 dp converted to pixels; at density 3.0 it is 30 px.
                val slop = 10 * a.resources.displayMetrics.density
                val quick = e.eventTime - downAt < 500
                val moved = hypot(
                    (e.x - downX).toDouble(), (e.y - downY).toDouble())
                // Cleared before the click test so a stray second up cannot count twice.
                downAt = -1L
                // A stationary quick down-up is a click.
                if (quick && moved < slop) {
                    // Example: a down at 1000 ms and an up at 1300 ms with 20 px of travel at
                    // density 3.0 is quick, and 20 < 30, so the click follows the up report.
                    driver.touched(a, Recording.TAP, e.x, e.y)
                }
            }
            // A cancelled gesture must not turn a later up into a click.
            MotionEvent.ACTION_CANCEL -> downAt = -1L
        }
    }

    /**
     * The remaining callbacks are forwarded unchanged and are not observed.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean =
        original.dispatchKeyEvent(event)

    override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean =
        original.dispatchKeyShortcutEvent(event)

    override fun dispatchTrackballEvent(event: MotionEvent?): Boolean =
        original.dispatchTrackballEvent(event)

    override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean =
        original.dispatchGenericMotionEvent(event)

    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean =
        original.dispatchPopulateAccessibilityEvent(event)

    override fun onCreatePanelView(featureId: Int): View? =
        original.onCreatePanelView(featureId)

    override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean =
        original.onCreatePanelMenu(featureId, menu)

    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean =
        original.onPreparePanel(featureId, view, menu)

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean =
        original.onMenuOpened(featureId, menu)

    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean =
        original.onMenuItemSelected(featureId, item)

    override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) {
        original.onWindowAttributesChanged(attrs)
    }

    override fun onContentChanged() {
        original.onContentChanged()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        original.onWindowFocusChanged(hasFocus)
    }

    override fun onAttachedToWindow() {
        original.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        original.onDetachedFromWindow()
    }

    override fun onPanelClosed(featureId: Int, menu: Menu) {
        original.onPanelClosed(featureId, menu)
    }

    override fun onSearchRequested(): Boolean =
        original.onSearchRequested()

    /**
     * The overloads marked NewApi are forwarded the same way; lint's API-level check is suppressed
     * for them.
     */
    @SuppressLint("NewApi")
    override fun onSearchRequested(searchEvent: SearchEvent?): Boolean =
        original.onSearchRequested(searchEvent)

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? =
        original.onWindowStartingActionMode(callback)

    @SuppressLint("NewApi")
    override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? =
        original.onWindowStartingActionMode(callback, type)

    override fun onActionModeStarted(mode: ActionMode?) {
        original.onActionModeStarted(mode)
    }

    override fun onActionModeFinished(mode: ActionMode?) {
        original.onActionModeFinished(mode)
    }

    @SuppressLint("NewApi")
    override fun onProvideKeyboardShortcuts(
        data: MutableList<KeyboardShortcutGroup>?, menu: Menu?, deviceId: Int,
    ) {
        original.onProvideKeyboardShortcuts(data, menu, deviceId)
    }

    @SuppressLint("NewApi")
    override fun onPointerCaptureChanged(hasCapture: Boolean) {
        original.onPointerCaptureChanged(hasCapture)
    }
}
