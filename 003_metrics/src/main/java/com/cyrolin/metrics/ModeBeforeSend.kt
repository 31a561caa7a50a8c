/*
 * Single-method hook that takes a mutable event map and returns a map or null.
 */
package com.cyrolin.metrics

fun interface ModeBeforeSend {
    fun apply(event: MutableMap<String, Any?>): MutableMap<String, Any?>?
}
