/*
 * Builds and checks the raw values the metrics client sends: event ids, timestamps, request paths,
 * endpoint origins and JSON-ready property maps. It also holds the policy that turns HTTP statuses
 * into queue outcomes and retry delays. The object keeps no mutable state of its own beyond the
 * shared SecureRandom and a per-thread date formatter, so its functions can be called from any
 * thread in any order. Properties pass through jsonValue and jsonSafe before serialize and the
 * optional gzip, and outcome, backoff and retryAfterMs then steer redelivery.
 */
package com.cyrolin.metrics

import java.io.ByteArrayOutputStream
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.zip.GZIPOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

// Pure, dependency-free primitives: UUIDv7 event ids, ISO-8601 UTC timestamps, the
// batch envelope, FNV-1a + the uniform fraction for client-side rollout, the
// backoff+retry classifier with the special 402 over-cap response, and the
// placeholder-id set.
internal object Wire {
    const val LIBRARY = "mode-android"
    const val LIBRARY_VERSION = "0.2.0"
    const val PLATFORM = "android"
    const val EVENTS_PATH = "batch"
    const val IDENTITY_PATH = "i"
    const val FLAGS_PATH = "flags"
    const val MAX_EVENT_BYTES = 65_536
    const val MAX_ID_BYTES = 200
    const val MAX_NAME_BYTES = 200
    const val MAX_URL_BYTES = 4096
    const val COMPRESS_MIN_BYTES = 16_384
    const val OVER_CAP_STATUS = 402

    /** Result of a delivery attempt, derived from the HTTP status. */
    enum class Outcome { DELIVERED, DROPPED, OVER_CAP, RETRY }

    /**
     * The key is percent-encoded so that a key containing a slash or a query character stays one
     * path segment; "a/b" becomes "array/a%2Fb/config".
     */
    fun configPath(key: String): String = "array/${percentEncode(key)}/config"

    // ---- validation / normalization --------------------------------------------------

    /**
     * Placeholder values that are never accepted as ids. Ids are trimmed and
     * Locale.ROOT-lowercased before membership is checked.
     */
    val placeholderIds: Set<String> = setOf(
        "0", "null", "nil", "none", "undefined", "nan", "true", "false",
        "anonymous", "anon", "guest", "unknown", "distinct_id", "distinctid",
        "id", "[object object]", "email", "not_authenticated",
    )

    fun isValidId(id: String): Boolean {
        val t = id.trim()
        // Emptiness is judged after trimming, but the byte limit and the codepoint scan below use
        // the untrimmed id, so surrounding spaces count toward the 200-byte limit.
        if (t.isEmpty() || utf8Length(id) > MAX_ID_BYTES) return false
        // Reject any control/format codepoint (RTLO, ZWSP, NEL — all lossy to downstream systems).
        var i = 0
        // Walks by codepoint rather than by char, so a surrogate pair is classified as one
        // supplementary character and not as two halves.
        while (i < id.length) {
            val cp = id.codePointAt(i)
            when (Character.getType(cp)) {
                Character.CONTROL.toInt(),
                Character.FORMAT.toInt() -> return false
            }
            i += Character.charCount(cp)
        }
        // Locale.ROOT lowercase (no locale-dependent case folding).
        val key = t.lowercase(java.util.Locale.ROOT)
        // Reject well-known placeholder values.
        return key !in placeholderIds
    }

    fun utf8Length(s: String): Int = s.toByteArray(Charsets.UTF_8).size

    // SDK endpoints are origins (https://host[:port]); reject anything that isn't.
    fun origin(host: String): String? {
        // An unparseable string yields null instead of throwing, so callers get the same null for
        // every rejected endpoint.
        val u = runCatching { URI(host.trim()) }.getOrNull() ?: return null
        val scheme = u.scheme?.lowercase() ?: return null
        if (scheme != "https" && scheme != "http") return null
        val h = u.host
        if (h.isNullOrEmpty() || u.rawQuery != null || u.rawFragment != null ||
            u.rawUserInfo != null
        ) {
            return null
        }
        val path = u.rawPath ?: ""
        if (path.isNotEmpty() && path != "/") return null
        // URI.port is -1 when no port was written, so a port appears only when one was given
        // explicitly, and the scheme comes back lowercased.
        return "$scheme://$h${if (u.port >= 0) ":${u.port}" else ""}"
    }

    // ---- UUIDv7 ----------------------------------------------------------------------

    private val random = SecureRandom()

    /** A correctly-formed RFC-9562 §5.7 UUIDv7 (random payload). */
    fun uuidv7(millis: Long = System.currentTimeMillis()): String {
        // Bytes 0..5 stay zero here because v7 fills them with the timestamp, and the ten random
        // bytes land at 6..15.
        val b = ByteArray(16)
        val tail = ByteArray(10).also(random::nextBytes)
        System.arraycopy(tail, 0, b, 6, 10)
        return v7(millis, b)
    }

