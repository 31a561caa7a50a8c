/*
 * Single-method callback that receives a map of flag keys to values.
 */
package com.cyrolin.metrics

fun interface ModeFlagsCallback {
    fun onFlags(flags: Map<String, Any?>)
}
