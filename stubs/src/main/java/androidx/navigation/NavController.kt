/*
 * Stand-in for androidx.navigation's NavController, NavDestination and NavGraph
 * (androidx.navigation:navigation-runtime/-common): setting a graph moves to its start
 * destination, navigate(route) moves to the graph's destination with that route, and each move
 * is told to the listeners (a new listener hears the current destination at once).
 */
package androidx.navigation

import android.content.Context
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

open class NavController(val context: Context) {
    private val listeners = CopyOnWriteArrayList<OnDestinationChangedListener>()
    private var navGraph: NavGraph? = null

    private var currentDestination: NavDestination? = null

    fun interface OnDestinationChangedListener {
        fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?)
    }

    var graph: NavGraph
        get() = checkNotNull(navGraph) { "You must call setGraph() before calling getGraph()" }
        set(value) {
            navGraph = value
            value.startDestinationRoute?.let { navigate(it) }
        }

    fun addOnDestinationChangedListener(listener: OnDestinationChangedListener) {
        listeners.add(listener)
        currentDestination?.let { listener.onDestinationChanged(this, it, null) }
    }

    fun navigate(route: String) {
        val d = requireNotNull(graph.nodes.firstOrNull { it.route == route }) {
            "Navigation destination that matches route $route cannot be found in the navigation graph $graph"
        }
        currentDestination = d
        for (l in listeners) l.onDestinationChanged(this, d, null)
    }
}

open class NavDestination(val navigatorName: String) {
    var route: String? = null
    var label: CharSequence? = null
}

class NavGraph : NavDestination("navigation") {
    internal val nodes = ArrayList<NavDestination>()

    internal var startDestinationRoute: String? = null
        private set

    fun addDestination(node: NavDestination) {
        nodes.add(node)
    }

    fun setStartDestination(route: String) {
        startDestinationRoute = route
    }
}
