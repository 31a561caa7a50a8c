/*
 * Hooks navigation controllers so that each destination change, except fragment and activity
 * destinations, is reported to screens as a child screen of its host activity, named by route or
 * label.
 */
package com.cyrolin.metrics

import android.app.Activity
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import java.util.WeakHashMap

/**
 * Navigation-library adaptation. One listener per NavController reports
 * destination changes as child screens of the host activity.
 */
internal object NavScreens {
    private val tracked = WeakHashMap<NavController, Boolean>()

    /** Listen for destination changes on [controller]; idempotent per instance. */
    fun track(controller: Any, screens: Screens) {
        val nav = controller as? NavController ?: return
        // put returns the previous value, so a repeat track call on the same controller adds no
        // second listener, and weak keys let controllers be collected.
        if (tracked.put(nav, true) != null) return
        nav.addOnDestinationChangedListener { controller, destination, _ ->
            val screenName = name(destination) ?: return@addOnDestinationChangedListener
            // Falls back to screens.currentActivity when the controller's context is not an
            // Activity.
            val host = controller.context as? Activity ?: screens.currentActivity
            screens.child(host, screenName, Names.className(destination))
        }
    }

    /**
     * A screen name for [d], or null for fragment destinations
     * (`androidx.navigation.fragment.*`) and activity destinations. Uses the
     * non-empty route shortened via [Names.route], else the non-empty label.
     */
    fun name(d: NavDestination): String? {
        if (d.javaClass.name.startsWith("androidx.navigation.fragment.") ||
            d.navigatorName == "activity"
        ) {
            return null
        }
        // A route such as com.example.Profile/{id} is reported as Profile/{id}, and an empty route
        // falls through to the label.
        d.route?.takeIf { it.isNotEmpty() }?.let { return Names.route(it) }
        return d.label?.toString()?.takeIf { it.isNotEmpty() }
    }
}
