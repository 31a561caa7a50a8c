/*
 * Keeps a persisted list of pending requests, sends them per route in batches through the send
 * function, and retries failures with backoff. Each push writes the list to the store and arms one
 * shared timer, whose coroutine calls flush; flush repeats flushOnce while passes succeed.
 * flushOnce takes ready items under the lock, marks them in flight, and delivers them outside it;
 * deliver then removes the items or reschedules them. The lock guards items, inFlight and the
 * timer state, while the sending mutex lets only one flushOnce run at a time.
 */
package com.cyrolin.metrics

import kotlin.random.Random
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

internal class Queue(
    private val store: Store,
    private val storeKey: String,
    private val lock: Lock,
    private val o: ModeOptions,
    private val clock: () -> Long,
    private val scope: CoroutineScope,
    private val send: suspend (Route, List<JsonObject>) -> Reply,
) {
    companion object {
        // 2xx and client errors other than 408/429 are final; everything else is retried
        fun retryable(s: Int): Boolean =
            !(s in 200..299) && !(s in 400..499 && s != 408 && s != 429)
    }

    /**
     * Loaded once at construction; a stored value that fails to parse or is not an array yields an
     * empty list.
     */
    private var items: MutableList<QItem> = load()
    /**
     * Ids taken by the running flushOnce; they are skipped by new batches and by kick until
     * deliver removes them.
     */
    private val inFlight = HashSet<String>()
    private var timer: Job? = null
    private var due: Long = 0
    /**
     * Set by the over-cap status; until then push drops items and flushOnce sends nothing.
     */
    private var pause: Long = 0
    /**
     * Set from a 429 or 503 wait; flushOnce sends nothing before it.
     */
    private var hold: Long = 0
    private val sending = Mutex()

    private fun load(): MutableList<QItem> {
        val raw = try {
            store.get(storeKey)?.let { v -> JSON.parseToJsonElement(v) as? JsonArray }
        } catch (e: Throwable) {
            null
        }
        return raw?.mapNotNull { QItem.fromJson(it) }?.toMutableList() ?: mutableListOf()
    }

    private fun write(now: Boolean = false) {
        store.set(storeKey, JsonArray(items.map { it.toJson() }).toString(), now)
    }

    fun size(): Int = lock.withLock { items.size }
    fun snapshot(): List<QItem> = lock.withLock { items.toList() }
    fun paused(): Boolean = clock() < pause

    fun push(route: Route, id: String, data: JsonObject, now: Boolean = false) {
        lock.withLock {
            // While paused, the item is discarded without notice.
            if (clock() < pause) return
            items.add(QItem(id, route, data))
            if (items.size > o.maxQueue) {
                // Removes from the front, so the oldest items go first.
                items.subList(0, items.size - o.maxQueue).clear()
            }
            write(now)
            schedule(if (items.size >= o.batchSize) 0 else o.flushMs)
        }
    }

    fun clear() {
        lock.withLock { items.clear(); write() }
    }

    fun persist() {
        lock.withLock { write() }
    }

    fun schedule(ms: Long) {
        lock.withLock {
            val at = clock() + ms
            // A pending timer that fires no later than the new time is kept. A fired timer lets go
            // of itself first, so the kick() at the end of its send can start the next one.
            if (timer?.isActive == true && due <= at) return
            timer?.cancel()
            due = at
            timer = scope.launch {
                delay(ms)
                lock.withLock { timer = null }
                flush()
            }
        }
    }

    /**
     * Schedules the timer for the earliest time a free item may go, clamped to now, pause and
     * hold; e.g. with t=1000, notBefore=5000 and hold=3000, at=5000 and it schedules 4000. If an
     * item is already due, it waits idle instead of 0. With no free items, it arms no timer.
     */
    fun kick(idle: Long = o.flushMs) {
        lock.withLock {
            val t = clock()
            var at = Long.MAX_VALUE
            for (x in items) {
                if (x.id !in inFlight) at = minOf(at, maxOf(x.notBefore, t, pause, hold))
            }
            if (at < Long.MAX_VALUE) schedule(if (at > t) at - t else idle)
        }
    }

    /**
     * Sends the identity route before the events route, and returns true only if something was
     * sent and every delivery succeeded.
     */
    suspend fun flushOnce(): Boolean = sending.withLock {
        var any = false
        var ok = true
        for (r in listOf(Route.IDENTITY, Route.EVENTS)) {
            val take = lock.withLock {
                val t = clock()
                // During pause or hold, both routes take nothing.
                if (t < pause || t < hold) return@withLock listOf<QItem>()
                val ready = items.filter { it.route == r && it.notBefore <= t && it.id !in inFlight }
                val out = mutableListOf<QItem>()
                var bytes = 0
                for (x in ready) {
                    if (out.size >= o.batchSize) break
                    // Measured as the UTF-8 byte length of the serialized data.
                    val size = utf8Size(x.data.toString())
                    // a batch stays under 400000 bytes unless a single item is larger
                    if (out.isNotEmpty() && bytes + size > Wire.BATCH_BYTES) break
                    bytes += size
                    out.add(x)
                }
                for (x in out) inFlight.add(x.id)
                out
            }
            if (take.isNotEmpty()) {
                any = true
                if (!deliver(r, take)) ok = false
            }
        }
        // Re-arms the timer for items left over or rescheduled by deliver.
        kick()
        any && ok
    }

    suspend fun flush(): Boolean {
        var any = false
        var n = 0
        // Bounded at 1000 passes, so the loop ends even if items keep arriving.
        while (n < 1000) {
            if (!flushOnce()) return any
            any = true
            n += 1
        }
        return any
    }

    private suspend fun deliver(r: Route, take: List<QItem>): Boolean {
        val reply = try {
            send(r, take.map { it.data })
        } catch (e: Throwable) {
            // A thrown send becomes status 0, which retryable treats as retryable with no server
            // wait.
            Reply(0, 0)
        }
        val s = reply.status
        return lock.withLock {
            val ids = take.map { it.id }.toSet()
            inFlight.removeAll(ids)
            val now = clock()
            if (s == Wire.OVER_CAP_STATUS) pause = now + o.overCapPauseMs
            if (retryable(s)) {
                val wait = when (s) {
                    // Only 429 and 503 use the server's wait, capped at backoffMaxMs.
                    429, 503 -> minOf(o.backoffMaxMs, reply.waitMs)
                    else -> 0L
                }
                if (wait > 0) hold = maxOf(hold, now + wait)
                for (x in items) {
                    if (x.id in ids) {
                        x.attempts += 1
                        // Failed items stay queued, not before the larger of the server wait and
                        // the jittered backoff.
                        x.notBefore = now + maxOf(wait, backoff(x.attempts))
                    }
                }
                write()
                false
            } else {
                // Success and final client errors both remove the items, so a final error drops
                // them without retry.
                items.removeAll { it.id in ids }
                write()
                true
            }
        }
    }

    private fun backoff(n: Int): Long {
        // With backoffMs=1000 and n=3, raw=4000, and the jitter factor in [0.5, 1) gives 2000 to
        // just under 4000.
        val raw = min(o.backoffMaxMs.toDouble(), o.backoffMs * 2.0.pow(n - 1))
        return (raw * (0.5 + Random.nextDouble() / 2)).toLong()
    }
}
