/*
 * Sanitizes captured property values before they are sent: properties drops entries whose key
 * looks secret and passes each value to value, which recurses through lists and nested maps and
 * sends strings to text. For a string, text keeps only the scheme of a contact URI, removes
 * secret-named query or fragment parameters from both the raw and the percent-decoded form, then
 * replaces email-like spans with EMAIL. scrub works alone, using regexes to shorten free text. The
 * object holds no state.
 */
package com.cyrolin.metrics

import java.io.ByteArrayOutputStream
import java.util.Locale

/** Drops secret keys and masks secrets and emails in captured property values, including list items and nested maps. */
internal object Clean {

    /**
     * text returns only the matched scheme, so whatever follows it is dropped entirely.
     */
    private val CONTACT_SCHEMES = listOf("mailto:", "tel:", "sms:", "callto:")

    fun secretKey(name: String): Boolean {
        // Normalizes before matching, so "$Auth-Token" becomes "auth_token" and is caught by the
        // "token" suffix.
        val n = name.trim().trimStart('$').lowercase().replace('-', '_')
        return n.endsWith("token") || n.contains("password") || n.endsWith("secret") ||
            n.endsWith("signature") ||
            n in setOf("jwt", "otp", "one_time_code", "magic", "magic_link", "magiclink", "passwd", "pwd")
    }

    fun secretParam(name: String): Boolean {
        val n = name.trim().trimStart('$').lowercase().replace('-', '_')
        // Every key that secretKey rejects also counts as a secret parameter; the short generic
        // names below count only inside URL parameters.
        if (secretKey(n)) return true
        return n in setOf("code", "auth", "key", "api_key", "apikey", "session", "sig")
    }

    /**
     * ASCII letters and digits plus the listed symbols, so names like "a[0]" or percent-encoded
     * names still qualify.
     */
    private fun Char.nameChar(): Boolean =
        (code < 128 && (isLetter() || isDigit())) || this in "_-.[]\$%"

    /**
     * Returns null when there is no '=' or the name holds a character outside nameChar, so prose
     * containing '=' is not taken as a parameter.
     */
    private fun paramName(segment: String): String? {
        val eq = segment.indexOf('=')
        if (eq < 0) return null
        val name = segment.substring(0, eq).trimStart(' ', '\t')
        if (name.isEmpty() || name.any { !it.nameChar() }) return null
        return name
    }

    /**
     * Splits at every ?, &, ; and #, pairing each body with the delimiter before it. A secret
     * parameter is dropped with its delimiter, and if it opened the string, query or fragment,
     * that opener moves to the next kept '&' parameter. For "/p?token=x&a=1" the bodies are "/p",
     * "token=x" and "a=1"; the token is dropped, pending holds '?', and the result is "/p?a=1".
     * Returns null when nothing was dropped.
     */
    private fun stripParams(s: String): String? {
        if ('=' !in s) return null
        val delims = ArrayList<Char?>()
        val bodies = ArrayList<String>()
        var start = 0
        var delimiter: Char? = null
        for (i in s.indices) {
            val c = s[i]
            if (c == '?' || c == '&' || c == ';' || c == '#') {
                delims.add(delimiter)
                bodies.add(s.substring(start, i))
                delimiter = c
                start = i + 1
            }
        }
        // Records the text after the last delimiter.
        delims.add(delimiter)
        bodies.add(s.substring(start))

        val sb = StringBuilder()
        var changed = false
        var pending = false
        var pendingOpener: Char? = null
        for (k in bodies.indices) {
            val delim = delims[k]
            val body = bodies[k]
            val name = paramName(body)
            if (name != null && secretParam(name)) {
                changed = true
                // A dropped parameter after '&' or ';' simply vanishes along with its delimiter.
                if (delim == null || delim == '?' || delim == '#') {
                    pending = true
                    pendingOpener = delim
                }
            } else {
                if (pending && delim == '&') {
                    pendingOpener?.let { sb.append(it) }
                } else if (delim != null) {
                    sb.append(delim)
                }
                pending = false
                pendingOpener = null
                sb.append(body)
            }
        }
        return if (changed) sb.toString() else null
    }

    /**
     * Maps an ASCII hex digit of either case to 0..15, and anything else to -1.
     */
    private fun hexValue(b: Int): Int =
        when (b) {
            in 0x30..0x39 -> b - 0x30
            in 0x61..0x66 -> b - 0x61 + 10
            in 0x41..0x46 -> b - 0x41 + 10
            else -> -1
        }

