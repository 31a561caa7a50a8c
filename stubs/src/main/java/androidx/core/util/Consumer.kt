/*
 * Stand-in for androidx.core's Consumer (androidx.core:core), a callback that takes one value.
 */
package androidx.core.util

fun interface Consumer<T> {
    fun accept(t: T)
}
