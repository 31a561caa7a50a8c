/*
 * Checks caller-supplied ids and makes UUIDv7 ids and UTC ISO-8601 millisecond timestamps.
 */
package com.cyrolin.metrics.replay

import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Helpers shared by the replay primitives. */
object Ids {
  /** Ids refused as placeholders, compared trimmed and lowercased; empty and oversized
   *  ids are refused as well. */
  private val placeholders = setOf(
    "0", "null", "nil", "none", "undefined", "nan", "true", "false",
    "anonymous", "anon", "guest", "unknown",
    "distinct_id", "distinctid", "id",
    "[object object]", "email", "not_authenticated",
  )

  fun valid(id: String): Boolean {
    val t = id.trim()
    // Emptiness is judged on the trimmed id. The 200-byte limit counts the UTF-8 bytes of the
    // untrimmed id, so surrounding spaces count toward it.
    if (t.isEmpty() || id.toByteArray().size > 200) return false
    return t.lowercase() !in placeholders
  }

  private val random = SecureRandom()

  /** A random UUIDv7 carrying `millis` as its timestamp. */
  fun uuidv7(millis: Long): String {
    val b = ByteArray(16)
    random.nextBytes(b)
    // The first six bytes hold the low 48 bits of millis, big-endian; for example, 0x019000000001
    // gives 01 90 00 00 00 01.
    for (i in 0 until 6) b[i] = (millis ushr (8 * (5 - i))).toByte()
    // This sets the version nibble to 7 and the top two bits of byte 8 to 10. The remaining bytes
    // keep their random values.
    b[6] = ((b[6].toInt() and 0x0F) or 0x70).toByte()
    b[8] = ((b[8].toInt() and 0x3F) or 0x80).toByte()
    val h = b.joinToString("") { String.format(Locale.ROOT, "%02x", it.toInt() and 0xFF) }
    return "${h.substring(0, 8)}-${h.substring(8, 12)}-${h.substring(12, 16)}" +
      "-${h.substring(16, 20)}-${h.substring(20)}"
  }

  fun timestamp(millis: Long): String {
    // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
    val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
    f.timeZone = TimeZone.getTimeZone("UTC")
    return f.format(Date(millis))
  }
}
