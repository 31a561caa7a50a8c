/*
 * Memoizes encoded image strings per key in an access-ordered LinkedHashMap; both methods
 * synchronize on the object.
 */
package com.cyrolin.metrics.replay

import java.util.LinkedHashMap

/** A small LRU of encoded image payloads by key, so the same image is not re-encoded
 *  on every capture. It holds at most [LIMIT] entries. */
object ImageCache {
  private const val LIMIT = 100
  private val entries = LinkedHashMap<String, String>(LIMIT, 0.75f, true)

  @Synchronized
  fun dataUrl(key: String?, encode: () -> String?): String? {
    // A null key always encodes and never caches the result.
    if (key != null) entries[key]?.let { return it }
    val data = try {
      encode()
    } catch (_: Throwable) {
      // A throwing or null encode is not cached, so the next call tries again.
      null
    } ?: return null
    if (key != null) {
      entries[key] = data
      // Evict the least recently used entry.
      if (entries.size > LIMIT) entries.remove(entries.keys.first())
    }
    return data
  }

  @Synchronized
  fun clear() = entries.clear()
}
