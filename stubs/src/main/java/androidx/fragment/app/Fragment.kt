/*
 * Stand-in for androidx.fragment's Fragment and DialogFragment (androidx.fragment:fragment): a
 * part of an activity's screen whose view onCreateView makes when the FragmentManager adds it.
 */
package androidx.fragment.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

open class Fragment {
    var view: View? = null
        internal set

    val parentFragment: Fragment? = null

    val isHidden: Boolean = false

    open fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = null
}

open class DialogFragment : Fragment()
