/*
 * Holds the event codes, timing and size limits, retry cap and href prefix that Recorder puts on
 * the wire.
 */
package com.cyrolin.metrics.replay

object Recording {
    const val PATH = "s"

    /** Wire event types and source discriminants. */
    const val META = 4
    const val SNAPSHOT = 2
    const val INCREMENTAL = 3
    const val CUSTOM = 5
    const val INTERACTION = 2
    const val TOUCH_MOVE = 6
    const val TOUCH_START = 7
    const val TOUCH_END = 9
    const val TAP = 2

    const val SNAPSHOT_MS = 1_000L
    const val FLUSH_MS = 5_000L
    /**
     * Recorder compares this against JSON string lengths, so it counts characters.
     */
    const val CHUNK_BYTES = 512 * 1024
    const val MAX_RETRY_CHUNKS = 3
    const val DRAG_SAMPLE_MS = 50L
    const val HREF_SCHEME = "app://"
}
