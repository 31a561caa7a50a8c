/*
 * Stand-in for androidx.fragment's FragmentManager and FragmentTransaction
 * (androidx.fragment:fragment). commitNow adds each fragment at once: its view is made and put
 * into the container, the registered callbacks hear of the view, and the fragment resumes when
 * (or as soon as) its activity is resumed.
 */
package androidx.fragment.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.util.concurrent.CopyOnWriteArrayList

class FragmentManager internal constructor(private val activity: FragmentActivity) {
    private val callbacks = CopyOnWriteArrayList<FragmentLifecycleCallbacks>()
    private val fragments = ArrayList<Fragment>()
    private var resumed = false

    abstract class FragmentLifecycleCallbacks {
        open fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {}
        open fun onFragmentResumed(fm: FragmentManager, f: Fragment) {}
    }

    /** Fragments of child managers are not kept here, so recursive changes nothing. */
    fun registerFragmentLifecycleCallbacks(cb: FragmentLifecycleCallbacks, recursive: Boolean) {
        callbacks.add(cb)
    }

    fun beginTransaction() = FragmentTransaction(this)

    internal fun add(containerId: Int, f: Fragment) {
        val container = requireNotNull(activity.findViewById<ViewGroup>(containerId)) {
            "No view found for id 0x${Integer.toHexString(containerId)} for fragment $f"
        }
        f.view = f.onCreateView(LayoutInflater.from(activity), container, null)?.also { v ->
            container.addView(v)
            for (c in callbacks) c.onFragmentViewCreated(this, f, v, null)
        }
        fragments.add(f)
        if (resumed) resume(f)
    }

    internal fun resume() {
        resumed = true
        fragments.toList().forEach { resume(it) }
    }

    internal fun pause() {
        resumed = false
    }

    private fun resume(f: Fragment) {
        for (c in callbacks) c.onFragmentResumed(this, f)
    }
}

class FragmentTransaction internal constructor(private val fm: FragmentManager) {
    private val ops = ArrayList<() -> Unit>()

    fun add(containerId: Int, fragment: Fragment) = apply { ops.add { fm.add(containerId, fragment) } }

    fun commitNow() = ops.forEach { it() }
}
