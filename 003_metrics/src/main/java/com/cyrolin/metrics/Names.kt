package com.cyrolin.metrics

/**
 * Turns raw runtime names (class names, routes) into report labels.
 */
internal object Names {
    /**
     * A screen name from an Activity/Fragment class. Strips the package
     * (`com.example.MainActivity` -> `MainActivity`), keeps only the part after
     * the last `$`, and drops the framework suffix (`MainActivity` -> `Main`).
     * A name that is only the bare suffix (`Activity`) is kept as is.
     */
    fun screen(className: String): String {
        var name = className.substringAfterLast('.').substringAfterLast('$')
        for (suffix in listOf("Activity", "Fragment")) {
            if (name.endsWith(suffix) && name.length > suffix.length) {
                return name.dropLast(suffix.length)
            }
        }
        return name
    }

    /** The simple class name of [o], walking up past anonymous classes. */
    fun className(o: Any): String {
        var cls: Class<*>? = o.javaClass
        while (cls != null) {
            val name = cls.simpleName
            if (name.isNotEmpty()) return name
            cls = cls.superclass
        }
        return o.javaClass.name
    }

    /**
     * Strips the qualification from the first segment of a route (up to the
     * first `/` or `?`) when it contains a `.`, keeping the rest verbatim:
     * `com.example.Profile/{id}` -> `Profile/{id}`.
     */
    fun route(route: String): String {
        val boundary = route.indexOfFirst { it == '/' || it == '?' }
        val pathEnd = if (boundary < 0) route.length else boundary
        val path = route.substring(0, pathEnd)
        if (!path.contains('.')) return route
        return path.substringAfterLast('.') + route.substring(pathEnd)
    }
}
