/*
 * Supplies app and platform details on the desktop JVM. App fields take the options first, then
 * fall back to the app id or the package manifest, and the user agent is built once from them.
 * Locale, timezone, screen and the device map are read from the JDK and AWT on each call. With no
 * display, or when a lookup throws, these give zeros or leave keys out.
 */
package com.cyrolin.metrics

import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.util.Locale
import java.util.TimeZone

/** JVM/desktop PlatformInfo — locale/timezone/screen from the AWT/JDK. */
internal class DesktopPlatform(
    private val appId: String,
    private val o: ModeOptions,
) : PlatformInfo {
    override val platform: String = desktopPlatform()
    /**
     * For app id "com.example.notes" the fallback name is "notes"; an id with no dot is used
     * whole.
     */
    override val appName: String = o.appName ?: appId.substringAfterLast('.')
    /**
     * Falls back to the manifest implementation version of this class's package, then to "0".
     */
    override val appVersion: String = o.appVersion ?: javaClass.getPackage()?.implementationVersion ?: "0"
    override val appBuild: String = o.appBuild ?: appVersion
    override val appNamespace: String = o.appNamespace ?: appId
    private val osVersion: String = System.getProperty("os.version") ?: ""
    override val userAgent: String = UserAgent.build(platform, osVersion, "desktop", "", appName, appVersion)

    override fun locale(): String = Locale.getDefault().toLanguageTag()
    override fun timezone(): String = TimeZone.getDefault().id

    override fun screen(): IntArray {
        // Headless JVMs get four zeros without touching the AWT toolkit, which throws when there
        // is no display.
        if (GraphicsEnvironment.isHeadless()) return intArrayOf(0, 0, 0, 0)
        return try {
            val d = Toolkit.getDefaultToolkit().screenSize
            intArrayOf(d.width, d.height, d.width, d.height)
        } catch (_: Throwable) { intArrayOf(0, 0, 0, 0) }
    }

    override fun device(): Map<String, Any> {
        val m = mutableMapOf<String, Any?>()
        // Any platform value other than "macos" or "windows" is reported as Linux.
        m["os"] = when (platform) { "macos" -> "macOS"; "windows" -> "Windows"; else -> "Linux" }
        m["os_version"] = osVersion
        m["device_type"] = "desktop"
        m["manufacturer"] = if (platform == "macos") "Apple" else null
        if (!GraphicsEnvironment.isHeadless()) {
            try {
                // The default transform's X scale is the display scaling, such as 2.0 at 200%; the
                // key is left out when headless or if the lookup throws.
                m["pixel_ratio"] = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .defaultScreenDevice.defaultConfiguration.defaultTransform.scaleX
            } catch (_: Throwable) {}
        }
        m["emulator"] = false
        m["app_build"] = appBuild
        m["app_namespace"] = appNamespace
        m["runtime"] = "jvm ${System.getProperty("java.version") ?: ""}"
        m["arch"] = System.getProperty("os.arch")
        m["languages"] = listOf(locale())
        // Null entries, such as manufacturer off macOS or a missing os.arch, are dropped, so the
        // cast to non-null values holds.
        @Suppress("UNCHECKED_CAST")
        return m.filterValues { it != null } as Map<String, Any>
    }
}
