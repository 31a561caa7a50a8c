/*
 * Reports fragment screens of a FragmentActivity to Screens. register attaches one recursive
 * lifecycle callback per activity, and a weak map keeps repeat calls from adding a second. On each
 * resume the callback drops nav hosts, hidden fragments, non-dialog fragments without a view, and
 * fragments nested under anything but a nav host, then sends the screen name (prefixed "dialog:"
 * for dialogs) and class name.
 */
package com.cyrolin.metrics

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import java.lang.ref.WeakReference
import java.util.WeakHashMap

internal object FragmentScreens {
    private val registered = WeakHashMap<FragmentActivity, Boolean>()

    fun register(activity: Activity, screens: Screens) {
        val fa = activity as? FragmentActivity ?: return
        // put returns the earlier value, so non-null means callbacks already exist and adding more
        // would report each screen twice.
        if (registered.put(fa, true) != null) return
        // Recursive (true) so child fragments are delivered too, which the nav-host parent check
        // relies on.
        fa.supportFragmentManager.registerFragmentLifecycleCallbacks(Callbacks(fa, screens), true)
    }

    private class Callbacks(
        activity: FragmentActivity,
        val screens: Screens,
    ) : FragmentManager.FragmentLifecycleCallbacks() {
        /**
         * Held weakly so the callback does not keep the activity alive; get() may hand null to
         * Screens.child.
         */
        private val activity = WeakReference(activity)

        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            if (f.isNavHost || f.isHidden) return
            val dialog = f is DialogFragment
            if (!dialog && f.view == null) return
            val parent = f.parentFragment
            if (parent != null && !parent.isNavHost) return
            val name = Names.screen(f.javaClass.name)
            screens.child(activity.get(), if (dialog) "dialog:$name" else name, Names.className(f))
        }

        override fun onFragmentViewCreated(
            fm: FragmentManager,
            f: Fragment,
            v: View,
            savedInstanceState: Bundle?,
        ) {
        }
    }

    private const val NAV_HOST = "androidx.navigation.fragment.NavHostFragment"

    private val Fragment.isNavHost: Boolean
        get() {
            // Walks the superclass chain comparing names, so subclasses of the nav host also
            // match.
            var c: Class<*>? = javaClass
            while (c != null) {
                if (c.name == NAV_HOST) return true
                c = c.superclass
            }
            return false
        }
}
