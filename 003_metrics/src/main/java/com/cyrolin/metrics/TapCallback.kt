/*
 * Turns one window's touch stream into tap detections. Each event goes first to the wrapped
 * callback, whose result is returned, and is then inspected without affecting dispatch. A down
 * records position and time, while a cancel or a second pointer voids it. An up that is close
 * enough and soon enough posts Taps.tapped to the main thread.
 */
package com.cyrolin.metrics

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
 * Wraps a window's callback to watch touches for taps. Every event is passed on to
 * the original callback unchanged.
 */
internal class TapCallback(
    private val original: Window.Callback,
    private val taps: Taps,
    private val activity: WeakReference<Activity>,
) : Window.Callback {

    /**
     * Position and event time of the last primary down. A downAt of -1 means no tap is pending,
     * and the up handler checks this before measuring anything.
     */
    private var downX = 0f
    private var downY = 0f
    private var downAt = -1L

    /**
     * The original callback runs before watch, so detection never changes what the app receives.
     * Any exception thrown while watching is swallowed for the same reason.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        val handled = original.dispatchTouchEvent(event)
        if (event != null) try { watch(event) } catch (_: Throwable) {}
        return handled
    }

    private fun watch(e: MotionEvent) {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y; downAt = e.eventTime }
            // Not a tap: the system took the gesture, or a second finger came down.
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_POINTER_DOWN -> downAt = -1L
            MotionEvent.ACTION_UP -> {
                // An up with no pending down, such as after a cancel or a second finger, is
                // ignored.
                if (downAt < 0) return
                val a = activity.get() ?: return
                // Slop scales with density: at density 2.0 the finger may move just under 20
                // pixels, measured in the same pixel coordinates as e.x and e.y.
                val slop = 10 * a.resources.displayMetrics.density
                // distancia
                val moved = hypot((e.x - downX).toDouble(), (e.y - downY).toDouble())
                // tiempo desde el down
                val quick = e.eventTime - downAt < 500
                // Cleared before the distance and time checks so that one down can never yield a
                // second tap.
                downAt = -1L

                if (moved >= slop || !quick) return // It was a swipe or scroll, not a tap

                // Copied into locals so the posted block captures plain floats instead of the
                // event.
                val x = e.x; val y = e.y
                // The tapped view is looked up on the main thread
                Mode.mainHandler.post { taps.tapped(a, x, y) }
            }
        }
    }

    /**
     * The remaining overrides forward each call and its result to the original callback untouched,
     * so wrapping affects only touch observation.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean = original.dispatchKeyEvent(event)

    override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean = original.dispatchKeyShortcutEvent(event)

    override fun dispatchTrackballEvent(event: MotionEvent?): Boolean = original.dispatchTrackballEvent(event)

    override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean = original.dispatchGenericMotionEvent(event)

    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean =
        original.dispatchPopulateAccessibilityEvent(event)

    override fun onCreatePanelView(featureId: Int): View? = original.onCreatePanelView(featureId)

    override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean = original.onCreatePanelMenu(featureId, menu)

    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean =
        original.onPreparePanel(featureId, view, menu)

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean = original.onMenuOpened(featureId, menu)

    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean =
        original.onMenuItemSelected(featureId, item)

    override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) =
        original.onWindowAttributesChanged(attrs)

    override fun onContentChanged() = original.onContentChanged()

    override fun onWindowFocusChanged(hasFocus: Boolean) = original.onWindowFocusChanged(hasFocus)

    override fun onAttachedToWindow() = original.onAttachedToWindow()

    override fun onDetachedFromWindow() = original.onDetachedFromWindow()

    override fun onPanelClosed(featureId: Int, menu: Menu) = original.onPanelClosed(featureId, menu)

    override fun onSearchRequested(): Boolean = original.onSearchRequested()

    /**
     * NewApi lint is suppressed on these overloads because they exist only on newer platform
     * levels; they only forward.
     */
    @SuppressLint("NewApi")
    override fun onSearchRequested(searchEvent: SearchEvent?): Boolean = original.onSearchRequested(searchEvent)

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? =
        original.onWindowStartingActionMode(callback)

    @SuppressLint("NewApi")
    override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? =
        original.onWindowStartingActionMode(callback, type)

    override fun onActionModeStarted(mode: ActionMode?) = original.onActionModeStarted(mode)

    override fun onActionModeFinished(mode: ActionMode?) = original.onActionModeFinished(mode)

    @SuppressLint("NewApi")
    override fun onProvideKeyboardShortcuts(data: MutableList<KeyboardShortcutGroup>?, menu: Menu?, deviceId: Int) =
        original.onProvideKeyboardShortcuts(data, menu, deviceId)

    @SuppressLint("NewApi")
    override fun onPointerCaptureChanged(hasCapture: Boolean) = original.onPointerCaptureChanged(hasCapture)
}
