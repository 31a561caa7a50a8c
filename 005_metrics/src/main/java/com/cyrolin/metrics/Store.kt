package com.cyrolin.metrics

/**
 * Key-value store over a [Storage] disk with an in-memory copy. Reads and writes
 * go to disk only while persistence is on; disk failure is absorbed and demotes
 * the store to memory-only, so nothing throws into the host.
 */
class Store(private val disk: Storage, var persist: Boolean) {
    private val mem = HashMap<String, String>()
    /**
     * Once a disk call in get or set fails, this stays false and only memory serves.
     */
    private var ok = true

    /** Reads disk while persisting and healthy, otherwise the in-memory copy. */
    fun get(k: String): String? {
        if (persist && ok) {
            try {
                // A disk hit does not refresh mem.
                return disk.get(k)
            } catch (_: Throwable) {
                ok = false
            }
        }
        return mem[k]
    }

    /** Direct disk read regardless of the persist flag, disk errors absorbed. */
    fun peek(k: String): String? = try {
        disk.get(k)
    } catch (_: Throwable) {
        null
    }

    /** Write — memory always; disk only while persisting and healthy. */
    fun set(k: String, v: String, now: Boolean = false) {
        mem[k] = v
        if (persist && ok) {
            try {
                if (now) disk.setNow(k, v) else disk.set(k, v)
            } catch (_: Throwable) {
                ok = false
            }
        }
    }

    /** Delete — memory drops instantly; disk delete is best-effort. */
    fun del(k: String) {
        mem.remove(k)
        // Runs even with persist off, so stale disk copies are cleared too.
        try {
            disk.remove(k)
        } catch (_: Throwable) {
        }
    }

    /** Raw disk write/delete, bypassing the persist flag; errors absorbed. */
    fun force(k: String, v: String?) {
        try {
            if (v == null) disk.remove(k) else disk.set(k, v)
        } catch (_: Throwable) {
        }
    }

    /**
     * Flips persistence. ON->OFF copies the given keys into memory, then deletes
     * them from disk; OFF->ON writes the in-memory copy to disk.
     */
    fun setPersist(on: Boolean, keys: List<String>) {
        // No-op when unchanged, so repeated calls neither re-copy nor delete.
        if (on == persist) return
        if (on) {
            persist = true
            // Iterates a copy because set writes back into mem.
            for ((k, v) in mem.toMap()) set(k, v)
        } else {
            for (k in keys) {
                val v = get(k) // persist is still on here, so this reads disk
                if (v != null) mem[k] = v
                try {
                    disk.remove(k)
                } catch (_: Throwable) {
                }
            }
            // Keys outside the list stay on disk.
            persist = false
        }
    }
}
