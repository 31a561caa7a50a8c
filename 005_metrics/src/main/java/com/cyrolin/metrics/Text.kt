package com.cyrolin.metrics

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** A version-7 UUID: 48 bits of Unix milliseconds, then random bits. */
internal fun uuidv7(ms: Long = systemTimeMs()): String {
    val b = randomBytes(16)
    for (i in 0 until 6) b[i] = (ms ushr (40 - 8 * i)).toByte()
    b[6] = (0x70 or (b[6].toInt() and 0x0f)).toByte()
    b[8] = (0x80 or (b[8].toInt() and 0x3f)).toByte()
    val hex = b.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-" +
        "${hex.substring(16, 20)}-${hex.substring(20)}"
}

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

/** UTC time with milliseconds, e.g. "2024-05-01T12:00:00.000Z". */
internal fun isoTime(ms: Long): String = ISO.format(Instant.ofEpochMilli(ms))

/** True for a blank id or a placeholder such as "null" or "anonymous". */
internal fun badId(id: String?): Boolean =
    id.isNullOrBlank() || id.trim().lowercase() in Wire.PLACEHOLDER_IDS

/** A stable value in [0, 1) for [s] (FNV-1a), so a session is sampled the same way each time. */
internal fun fraction(s: String): Double {
    var h = 0x811c9dc5.toInt()
    for (b in s.encodeToByteArray()) h = (h xor (b.toInt() and 0xff)) * 0x01000193
    return (h.toLong() and 0xffffffffL) / 4294967296.0
}

private val DIGITS = Regex("\\d{9,}")
private val SPACE = Regex("\\s+")

/** Free text made safe to send: e-mail addresses and long digit runs masked, whitespace collapsed, cut at [max]. */
internal fun scrubText(s: String, max: Int = 255): String =
    (Clean.maskEmails(s) ?: s).replace(DIGITS, "[number]").replace(SPACE, " ").trim().take(max)

/** Percent-encodes everything but the RFC 3986 unreserved characters. */
internal fun encodeComponent(s: String): String {
    val out = StringBuilder()
    for (b in s.encodeToByteArray()) {
        val c = b.toInt() and 0xff
        if (c in 0x30..0x39 || c in 0x41..0x5a || c in 0x61..0x7a || c.toChar() in "-._~") out.append(c.toChar())
        else out.append('%').append("%02X".format(c))
    }
    return out.toString()
}

/** A query name or value decoded: '+' is a space, malformed escapes stay as written. */
internal fun decodeQuery(s: String): String = Clean.percentDecode(s.replace('+', ' '))

/** Lowercases A-Z only, whatever the default locale. */
internal fun asciiLower(s: String): String =
    String(CharArray(s.length) { i -> s[i].let { if (it in 'A'..'Z') it + 32 else it } })

internal fun utf8Size(s: String): Int = s.encodeToByteArray().size
