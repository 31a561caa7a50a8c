package com.cyrolin.metrics

/** Route of a queued item. The wire letter is what's persisted. */
enum class Route(val wire: String, val path: String) {
    /**
     * Changing a letter breaks decoding of items already persisted.
     */
    IDENTITY("i", Wire.PATH_IDENTITY),
    EVENTS("e", Wire.PATH_EVENTS),
}
