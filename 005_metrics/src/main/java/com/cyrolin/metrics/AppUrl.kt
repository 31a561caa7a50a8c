package com.cyrolin.metrics

/** Parsed app URL: lowercases scheme and host and splits off query and fragment. */
class AppUrl private constructor(
    /** Lowercased scheme without the colon ("https", "myapp"). */
    val scheme: String,
    /** Lowercased host: IPv6 brackets kept, port stripped, userinfo stripped; "" when no authority. */
    val host: String,
    /** Path from the authority to the query (leading slash kept), fragment removed. */
    val path: String,
    /** Raw query string (no '?'), fragment removed; "" when none. */
    val query: String,
    /** "scheme:" followed by everything before the query. */
    val base: String,
    /** "#…" including the '#'; "" when none. */
    val fragment: String = "",
) {
    /** Query parameters in document order: decoded name and value plus the raw segment. */
    fun pairs(): List<Triple<String, String, String>> {
        if (query.isEmpty()) return emptyList()
        // Empty segments from "&&" or a trailing '&' are dropped; a segment without '=' gets the
        // value "".
        return query.split('&').filter { it.isNotEmpty() }.map { seg ->
            val eq = seg.indexOf('=')
            val key = if (eq < 0) seg else seg.substring(0, eq)
            val value = if (eq < 0) "" else seg.substring(eq + 1)
            Triple(decodeQuery(key), decodeQuery(value), seg)
        }
    }

    companion object {
        private val SCHEME = Regex("^[A-Za-z][A-Za-z0-9+.-]*:")

        fun parse(url: String?): AppUrl? {
            if (url.isNullOrBlank()) return null
            val s = url.trim()
            val schemeMatch = SCHEME.find(s) ?: return null
            val scheme = schemeMatch.value.dropLast(1).lowercase()
            var rest = s.substring(schemeMatch.value.length)

            // The fragment is cut off first so a '?' inside it never starts a query: "a:x#f?y"
            // gives query "" and fragment "#f?y".
            val hashAt = rest.indexOf('#')
            val fragment = if (hashAt >= 0) rest.substring(hashAt) else ""
            if (hashAt >= 0) rest = rest.substring(0, hashAt)
            val queryAt = rest.indexOf('?')
            val qp = if (queryAt >= 0) rest.substring(0, queryAt) else rest
            val query = if (queryAt >= 0) rest.substring(queryAt + 1) else ""

            var host = ""
            var path = qp
            if (qp.startsWith("//")) {
                val auth = qp.substring(2)
                val slash = auth.indexOf('/')
                val authority = if (slash >= 0) auth.substring(0, slash) else auth
                path = if (slash >= 0) auth.substring(slash) else ""
                // The last '@' ends the userinfo, so an authority of "u@v@h" yields host "h".
                val host0 = authority.substringAfterLast('@')
                // Bracketed IPv6 keeps its brackets and drops any port after ']'; otherwise the
                // first ':' starts the port: "[::1]:80" gives "[::1]".
                host = if (host0.startsWith("[")) host0.substringBefore(']') + "]" else host0.substringBefore(':')
                host = host.lowercase()
            }

            // Base uses the lowercased scheme but keeps the authority and path in their original
            // case.
            return AppUrl(scheme, host, path, query, "$scheme:$qp", fragment)
        }
    }
}
