package com.cyrolin.metrics

import java.util.concurrent.locks.ReentrantLock

/** A small mutex around a [ReentrantLock]. */
internal class Lock {
    /**
     * Reentrant: a thread may lock again but needs one unlock per lock.
     */
    private val l = ReentrantLock()
    fun lock() = l.lock()
    fun unlock() { l.unlock() }
}

/** Runs [f] holding the lock; inline, so [f] may return from the caller. */
internal inline fun <T> Lock.withLock(f: () -> T): T {
    lock()
    try {
        return f()
    } finally {
        unlock()
    }
}
