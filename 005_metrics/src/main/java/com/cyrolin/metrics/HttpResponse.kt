/*
 * Holds a reply's status, headers and optional body, with headers found by name regardless of
 * case.
 */
package com.cyrolin.metrics

public class HttpResponse(
    public val status: Int,
    public val headers: Map<String, String> = emptyMap(),
    public val body: String? = null,
) {
    /**
     * Returns the first entry whose key matches ignoring case, or null when none does.
     */
    public fun header(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
}
