package com.cyrolin.metrics

/**
 * A synchronous key-value store that Store can back.
 */
interface Storage {
    fun get(key: String): String?
    fun set(key: String, value: String)
    fun remove(key: String)
    /** Immediate write. Defaults to a normal set. */
    fun setNow(key: String, value: String) = set(key, value)
}