    /**
     * Decodes %XX escapes at the UTF-8 byte level and copies malformed escapes through literally;
     * the decoded bytes are then read back as UTF-8.
     */
    private fun percentDecode(s: String): String {
        val b = s.toByteArray(Charsets.UTF_8)
        val out = ByteArrayOutputStream(b.size)
        var i = 0
        while (i < b.size) {
            val c = b[i].toInt() and 0xFF
            if (c == 0x25 && i + 2 < b.size) {
                val h = hexValue(b[i + 1].toInt() and 0xFF)
                val l = hexValue(b[i + 2].toInt() and 0xFF)
                if (h >= 0 && l >= 0) {
                    out.write(h * 16 + l)
                    i += 3
                    continue
                }
            }
            out.write(c)
            i++
        }
        return String(out.toByteArray(), Charsets.UTF_8)
    }

    private fun localChar(c: Int): Boolean =
        c in 0x30..0x39 || c in 0x41..0x5A || c in 0x61..0x7A ||
            c == 0x2E || c == 0x5F || c == 0x25 || c == 0x2B || c == 0x2D

    private fun domainChar(c: Int): Boolean =
        c in 0x30..0x39 || c in 0x41..0x5A || c in 0x61..0x7A || c == 0x2E || c == 0x2D

    private fun maskEmails(s: String): String? {
        if ('@' !in s && "%40" !in s) return null
        val b = s.toByteArray(Charsets.UTF_8).map { it.toInt() and 0xFF }
        val out = ByteArrayOutputStream(b.size)
        var copied = 0
        var i = 0
        var changed = false
        while (i < b.size) {
            val atLen: Int
            when {
                b[i] == 0x40 -> atLen = 1
                i + 2 < b.size && b[i] == 0x25 && b[i + 1] == 0x34 && b[i + 2] == 0x30 -> atLen = 3
                else -> {
                    i++
                    continue
                }
            }
            var left = i
            // Stopping at copied keeps a new match from reaching back into a span that was already
            // replaced.
            while (left > copied && localChar(b[left - 1])) left--
            val domainStart = i + atLen
            var right = domainStart
            while (right < b.size && domainChar(b[right])) right++
            while (right > domainStart && (b[right - 1] == 0x2E || b[right - 1] == 0x2D)) right--

            val domain = b.subList(domainStart, right)
            var tldOK = false
            val dot = domain.lastIndexOf(0x2E)
            if (dot >= 0) {
                val tld = domain.subList(dot + 1, domain.size)
                tldOK = dot > 0 && tld.size >= 2 &&
                    tld.all { (it in 0x41..0x5A) || (it in 0x61..0x7A) }
            }
            if (left < i && tldOK) {
                for (k in copied until left) out.write(b[k])
                out.write(EMAIL.toByteArray(Charsets.UTF_8))
                copied = right
                i = right
                changed = true
            } else {
                // A rejected marker is skipped by itself, and scanning goes on after it.
                i += atLen
            }
        }
        if (!changed) return null
        // Copies the unmatched tail after the last replacement.
        for (k in copied until b.size) out.write(b[k])
        return String(out.toByteArray(), Charsets.UTF_8)
    }

    fun text(s: String): String {
        val lower = s.trimStart().lowercase()
        for (scheme in CONTACT_SCHEMES) {
            if (lower.startsWith(scheme)) return scheme
        }
        // The decoded form is used only when it has a secret parameter of its own to strip;
        // otherwise the encoded text is kept as is.
        var kept = stripParams(s) ?: s
        if ('%' in kept) {
            val decoded = percentDecode(kept)
            if (decoded != kept) {
                stripParams(decoded)?.let { kept = it }
            }
        }
        return maskEmails(kept) ?: kept
    }

    /**
     * Types other than strings, lists and maps pass through unchanged.
     */
    fun value(v: Any?): Any? =
        when (v) {
            is String -> text(v)
            is List<*> -> v.map { value(it) }
            is Map<*, *> -> properties(v)
            else -> v
        }

    /**
     * Null keys are skipped and other keys go through toString; if two keys give the same string,
     * the later value wins. The linked map keeps input order.
     */
    fun properties(map: Map<*, *>): Map<String, Any?> {
        val out = linkedMapOf<String, Any?>()
        for ((k, v) in map) {
            val key = k?.toString() ?: continue
            if (secretKey(key)) continue
            out[key] = value(v)
        }
        return out
    }

    /** Replaces emails and long digit runs, collapses whitespace and caps the result at 80 characters. */
    fun scrub(s: String): String =
        s.replace(Regex("\\S+@\\S+\\.\\S+"), "*")
            .replace(Regex("\\d[\\d\\s-]{7,}\\d"), "*")
            .replace(Regex("\\s+"), " ").trim().take(80)

    /**
     * Placeholder that maskEmails writes in place of each matched address.
     */
    const val EMAIL = "[email]"
}
