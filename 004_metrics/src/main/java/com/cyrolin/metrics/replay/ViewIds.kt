/*
 * Hands out positive integer ids from one shared counter, either per object or per string key,
 * under the instance lock.
 */
package com.cyrolin.metrics.replay

import java.util.HashMap
import java.util.WeakHashMap

/**
 * A stable integer id per view, minted lazily and kept while its view lives
 * (WeakHashMap drops it with the view).
 */
class ViewIds {
    private val byView = WeakHashMap<Any, Int>()
    private val byKey = HashMap<String, Int>()
    private var next = 1

    /** Id for a logical key, used where object identity does not last. */
    @Synchronized
    fun of(key: String): Int {
        // The key cache is cleared once it grows past 20000 entries.
        if (byKey.size > 20000) byKey.clear()
        // After a clear, a key seen before receives a new id rather than its old one.
        return byKey.getOrPut(key) { take() }
    }

    @Synchronized
    fun of(v: Any): Int = byView.getOrPut(v) { take() }

    // The counter wraps back to 1 before it overflows, so ids stay positive.
    private fun take(): Int {
        // Int.MAX_VALUE itself is never issued.
        if (next >= Int.MAX_VALUE) next = 1
        return next++
    }
}
