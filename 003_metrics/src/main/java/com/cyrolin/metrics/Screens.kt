/*
 * Reports a screen for whichever activity reaches the front, half a second after its resume. The
 * report is skipped if another activity, or a later resume, took the front in the meantime, or if
 * named() or child() already marked the activity. The resume state is kept in current and
 * childShown. report() checks the client's setting and sends the screen asynchronously.
 */
package com.cyrolin.metrics

import android.app.Activity
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Screen auto-capture driven by the activity lifecycle. Keeps track of the activity
 * in front and reports a screen for it, unless a named or child screen already did.
 */
internal class Screens(private val hooks: AppHooks) {

    private val client = hooks.client

    /**
     * Held weakly so that this class never keeps an activity alive. The delayed check in resumed()
     * compares against it by identity.
     */
    private var current: WeakReference<Activity>? = null

    /**
     * True once a named or child screen was shown for that activity since its last resume. Keys
     * are weak, and destroyed() removes them.
     */
    private val childShown = WeakHashMap<Activity, Boolean>()

    val currentActivity: Activity? get() = current?.get()

    fun attach(activity: Activity) {
        if (Optional.fragments) FragmentScreens.register(activity, this)
    }


    fun resumed(activity: Activity) {
        val front = WeakReference(activity)
        current = front
        childShown[activity] = false
        // Timestamp of the resume, taken before the delayed callback runs.
        val at = client.now()

        val className = activity.javaClass.name
        val name = Names.screen(className)
        val cls = Names.className(activity)

        // Example: an activity resumes at t and named() sets its flag at t+200 ms. At t+500 ms the
        // callback still refreshes the device but reports nothing.
        Mode.mainHandler.postDelayed({
            // Another activity, or this one again, came to the front within the delay: report
            // nothing here.
            if (current !== front) return@postDelayed

            hooks.device.refresh(activity)

            // A named or child screen was already shown for this activity.
            if (childShown[activity] == true) return@postDelayed
            report(name, cls, at)
        }, 500)
    }

    fun paused(activity: Activity) {}

    fun destroyed(activity: Activity) {
        childShown.remove(activity)
        // Once the front-most is gone, the next resume is the new truth
        if (currentActivity === activity) current = null
    }

    fun named() {
        // Marks the activity in front as having a named screen.
        Mode.onMain { currentActivity?.let { childShown[it] = true } }
    }

    /**
     * Reports at once with the current time, and also cancels the pending delayed report for that
     * activity. A null activity still gets its report.
     */
    fun child(activity: Activity?, name: String, cls: String) {
        if (activity != null) childShown[activity] = true
        report(name, cls, client.now())
    }

    private fun report(name: String, cls: String, at: Long) {
        // The auto-capture setting is checked on every report.
        if (!client.autocaptures("screen")) return

        client.async {
            client.screen(name, cls, emptyMap(), at)
        }
    }

    /**
     * Tracks screens from a NavController.
     */
    fun trackNav(navController: Any) = NavScreens.track(navController, this)
}
