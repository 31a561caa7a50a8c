/*
 * Collects app identity and device facts from the Android system. The constructor fixes namespace,
 * name, version and build once. Each one prefers the explicit option, then package metadata, then
 * a fixed fallback, and the user agent is built from the results. The other methods read
 * configuration, display metrics and settings afresh on every call. device() merges those facts
 * with optional connectivity and then drops every null value.
 */
package com.cyrolin.metrics

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import java.util.Locale
import java.util.TimeZone

/**
 * Reads device + app facts from the Android system at runtime.
 */
internal class AndroidPlatform(private val context: Context, o: ModeOptions) : PlatformInfo {
    override val platform = "android"
    override val appNamespace: String
    override val appName: String
    override val appVersion: String
    override val appBuild: String
    override val userAgent: String

    init {
        appNamespace = o.appNamespace ?: context.packageName

        val pm = context.packageManager
        // getPackageInfo can throw when the package can't be resolved; any failure leaves info
        // null, so version and build fall back to "0".
        val info: PackageInfo? = runCatching { pm.getPackageInfo(context.packageName, 0) }.getOrNull()

        appName = o.appName
            ?: runCatching { context.applicationInfo.loadLabel(pm).toString() }.getOrNull()
            ?: context.packageName
        appVersion = o.appVersion ?: info?.versionName ?: "0"
        appBuild = o.appBuild
            ?: info?.let {
                // On API 28+ longVersionCode also carries the major version bits; older devices
                // use the int versionCode, so versionCode 42 yields "42".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode.toString()
                else @Suppress("DEPRECATION") "${it.versionCode}"
            }
            ?: "0"

        // This must follow the appName and appVersion assignments because it reads them; the
        // device type here is only tablet or phone, never tv.
        userAgent = UserAgent.build(
            os = "android",
            osVersion = Build.VERSION.RELEASE ?: "",
            device = if (tablet()) "tablet" else "phone",
            model = Build.MODEL ?: "",
            app = appName,
            appVersion = appVersion,
        )
    }

    private fun config(): Configuration = context.resources.configuration

    /**
     * A 600dp smallest width is the threshold, so a phone 411dp wide returns false and an 800dp
     * tablet returns true in either orientation.
     */
    fun tablet(): Boolean = config().smallestScreenWidthDp >= 600

    override fun locale(): String = Locale.getDefault().toLanguageTag()

    override fun timezone(): String = TimeZone.getDefault().id

    /**
     * Returns display width, display height, app width and app height, all in dp; for example,
     * 1080px at density 2.625 truncates to 411.
     */
    override fun screen(): IntArray {
        val m = context.resources.displayMetrics
        val width = (m.widthPixels / m.density).toInt()
        val height = (m.heightPixels / m.density).toInt()
        // The app's available area in dp; falls back to the full display size
        // when the configuration doesn't report it.
        val c = config()
        return intArrayOf(
            width,
            height,
            if (c.screenWidthDp > 0) c.screenWidthDp else width,
            if (c.screenHeightDp > 0) c.screenHeightDp else height,
        )
    }

    /**
     * The cast holds because filterValues removes every null, such as a failed reduced_motion read
     * or a null Build field.
     */
    @Suppress("UNCHECKED_CAST")
    override fun device(): Map<String, Any> {
        val c = config()
        // TV mode is checked first so a large-screen television isn't labelled tablet.
        val deviceType = when {
            (c.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION -> "tv"
            tablet() -> "tablet"
            else -> "mobile"
        }
        return mapOf(
            "os" to "Android",
            "os_version" to Build.VERSION.RELEASE,
            "model" to Build.MODEL,
            "manufacturer" to Build.MANUFACTURER,
            "device_type" to deviceType,
            "pixel_ratio" to context.resources.displayMetrics.density.toDouble(),
            "dark_mode" to ((c.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES),
            "font_scale" to c.fontScale.toDouble(),
            "reduced_motion" to runCatching {
                // Reduced motion is true only when the animator scale is exactly 0; an unset value
                // counts as 1, and an exception gives null, which is then dropped.
                Settings.Global.getFloat(
                    context.contentResolver,
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f,
                ) == 0f
            }.getOrNull(),
            "emulator" to emulator(),
            "app_build" to appBuild,
            "app_namespace" to appNamespace,
            "runtime" to "android ${Build.VERSION.SDK_INT}",
            "languages" to languages(c),
        ).let { base ->
            val conn = connection()
            // The connection keys are added only when connection() returns a pair, so an old API
            // level or a missing permission omits both keys.
            if (conn != null) base + ("online" to conn.first) + ("connection_type" to conn.second) else base
        }.filterValues { it != null } as Map<String, Any>
    }

    /**
     * API 24+ reports the user's whole locale list in preference order; older versions fall back
     * to the single default locale.
     */
    private fun languages(c: Configuration): List<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            (0 until c.locales.size()).map { c.locales[it].toLanguageTag() }
        } else {
            listOf(locale())
        }

    private fun emulator(): Boolean {
        val f = Build.FINGERPRINT ?: ""
        val model = Build.MODEL ?: ""
        // Any one matching fingerprint or model pattern is enough to report an emulator.
        return f.startsWith("generic") ||
            f.contains("emulator") ||
            model.contains("Emulator") ||
            model.startsWith("sdk_gphone") ||
            model.contains("Android SDK built for")
    }

    /**
     * Network connectivity. Best-effort — null if it can't be read (no
     * ACCESS_NETWORK_STATE) rather than throwing. API 23+.
     */
    @SuppressLint("MissingPermission")
    private fun connection(): Pair<Boolean, String>? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null
        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) !=
            PackageManager.PERMISSION_GRANTED
        ) return null
        return runCatching {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network the capabilities are null, which is reported as offline with
            // type "none".
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                ?: return@runCatching (false to "none")
            // The order decides ties, so a network with both Wi-Fi and cellular transports is
            // reported as "wifi".
            val ct = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
            // Online means only that the network declares internet capability.
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) to ct
        }.getOrNull()
    }
}