    /**
     * Deterministic UUIDv7 from a stable seed: the same seed and time always yield the same id,
     * so a retried event keeps its id.
     */
    fun keyedUUIDv7(millis: Long, seed: String): String {
        val b = ByteArray(16)
        // Only the first 10 of the 32 digest bytes are copied, and v7 then overwrites their
        // version and variant bits.
        val tail = sha256(seed.toByteArray(Charsets.UTF_8))
        System.arraycopy(tail, 0, b, 6, 10)
        return v7(millis, b)
    }

    private fun v7(millis: Long, b: ByteArray): String {
        // Negative times clamp to zero, and the low 48 bits are written big-endian into bytes
        // 0..5; millis 258 (0x102) gives b[4]=1 and b[5]=2.
        var t = max(0L, millis)
        for (i in 5 downTo 0) {
            b[i] = (t and 0xff).toByte()
            t = t ushr 8
        }
        // Byte 6 keeps its low nibble under a high nibble of 7, and byte 8 keeps its low six bits
        // under top bits 10. The third group therefore always starts with 7, and the fourth starts
        // with 8, 9, a or b.
        b[6] = (b[6].toInt() and 0x0F or 0x70).toByte() // version 7
        b[8] = (b[8].toInt() and 0x3F or 0x80).toByte() // variant 10
        // The 32 hex characters are cut 8-4-4-4-12 into the hyphenated form.
        val h = hex(b)
        return "${h.substring(0, 8)}-${h.substring(8, 12)}-${h.substring(12, 16)}-" +
            "${h.substring(16, 20)}-${h.substring(20)}"
    }

    // ---- hashing / dates / rollout ---------------------------------------------------

    /** SHA-256 digest of `data`. */
    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    fun sha256Hex(s: String): String =
        hex(sha256(s.toByteArray(Charsets.UTF_8)))

    fun hex(b: ByteArray): String {
        val sb = StringBuilder(b.size * 2)
        for (x in b) {
            // The mask removes sign extension, so the byte -1 becomes 255 and prints as "ff", with
            // the high nibble appended first.
            val v = x.toInt() and 0xff
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
        }
        return sb.toString()
    }

    private val HEX = "0123456789abcdef".toCharArray()

