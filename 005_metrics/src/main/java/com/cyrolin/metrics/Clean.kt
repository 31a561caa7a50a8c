package com.cyrolin.metrics

/**
 * Shared "clean this value" primitives. The mask emits a fixed marker, never the
 * matched content. Bytes are compared as unsigned ints (0x00–0xff).
 */
object Clean {
    /**
     * Secret query/header keys, normalized by [normal]: names ending in "token",
     * "secret" or "signature", names containing "password", and an exact list.
     * [secretParam] adds an exact list of short generic parameter names.
     */
    fun secretKey(name: String): Boolean {
        val n = normal(name)
        return n.endsWith("token") || n.contains("password") || n.endsWith("secret") ||
            n.endsWith("signature") || n in SECRET_KEYS
    }

    fun secretParam(name: String): Boolean = secretKey(name) || normal(name) in SECRET_PARAMS

    /**
     * Strip secret-keyed parameters from a raw URL-ish string, or null when nothing
     * was removed. '?', '#', '&' and ';' separate segments; a segment is a parameter
     * when the text before its first '=' is a non-empty [nameChar] run. A removed
     * parameter that opened the string, the query or the fragment passes its '?' or
     * '#' on to the next kept '&'-joined segment; otherwise its separator is dropped
     * with it.
     */
    private fun stripSecrets(s: String): String? {
        // Without any '=' no parameter can be present, so the string is not split.
        if ('=' !in s) return null
        val parts = ArrayList<Pair<Char?, String>>()
        var start = 0
        var sep: Char? = null
        // Each part records the separator that came before it; the first part's separator is null.
        for (i in s.indices) {
            val c = s[i]
            if (c == '#' || c == '&' || c == ';' || c == '?') {
                parts.add(Pair(sep, s.substring(start, i)))
                sep = c
                start = i + 1
            }
        }
        parts.add(Pair(sep, s.substring(start)))

        val out = StringBuilder(s.length)
        var changed = false
        var pending = false
        var prevSep: Char? = null
        for ((p, segment) in parts) {
            val eq = segment.indexOf('=')
            // Leading spaces before the name are ignored, so " token=x" still counts as a
            // parameter.
            val key = if (eq >= 0) segment.substring(0, eq).trimStart() else ""
            val secret = key.isNotEmpty() && key.all { nameChar(it) } && secretParam(key)
            if (secret) {
                changed = true
                // A removed parameter that opened the string, query or fragment hands its
                // separator on: "?token=a&b=1" becomes "?b=1", and "x?token=1#f" becomes "x#f".
                if (p == null || p == '?' || p == '#') { pending = true; prevSep = p }
                continue
            }
            // A removed parameter at the very start hands on no separator: "token=a&b=1" becomes
            // "b=1".
            if (pending && p == '&') {
                if (prevSep != null) out.append(prevSep)
            } else if (p != null) {
                out.append(p)
            }
            pending = false
            prevSep = null
            out.append(segment)
        }
        return if (changed) out.toString() else null
    }

    private fun nameChar(c: Char): Boolean =
        c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c in "_-.[]\$%"

    private fun Int.hexVal(): Int = when (this) {
        in 0x30..0x39 -> this - 0x30
        in 0x61..0x66 -> this - 0x61 + 10
        in 0x41..0x46 -> this - 0x41 + 10
        else -> -1
    }

    /**
     * Single-pass decode of valid hex escapes only; malformed or truncated '%'
     * stays literal.
     */
    internal fun percentDecode(s: String): String {
        val b = s.encodeToByteArray()
        val tmp = ByteArray(b.size)
        var n = 0
        var i = 0
        while (i < b.size) {
            // An escape needs two more bytes after '%', so a trailing "%3" stays literal while
            // "%3D" becomes '='.
            val h = if (b[i].toInt() == 0x25 && i + 2 < b.size) b[i + 1].toInt().hexVal() else -1
            val l = if (h >= 0) b[i + 2].toInt().hexVal() else -1
            if (h >= 0 && l >= 0) {
                tmp[n++] = (h * 16 + l).toByte()
                i += 3
            } else {
                tmp[n++] = b[i]
                i++
            }
        }
        // Decoded bytes that are not valid UTF-8 come back as replacement characters.
        return tmp.copyOf(n).decodeToString()
    }

