/*
 * The properties of a $deep_link_opened event: the cleaned url, its scheme, host and path, and
 * whether the link started the app.
 */
package com.cyrolin.metrics

import android.net.Uri

internal object LinkParts {
    /**
     * Uri.parse never throws; parts a url lacks are sent as empty strings.
     */
    fun properties(url: String, cold: Boolean): Map<String, Any?> {
        val u = Uri.parse(url)
        return linkedMapOf(
            "url" to url,
            "scheme" to (u.scheme ?: ""),
            "host" to (u.host ?: ""),
            "path" to (u.path ?: ""),
            "cold_start" to cold,
        )
    }
}