    // SimpleDateFormat is not thread-safe; one per thread, millisecond ISO.
    private val iso = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue() =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
    }

    /**
     * The Z in the pattern is a literal, and it is correct only because the formatter's zone is
     * UTC; timestamp(0) gives "1970-01-01T00:00:00.000Z".
     */
    fun timestamp(millis: Long): String = iso.get()!!.format(Date(millis))

    /** FNV-1a 32-bit hash over the string's UTF-16 chars. */
    fun fnv1a(s: String): Long {
        // The 64-bit literal is narrowed to Int so the multiply below wraps modulo 2^32, as the
        // 32-bit hash requires.
        var h = 0x811C9DC5L.toInt()
        for (ch in s) {
            h = h xor ch.code
            h *= 16777619
        }
        // The mask reads the signed Int as unsigned, so results lie in 0..4294967295 and
        // fraction's division by 2^32 stays below 1. The empty string hashes to 2166136261, a
        // fraction of about 0.504.
        return h.toLong() and 0xFFFFFFFFL
    }

    /** A stable fraction in [0,1) for rollout. */
    fun fraction(s: String): Double = fnv1a(s) / 4294967296.0

    // ---- queue / transport policy ----------------------------------------------------

    fun envelope(key: String, batch: List<Map<String, Any?>>, sentAt: Long): Map<String, Any> =
        linkedMapOf("key" to key, "sent_at" to timestamp(sentAt), "batch" to batch)

    /** Maps an HTTP status to the durable-queue outcome; 402 flags the over-cap gate. */
    fun outcome(status: Int): Outcome = when {
        // 402 is tested before the general client-error branch, so it becomes OVER_CAP rather than
        // DROPPED.
        status in 200..299 -> Outcome.DELIVERED
        status == OVER_CAP_STATUS -> Outcome.OVER_CAP
        // retry on: 5xx, 408 request-timeout, 429 rate-limit, and anything below 200.
        status >= 500 || status == 408 || status == 429 || status < 200 -> Outcome.RETRY
        else -> Outcome.DROPPED // 3xx and other client errors: a retry can't help
    }

    /** Full-jitter exponential backoff: random in [0.5, 1.0] of base·2^(attempt−1), capped. */
    fun backoff(attempt: Int, baseMs: Long, capMs: Long, jitter: Double = Math.random()): Long {
        // Attempts 0 and 1 both use the base delay, and each further attempt doubles it. With a
        // base of 1000, a cap of 30000 and a jitter of 0.5, attempt 3 gives a raw 4000 and a delay
        // of 3000 ms.
        val raw = baseMs * 2.0.pow(max(0, attempt - 1).toDouble())
        // The cap applies before jitter, so the result never exceeds capMs, and with the default
        // Math.random the factor lies in [0.5, 1.0).
        return (min(capMs.toDouble(), raw) * (0.5 + jitter / 2)).toLong()
    }

    /**
     * Parses a Retry-After (seconds) header into milliseconds; null if absent, unparseable,
     * or implausibly large. Digit-only so a server can't smuggle negative/overflow values.
     */
    fun retryAfterMs(header: String?): Long? {
        val v = header?.trim() ?: return null
        if (v.isEmpty() || v.length > 9) return null // at most 9 digits keeps *1000 far from overflow
        if (!v.all { it in '0'..'9' }) return null
        // Nine digits at most means the largest result is 999,999,999,000 ms; "30" gives 30000.
        return v.toLong() * 1000
    }

    // ---- JSON sanitization / transport protocol --------------------------------------

    /** A deep-JSON-safe copy of user properties (JSON types, ISO dates); drops unworkables. */
    fun jsonSafe(properties: Map<*, *>?): Map<String, Any> {
        // LinkedHashMap keeps the caller's key order in the output.
        val out = LinkedHashMap<String, Any>()
        properties?.forEach { (k, v) ->
            val key = k?.toString() ?: return@forEach
            // Null or blank keys and null values are skipped, so a property set to null is left
            // out rather than sent as JSON null.
            if (key.isBlank() || v == null) return@forEach
            // Values that jsonValue maps to null, such as NaN, are omitted entirely.
            jsonValue(v)?.let { out[key] = it }
        }
        return out
    }

    /**
     * Maps an arbitrary value to a JSON-safe value (or null to drop), recursing into collections.
     * Finite Double/Float only; NaN/±Inf never serialize, so they drop rather than mutate to 0.
     */
    fun jsonValue(value: Any?): Any? = when (value) {
        // Branch order matters: String comes before CharSequence, the specific numeric types come
        // before the generic Number case, and anything unmatched falls back to its toString.
        // Nested lists drop elements that map to null, so [1, NaN, 2] becomes [1, 2].
        null -> null
        is String, is Boolean -> value
        is Byte, is Short, is Int, is Long -> (value as Number).toLong()
        is Double -> value.takeIf { it.isFinite() }
        is Float -> value.takeIf { it.isFinite() }?.toDouble()
        is Number -> value.toDouble().takeIf { it.isFinite() }
        is CharSequence -> value.toString()
        is Date -> timestamp(value.time)
        is Calendar -> timestamp(value.timeInMillis)
        is UUID -> value.toString().lowercase()
        is Map<*, *> -> jsonSafe(value)
        is Iterable<*> -> value.mapNotNull(::jsonValue)
        is Array<*> -> value.mapNotNull(::jsonValue)
        is IntArray -> value.map(Int::toLong)
        is LongArray -> value.toList()
        is DoubleArray -> value.filter(Double::isFinite)
        is BooleanArray -> value.toList()
        else -> value.toString()
    }

    /** JSON-encode a value. */
    fun serialize(value: Any?): ByteArray = Json.bytes(value)

    /** gzip a body; null if the body is empty or compression fails. */
    fun gzip(data: ByteArray): ByteArray? {
        if (data.isEmpty()) return null
        return try {
            // The initial capacity is only a size guess, and the buffer grows as needed.
            val out = ByteArrayOutputStream(data.size / 4 + 64)
            // use closes the gzip stream, which writes the trailer, so the bytes must be read only
            // after it returns.
            GZIPOutputStream(out).use { it.write(data) }
            out.toByteArray()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Percent-encoding that leaves only ASCII letters and digits literal and
     * UTF-8-%XX-encodes every other byte (upper-case hex).
     */
    fun percentEncode(s: String): String {
        val sb = StringBuilder()
        for (b in s.toByteArray(Charsets.UTF_8)) {
            val c = b.toInt() and 0xFF
            // Only 0-9, A-Z and a-z pass through, and even '-', '.', '_' and '~' are escaped; "a
            // b" becomes "a%20b" and "é" becomes "%C3%A9".
            if (c in 0x30..0x39 || c in 0x41..0x5A || c in 0x61..0x7A) {
                sb.append(c.toChar())
            } else {
                sb.append('%').append(HEX[c ushr 4].uppercaseChar())
                    .append(HEX[c and 0x0F].uppercaseChar())
            }
        }
        return sb.toString()
    }
}
