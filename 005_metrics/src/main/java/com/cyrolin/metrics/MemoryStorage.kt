/*
 * Keeps storage entries in a process-local map, guarded by one lock for each operation.
 */
package com.cyrolin.metrics

class MemoryStorage : Storage {
    private val m = HashMap<String, String>()
    private val lock = Lock()
    override fun get(key: String) = lock.withLock { m[key] }
    override fun set(key: String, value: String) { lock.withLock { m[key] = value } }
    override fun remove(key: String) { lock.withLock { m.remove(key) } }
}
