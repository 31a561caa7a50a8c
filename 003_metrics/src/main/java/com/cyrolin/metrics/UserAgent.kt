/*
 * Assembles a Mozilla-style User-Agent from caller-supplied platform and app fields, keeping only
 * printable ASCII.
 */
package com.cyrolin.metrics

/**
 * Builds a browser-shaped User-Agent string from platform fields supplied by
 * the caller.
 */
object UserAgent {
    /**
     * `deviceType`: "phone" | "tablet" | "tv" | "desktop" (drives the Mobile/
     * SmartTV hint). `model` is the device model (e.g. "Pixel 8") or "".
     */
    fun build(
        osVersion: String,
        model: String,
        deviceType: String,
        appName: String,
        appVersion: String,
        library: String = Wire.LIBRARY,
        libraryVersion: String = Wire.LIBRARY_VERSION,
    ): String {
        val m = model.trim()
        // Tablet and desktop add no hint, "tv" adds SmartTV, and any other value adds Mobile.
        val type = when (deviceType) {
            "tablet" -> ""
            "tv" -> " SmartTV"
            "desktop" -> ""
            else -> " Mobile"
        }
        // Trim removes the leading space when the model is blank, so "" plus " Mobile" gives
        // "Mobile".
        val device = "$m$type".trim()
        val deviceHint = if (device.isEmpty()) "" else "; $device"
        val system = "Linux; Android $osVersion$deviceHint"
        // Spaces are stripped so the name stays one token, e.g. "My App" becomes "MyApp".
        val app = appName.replace(" ", "").ifEmpty { "App" }
        // Keep only printable ASCII characters.
        return "Mozilla/5.0 ($system) $app/$appVersion $library/$libraryVersion"
            .filter { it.code >= 0x20 && it.code < 0x7f }
    }
}
