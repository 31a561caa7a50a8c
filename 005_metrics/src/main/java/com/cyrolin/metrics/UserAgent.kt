/*
 * Assembles one User-Agent string from caller-supplied platform facts: an OS-specific clause, a
 * cleaned app token and a library token, in browser order.
 */
package com.cyrolin.metrics

/**
 * Builds a browser-style User-Agent from already-detected parts.
 * The `{app}/{version}` token carries the app name and version.
 */
object UserAgent {

    fun build(
        os: String,
        osVersion: String,
        device: String,
        model: String,
        app: String,
        appVersion: String,
        library: String = Wire.LIB,
        libraryVersion: String = Wire.LIB_VERSION,
    ): String {
        // iOS and macOS clauses use underscores, so 17.4.1 becomes 17_4_1.
        val underscored = osVersion.replace('.', '_')
        // Matching is exact, so an os such as "iOS" falls to the Linux clause.
        val platform = when (os) {
            "ios" ->
                if (device == "tablet") "iPad; CPU OS $underscored like Mac OS X"
                else "iPhone; CPU iPhone OS $underscored like Mac OS X"

            "android" -> {
                // Tablets omit the "Mobile" token.
                val mobileToken = if (device == "tablet") "" else " Mobile"
                "Linux; Android $osVersion; ${model.trim()}$mobileToken"
            }

            "macos" -> "Macintosh; Intel Mac OS X $underscored"

            "windows" -> {
                // Collapse to major.minor ("10.0.19045" → "10.0").
                val nt = osVersion.split('.').take(2).joinToString(".").ifEmpty { "10.0" }
                "Windows NT $nt; Win64; x64"
            }

            else -> "X11; Linux x86_64"
        }
        // Slashes and parentheses are removed because they delimit tokens and the platform clause.
        val cleanApp = app.filterNot { it.isWhitespace() || it == '/' || it == '(' || it == ')' }
            .ifEmpty { "App" }
        val cleanVersion = appVersion.filterNot { it.isWhitespace() }.ifEmpty { "0" }
        // Example: android, 14, phone, "Pixel 8", "My App", 2.1 gives Mozilla/5.0 (Linux; Android
        // 14; Pixel 8 Mobile) MyApp/2.1 plus the library token.
        return "Mozilla/5.0 ($platform) $cleanApp/$cleanVersion $library/$libraryVersion"
    }
}