    private fun normal(name: String): String = asciiLower(name.trim().trimStart('$')).replace('-', '_')

    const val EMAIL = "[email]"

    /** Lowercase prefixes (post-trimStart) that mark a raw non-web link to mask whole. */
    private val CONTACT_SCHEMES =
        listOf("mailto:", "tel:", "sms:", "callto:")

    private val SECRET_KEYS =
        setOf("jwt", "otp", "one_time_code", "magic", "magic_link", "magiclink", "passwd", "pwd")

    private val SECRET_PARAMS =
        setOf("code", "auth", "key", "api_key", "apikey", "session", "sig")

    private fun byteAt(b: ByteArray, k: Int): Int = b[k].toInt() and 0xFF

    /**
     * Mask free text: a known contact-link scheme collapses to the scheme alone,
     * secret-keyed parameters are removed, then any email address (raw '@' or '%40')
     * becomes [EMAIL].
     */
    fun text(s: String): String {
        val lower = asciiLower(s.trimStart())
        // The whole link, including any address after the scheme, is replaced by the scheme alone:
        // "mailto:x" gives "mailto:".
        for (scheme in CONTACT_SCHEMES) if (lower.startsWith(scheme)) return scheme
        var kept = stripSecrets(s) ?: s
        // A secret behind one layer of percent-encoding ('%3D' instead of '=') is
        // stripped from the decoded form; the decoded form is kept only when that
        // removed something.
        if ('%' in kept) {
            val decoded = percentDecode(kept)
            // When every '%' is malformed, decoding changes nothing and the second strip is
            // skipped.
            if (decoded != kept) stripSecrets(decoded)?.let { kept = it }
        }
        return maskEmails(kept) ?: kept
    }

    private fun localChar(c: Int): Boolean =
        c.isAsciiAlnum() || c == 0x2E || c == 0x5F || c == 0x25 || c == 0x2B || c == 0x2D
    private fun domainChar(c: Int): Boolean = c.isAsciiAlnum() || c == 0x2E || c == 0x2D
    private fun Int.isAsciiAlnum(): Boolean = this in 0x30..0x39 || this in 0x61..0x7A || this in 0x41..0x5A

    /** Mask every email occurrence (raw '@' or '%40'), or null when none: the local part walks back over local
      * characters (not past a prior match), the domain forward over domain characters without trailing '.' or
      * '-', and only a non-empty local part with a TLD of at least 2 ASCII letters counts as an email, so
      * oci://ns/bucket/@scope/pkg stays intact. */
    internal fun maskEmails(s: String): String? {
        if ('@' !in s && "%40" !in s) return null
        val b = s.encodeToByteArray()
        val out = ArrayList<Byte>(b.size)
        var copied = 0
        var i = 0
        var found = false
        while (i < b.size) {
            // '%40' is the percent-encoded '@', so "a%40b.io" also masks to "[email]".
            val atLen = if (byteAt(b, i) == 0x40) 1 else if (i + 2 < b.size &&
                byteAt(b, i) == 0x25 && byteAt(b, i + 1) == 0x34 && byteAt(b, i + 2) == 0x30) 3 else 0
            if (atLen == 0) { i++; continue }
            var l = i
            // Stopping at copied keeps the local part out of text that a previous match already
            // replaced.
            while (l > copied && localChar(byteAt(b, l - 1))) l--
            var r = i + atLen
            val rStart = r
            while (r < b.size && domainChar(byteAt(b, r))) r++
            while (r > rStart && (byteAt(b, r - 1) == 0x2E || byteAt(b, r - 1) == 0x2D)) r--
            val domain = b.copyOfRange(rStart, r).decodeToString()
            val dot = domain.lastIndexOf('.')
            // dot > 0 requires a label before the last dot, so "a@.com" is not masked.
            val tld = dot > 0 && domain.length - dot - 1 >= 2 &&
                domain.substring(dot + 1).all { it in 'a'..'z' || it in 'A'..'Z' }
            if (l < i && tld) {
                for (k in copied until l) out.add(b[k])
                for (x in EMAIL.encodeToByteArray()) out.add(x)
                copied = r
                i = r
                found = true
            } else {
                // Not an email: step past only the marker so a later address in the same text can
                // still match.
                i += atLen
            }
        }
        if (!found) return null
        for (k in copied until b.size) out.add(b[k])
        return out.toByteArray().decodeToString()
    }
}
