/*
 * Wraps a storage backend with string and JSON reads and writes. Writes are dropped while persist
 * is false unless forced; reads and deletes always reach the backend.
 */
package com.cyrolin.metrics

/**
 * Named key/value persistence, gated by [persist].
 */
internal class Store(private val backend: ModeStorage) {

    /** When false, writes are skipped unless forced. */
    @Volatile var persist: Boolean = true

    fun read(name: String): String? = backend.read(name)

    fun readJSON(name: String): Any? = read(name)?.let { Json.parse(it) }

    // force writes even when persistence is off.
    fun write(name: String, value: String, force: Boolean = false) {
        // A forced write both bypasses this check and passes force on to the backend.
        if (!persist && !force) return
        backend.write(name, value, force)
    }

    fun writeJSON(name: String, value: Any?, force: Boolean = false) = write(name, Json.write(value), force)

    fun delete(name: String) = backend.delete(name)
}
