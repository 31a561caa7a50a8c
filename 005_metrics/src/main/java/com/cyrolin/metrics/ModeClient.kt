package com.cyrolin.metrics

import kotlin.ranges.coerceIn

/**
 * Clamps to 0..65535: -5 gives 0, 70000 gives 65535.
 */
fun size(n: Int) = n.coerceIn(0, 65535)

/** Runs [f], returning null if it throws. */
inline fun <T> safe(f: () -> T) = try {
    f()
} catch (t: Throwable) {
    null
}
