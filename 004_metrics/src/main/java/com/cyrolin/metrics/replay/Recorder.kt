/*
 * Records screen-replay events for the current session and uploads them in chunks through the
 * ReplaySource. meta, snapshot, touch and drag first check settings(), then push an event under
 * the shared lock, where follow detects a session change and seal moves the buffer into the outbox
 * as a numbered chunk. flush takes the outbox and hands it to sendAll, which posts the chunks one
 * at a time and requeues retryable ones. After a session change or restartWindow, a meta event
 * must come first, because snapshots and touches are ignored while needMeta is set.
 */
package com.cyrolin.metrics.replay

import java.net.URLEncoder

/**
 * Buffers replay events for the current session, seals them into chunks and posts them
 * through the [ReplaySource].
 */
class Recorder(
    private val source: ReplaySource,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Guards every mutable field below, while network posts and done callbacks run outside it.
    private val lock = Any()
    // buffer holds the events of the chunk being built, outbox holds sealed chunks waiting to be
    // posted, and bytes is the summed JSON string length of buffer.
    private val buffer = ArrayList<Map<String, Any>>()
    private val outbox = ArrayList<Map<String, Any>>()
    private var bytes = 0
    // Timestamp of the first event in the current buffer, used by seal's minimum-duration check.
    private var bufferAt = 0L
    private var session = ""
    private var sessionStart = 0L
    private var distinct = ""
    private var window = ""
    private var seq = 0
    private var last = ""
    private var frames: List<Wireframe> = emptyList()
    private var needMeta = true
    private var stopped = false
    // Set while a sendAll chain runs, so that only one chain posts at a time.
    private var sending = false
    private var lastDrag = 0L

    /** Local switch; when false no settings are returned and nothing is recorded. */
    @Volatile
    var enabled: Boolean = true

    // Returns null when disabled, stopped or without state, when not granted, opted out or
    // unsampled, without a session id or a valid distinct id, or when the remote settings are
    // absent or do not sample this session.
    fun settings(): RecordingSettings? = when {
        !enabled || synchronized(lock) { stopped } -> null
        else -> {
            val state = source.state() ?: return null
            val sid = state.sessionId
            when {
                !(state.granted && !state.optedOut && state.sampled) -> null
                sid.isNullOrEmpty() || !Ids.valid(state.distinctId) -> null
                else -> {
                    val settings = RecordingSettings.from(source.recordingRemote(), source.options)
                        ?: return null
                    if (!settings.samples(sid)) null else settings
                }
            }
        }
    }

    val active: Boolean get() = settings() != null

    fun needsMeta(): Boolean {
        // An unknown session counts as needing a meta event.
        val sid = source.state()?.sessionId ?: return true
        return synchronized(lock) { needMeta || session != sid }
    }

    // Callers hold lock. With minDurationMs 3000 and sessionStart 1000, a buffer starting at 2500
    // is held back at time 3500 (gaps 1500 and 2500) but sealed at 4200 (gap 3200); dropHeld drops a
    // held-back buffer instead.
    private fun seal(s: RecordingSettings, dropHeld: Boolean = false) {
        if (buffer.isEmpty()) return
        val t = now()
        // Sessions still shorter than the minimum duration are not sealed yet.
        if (s.minDurationMs > 0 && bufferAt - sessionStart < s.minDurationMs &&
            t - sessionStart < s.minDurationMs
        ) {
            if (dropHeld) {
                buffer.clear()
                bytes = 0
            }
            return
        }
        // Chunk numbers count up from 0 within a session.
        val number = seq
        seq += 1
        outbox += linkedMapOf(
            "key" to source.key, "sent_at" to Ids.timestamp(t), "session_id" to session,
            "window_id" to window, "distinct_id" to distinct, "seq" to number,
            "events" to ArrayList(buffer),
        )
        buffer.clear()
        bytes = 0
    }

    // Returns true only on a session change, which starts a new window id, resets seq and the
    // duplicate-frame key, and requires a new meta.
    private fun follow(s: RecordingSettings, st: ReplayState): Boolean {
        val sid = st.sessionId ?: return false
        if (sid == session) return false
        // Seal what is left of the previous session before switching.
        if (session.isNotEmpty()) seal(s, dropHeld = true)
        session = sid
        sessionStart = st.sessionStartMs ?: now()
        window = Ids.uuidv7(now())
        seq = 0
        last = ""
        needMeta = true
        return true
    }

    private fun push(s: RecordingSettings, st: ReplayState, event: Map<String, Any>): Boolean {
        val moved = follow(s, st)
        // Non-meta events are dropped while a meta is pending, but moved is still returned so the
        // caller flushes the previous session's sealed chunk.
        if (needMeta && event["type"] != Recording.META) return moved
        distinct = st.distinctId
        if (buffer.isEmpty()) bufferAt = (event["timestamp"] as Number).toLong()
        buffer += event
        bytes += ReplayJson.write(event).length
        // Seal once the buffer reaches the chunk size.
        if (bytes >= Recording.CHUNK_BYTES) { seal(s); return true }
        return moved
    }

    fun meta(screen: String, width: Int, height: Int, at: Long = now()) {
        val s = settings() ?: return
        val st = source.state() ?: return
        val sent = synchronized(lock) {
            // follow runs before needMeta is cleared, so a session switch here cannot set it
            // again, and the follow inside push then sees no change.
            follow(s, st); needMeta = false; last = ""
            push(s, st, linkedMapOf(
                "type" to Recording.META, "timestamp" to at,
                "data" to linkedMapOf("href" to Recording.HREF_SCHEME + encode(screen), "width" to width, "height" to height),
            ))
        }
        if (sent) flush()
    }

    fun snapshot(wireframes: List<Wireframe>, at: Long = now()): Boolean {
        val s = settings() ?: return false
        val st = source.state() ?: return false
        val json = wireframes.map { it.json() }
        val key = ReplayJson.write(json)
        var send = false
        val kept = synchronized(lock) {
            // Frames before the meta or from another session are not kept, and false tells the
            // caller so.
            if (needMeta || session != st.sessionId) false
            // Frames identical to the last one are skipped.
            else if (key == last) false
            else {
                // The frames are also kept for hit to map touch points to wireframe ids.
                last = key; frames = wireframes
                send = push(s, st, linkedMapOf(
                    "type" to Recording.SNAPSHOT, "timestamp" to at,
                    "data" to linkedMapOf("wireframes" to json, "initialOffset" to linkedMapOf("top" to 0, "left" to 0)),
                ))
                true
            }
        }
        if (send) flush()
        return kept
    }

    fun hit(x: Int, y: Int): Int = synchronized(lock) {
        // Later wireframes are checked first, so the last drawn frame containing the point wins;
        // bounds are half-open, so x 10 with width 20 covers 10 to 29.
        for (w in frames.asReversed()) {
            if (x >= w.x && y >= w.y && x < w.x + w.width && y < w.y + w.height) return w.id
        }
        0
    }

    fun touch(type: Int, x: Double, y: Double, at: Long = now()) {
        val s = settings() ?: return
        val st = source.state() ?: return
        val px = Math.round(x).toInt(); val py = Math.round(y).toInt()
        val sent = synchronized(lock) {
            // This returns from touch itself, because synchronized is inline, and the lock is
            // released.
            if (needMeta || session != st.sessionId) return
            push(s, st, linkedMapOf(
                "type" to Recording.INCREMENTAL, "timestamp" to at,
                "data" to linkedMapOf("source" to Recording.INTERACTION, "type" to type, "id" to hit(px, py), "x" to px, "y" to py),
            ))
        }
        if (sent) flush()
    }

    fun drag(x: Double, y: Double, at: Long = now()) {
        val s = settings() ?: return
        val st = source.state() ?: return
        val sent = synchronized(lock) {
            if (needMeta || session != st.sessionId) return
            // Drag events are throttled to one per DRAG_SAMPLE_MS.
            if (at - lastDrag < Recording.DRAG_SAMPLE_MS) return
            lastDrag = at
            push(s, st, linkedMapOf(
                "type" to Recording.INCREMENTAL, "timestamp" to at,
                "data" to linkedMapOf("source" to Recording.TOUCH_MOVE, "positions" to listOf(linkedMapOf("x" to Math.round(x).toInt(), "y" to Math.round(y).toInt(), "id" to 0, "timeOffset" to 0))),
            ))
        }
        if (sent) flush()
    }

    fun flush(dropHeld: Boolean = false, done: (() -> Unit)? = null) {
        val s = settings()
        val out = synchronized(lock) {
            if (s != null) {
                seal(s, dropHeld)
                // If a chain is already sending, the outbox stays put for a later flush.
                if (!sending && outbox.isNotEmpty()) {
                    sending = true
                    ArrayList(outbox).also { outbox.clear() }
                } else null
            } else {
                // Pending data is dropped once recording is stopped, disabled or not permitted.
                val st = source.state()
                // clear resets the buffer and outbox but leaves seq and sending alone.
                if (stopped || !enabled || st == null || st.optedOut || !st.granted) clear()
                null
            }
        }
        // done is invoked at once when there is nothing to post.
        if (out == null) { done?.invoke(); return }
        sendAll(out, 0, ArrayList(), done)
    }

    /**
     * Posts the chunks one after another. A 402 stops recording; up to MAX_RETRY_CHUNKS chunks
     * with retryable failures are put back at the front of the outbox.
     */
    private fun sendAll(out: List<Map<String, Any>>, i: Int, again: ArrayList<Map<String, Any>>, done: (() -> Unit)?) {
        if (i >= out.size) {
            // Retried chunks go in front of chunks sealed during sending, so they are posted first
            // next time.
            synchronized(lock) { outbox.addAll(0, again); sending = false }
            done?.invoke(); return
        }
        val chunk = out[i]
        // The next chunk is posted only from this callback, so posts are strictly sequential.
        source.post(chunk) { code ->
            if (code == 402) {
                synchronized(lock) { stopped = true; clear(); sending = false }
                done?.invoke()
            } else {
                // Codes 0, 408, 429 and 5xx are retried, so 503 is retried but 400 is dropped;
                // past MAX_RETRY_CHUNKS, further failures are dropped.
                val retry = code == 0 || code == 408 || code == 429 || code >= 500
                if (retry && again.size < Recording.MAX_RETRY_CHUNKS) again += chunk
                sendAll(out, i + 1, again, done)
            }
        }
    }

    // Only demands a fresh meta; the window id and seq are kept.
    fun restartWindow() { synchronized(lock) { needMeta = true } }

    private fun clear() {
        buffer.clear(); outbox.clear(); bytes = 0; last = ""; needMeta = true
    }

    val buffered: Int get() = synchronized(lock) { buffer.size }

    // URLEncoder writes spaces as "+", so "Home Screen" becomes "Home%20Screen".
    private fun encode(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
