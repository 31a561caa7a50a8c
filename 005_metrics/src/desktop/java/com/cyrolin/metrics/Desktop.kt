package com.cyrolin.metrics

/** Canonical desktop platform token ("macos" | "windows" | "linux") for a raw `os.name`; defaults to the running system's. */
fun desktopPlatform(osName: String = System.getProperty("os.name") ?: ""): String {
    val n = osName.lowercase()
    return when {
        n.startsWith("mac") || n.contains("darwin") -> "macos"
        // Any name not matched above, including unknown systems, maps to "linux".
        n.startsWith("windows") -> "windows"
        else -> "linux"
    }
}
