/*
 * Abstract name-to-string store where callers choose per write whether it must be durable.
 */
package com.cyrolin.metrics

/** Name→string storage. [write] takes a flag asking for a durable write. */
interface ModeStorage {
    fun read(name: String): String?
    fun write(name: String, value: String, durable: Boolean)
    fun delete(name: String)
}
