/*
 * Gathers device and app facts, mapped to snake_case keys, and hands them out as two maps. Static
 * values (package info, installer, device class, user agent, automation) are read once during
 * construction. The init block then calls refresh(null) to seed the cache, so context() and
 * facts() return filled values before any activity is passed in. refresh replaces screen, viewport
 * and dynamic as whole values in volatile fields, so a reader on another thread sees either the
 * old snapshot or the new one, never a half-built map. context() reports identity, locale and
 * sizes, while facts() copies the cache and adds OS, network, memory and install-source values on
 * every call.
 */
package com.cyrolin.metrics

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.util.DisplayMetrics
import java.util.Locale
import java.util.TimeZone

/**
 * Device and app facts for the wire context, read through the application
 * [Context]. The OS values are mapped to the channel contract's snake_case
 * keys here.
 *
 * Dynamic values (display, theme, motion, power) are cached by [refresh];
 * [context] and [facts] only merge the cache into new maps. Network state is
 * read on each [facts] call.
 */
internal class AndroidDevice(context: Context) : DeviceInfo {
    /**
     * Holding the application context rather than the passed one keeps this long-lived object from
     * retaining an Activity.
     */
    private val app: Context = context.applicationContext

    override val appVersion: String
    override val appBuild: String
    override val appNamespace: String = app.packageName
    val appName: String
    val installer: String
    val distribution: String
    /**
     * Depends only on Build properties, so it can run as a field initializer before init, even
     * though appName and the other values are not set yet.
     */
    val emulator: Boolean = isEmulator()
    val deviceType: String
    override val userAgent: String
    /**
     * Has a public getter, but the shown code writes it only once, during construction.
     */
    @Volatile var automation: Boolean private set
    /**
     * Width and height in dp, each clamped to 0..65535; refresh overwrites the 0 to 0 placeholder
     * during init.
     */
    @Volatile private var screen: Pair<Int, Int> = 0 to 0
    @Volatile private var viewport: Pair<Int, Int> = 0 to 0
    /**
     * refresh always replaces this map whole and never changes it in place, and facts copies it
     * before adding keys.
     */
    @Volatile private var dynamic: Map<String, Any?> = emptyMap()

    init {
        val pm = app.packageManager
        var v = ""
        var b = ""
        // A missing package or any lookup failure leaves both version strings empty instead of
        // failing construction.
        try {
            val pi = pm.getPackageInfo(appNamespace, 0)
            v = pi.versionName ?: ""
            // longVersionCode exists from API 28; earlier releases fall back to the deprecated int
            // versionCode.
            b = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toString() else pi.versionCode.toString()
        } catch (_: Exception) {}
        appVersion = v
        appBuild = b
        appName = try {
            pm.getApplicationLabel(app.applicationInfo).toString()
        } catch (_: Exception) {
            "App"
        }
        installer = installerPackage(pm)
        // Known store package names map to short labels. An empty installer means none was
        // recorded and reads as "sideload", and any unlisted installer becomes "other".
        distribution = when (installer) {
            "com.android.vending" -> "play"
            "com.sec.android.app.samsungapps" -> "samsung"
            "com.huawei.appmarket" -> "huawei"
            "com.amazon.venezia" -> "amazon"
            "" -> "sideload"
            "com.google.android.feedback" -> "play"
            else -> "other"
        }
        deviceType = readDeviceType()
        // appName, appVersion and deviceType must already be assigned here because the user agent
        // is built from them.
        userAgent = UserAgent.build(
            Build.VERSION.RELEASE ?: "",
            Build.MODEL ?: "",
            deviceType,
            appName,
            appVersion,
        )
        // Like the static fields, this is read once and is not updated by later refresh calls.
        automation = readAutomation()
        // Seed the dynamic cache from application resources.
        refresh(null)
    }

    /** Package name of the installing store, or empty when unknown. */
    private fun installerPackage(pm: PackageManager): String = try {
        // getInstallSourceInfo exists from API 30 and the older call is deprecated; either can
        // throw, for example on an unknown package name, and that falls through to the empty
        // result.
        if (Build.VERSION.SDK_INT >= 30) {
            pm.getInstallSourceInfo(appNamespace).installingPackageName ?: ""
        } else {
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(appNamespace) ?: ""
        }
    } catch (_: Exception) {
        ""
    }

    /** Stable device class: TV and watch by UI mode, desktop by the ChromeOS
     * or PC feature flags, otherwise tablet or mobile by smallest width. */
    private fun readDeviceType(): String {
        // A missing service gives a null mode, which takes the else branch like any ordinary phone
        // or tablet.
        val mode = (app.getSystemService(Context.UI_MODE_SERVICE) as? android.app.UiModeManager)?.currentModeType
        return when (mode) {
            android.content.res.Configuration.UI_MODE_TYPE_TELEVISION -> "tv"
            android.content.res.Configuration.UI_MODE_TYPE_WATCH -> "watch"
            else -> {
                val pm = app.packageManager
                // The feature checks come before the width test, so a large ChromeOS window
                // reports desktop rather than tablet; otherwise a smallest width of 600dp gives
                // tablet and 599dp gives mobile.
                if (pm.hasSystemFeature("org.chromium.arc") ||
                    pm.hasSystemFeature("android.hardware.type.pc")) {
                    "desktop"
                } else if (app.resources.configuration.smallestScreenWidthDp >= 600) {
                    "tablet"
                } else {
                    "mobile"
                }
            }
        }
    }

    /** Automation: Firebase Test Lab, monkey, test harness, or AndroidX
     * instrumentation present in a debuggable build. */
    private fun readAutomation(): Boolean {
        try {
            // A settings read that throws only skips this one signal, so the later checks still
            // run.
            if (android.provider.Settings.System.getString(app.contentResolver,
                    "firebase.test.lab") == "true") {
                return true
            }
        } catch (_: Exception) {
        }
        // Each check returns true as soon as it matches; the class lookup below runs only when
        // every earlier signal is absent.
        if (android.app.ActivityManager.isUserAMonkey()) return true
        // API 29+ test harness signal.
        if (Build.VERSION.SDK_INT >= 29 &&
            android.app.ActivityManager.isRunningInUserTestHarness()) {
            return true
        }

        // Only checks that the class is present; it is never used.
        return try {
            Class.forName("androidx.test.platform.app.InstrumentationRegistry")
            // Only debuggable builds count, so a release app that bundles
            // androidx.test is not flagged.
            (app.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (_: Throwable) {
            false
        }
    }

    /** Coarse emulator heuristic from build properties. */
    private fun isEmulator(): Boolean {
        val fp = Build.FINGERPRINT ?: ""
        val model = Build.MODEL ?: ""
        val product = Build.PRODUCT ?: ""
        val hardware = Build.HARDWARE ?: ""
        // Each condition stands on its own, and the result is true if any single one matches.
        return fp.startsWith("generic") || fp.startsWith("unknown") ||
            fp.contains("emulator") ||
            model.contains("google_sdk") || model.contains("Emulator") ||
            model.contains("Android SDK built for") ||
            hardware == "goldfish" || hardware == "ranchu" ||
            product.startsWith("sdk") || product.contains("_sdk") ||
            product.contains("emulator") || product.contains("simulator")
    }

    /** Re-measures the dynamic fields into the cache. With an [activity] the
     * viewport comes from its decor view; with null it comes from the
     * application display metrics. */
    fun refresh(activity: Activity?) {
        // Insertion order is kept, so keys come out in the order they are added below.
        val d = LinkedHashMap<String, Any?>()
        val res = app.resources
        val cfg = res.configuration
        val dm = res.displayMetrics
        // A zero or negative density would break the divisions below, so 1f is used instead,
        // treating pixels as dp.
        val density = if (dm.density > 0f) dm.density else 1f

        // Real metrics include system bars and so give the full panel; when they can't be read,
        // the application metrics are used.
        val real = realMetrics()
        val screenPx = real ?: dm
        // For example, 1080x2400 px at density 2.625 gives 411.43 and 914.29, which round to 411 x
        // 914 dp.
        screen = clamp(screenPx.widthPixels / density) to clamp(screenPx.heightPixels / density)

        val decor = activity?.window?.peekDecorView()
        // A decor view with width 0 has not been laid out yet, so the application metrics are
        // used, as they are when the activity is null.
        viewport = if (decor != null && decor.width > 0)
            clamp(decor.width / density) to clamp(decor.height / density)
        else
            clamp(dm.widthPixels / density) to clamp(dm.heightPixels / density)

        d["pixel_ratio"] = density.toDouble()
        // The mask isolates the night bits, and comparing against YES makes an undefined night
        // mode count as false.
        d["dark_mode"] = (cfg.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        d["font_scale"] = cfg.fontScale.toDouble()
        d["orientation"] = if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
        // On API levels below 31 the key is left out rather than set to false.
        if (Build.VERSION.SDK_INT >= 31) d["bold_text"] = cfg.fontWeightAdjustment > 0
        if (Build.VERSION.SDK_INT >= 34) {
            // Any contrast above the default counts.
            (app.getSystemService(Context.UI_MODE_SERVICE) as? android.app.UiModeManager)?.let {
                d["more_contrast"] = it.contrast > 0f
            }
        }
        val reduced = try {
            // The default of 1f applies when a setting is missing. Either scale at exactly 0 means
            // animations are off, and a read that throws counts as not reduced.
            android.provider.Settings.Global.getFloat(
                app.contentResolver,
                android.provider.Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f ||
                android.provider.Settings.Global.getFloat(
                    app.contentResolver,
                    android.provider.Settings.Global.TRANSITION_ANIMATION_SCALE,
                    1f,
                ) == 0f
        } catch (_: Exception) {
            false
        }
        d["reduced_motion"] = reduced

        // Battery keys go into the same map before it is published, so they appear together with
        // the values above.
        battery(d)
        (app.getSystemService(Context.POWER_SERVICE) as? android.os.PowerManager)?.let {
            d["low_power_mode"] = it.isPowerSaveMode
        }
        // A single volatile assignment publishes the finished map, so a concurrent facts() call
        // never sees a partly filled one.
        dynamic = d
    }

    /** Full display size in pixels, or null when it cannot be read. */
    private fun realMetrics(): DisplayMetrics? {
        return try {
            val wm = app.getSystemService(Context.WINDOW_SERVICE) as? android.view.WindowManager
            // getRealMetrics fills the object in place; when the window manager is null,
            // widthPixels stays 0 and takeIf turns the result into null.
            DisplayMetrics().also {
                @Suppress("DEPRECATION")
                wm?.defaultDisplay?.getRealMetrics(it)
            }.takeIf { it.widthPixels > 0 }
        } catch (_: Exception) {
            null
        }
    }

    private fun battery(d: MutableMap<String, Any?>) {
        try {
            // Without the service the method returns early, and both battery keys are left out.
            val bm = app.getSystemService(Context.BATTERY_SERVICE) as? android.os.BatteryManager ?: return
            val level = bm.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY)
            // Capacity values outside 0..100 leave the key unset; a reading of 57 becomes 0.57.
            if (level in 0..100) d["battery_level"] = level / 100.0
            if (Build.VERSION.SDK_INT >= 23) {
                d["charging"] = bm.isCharging
            } else {
                @Suppress("DEPRECATION")
                val i = app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                val s = i?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
                // A full battery counts as charging; a missing intent gives status -1, which reads
                // as not charging.
                d["charging"] = s == BatteryManager.BATTERY_STATUS_CHARGING ||
                    s == BatteryManager.BATTERY_STATUS_FULL
            }
        } catch (_: Exception) {}
    }

    /**
     * Rounds to the nearest integer and then caps, so 411.43 becomes 411 and a negative value
     * becomes 0.
     */
    private fun clamp(v: Float): Int = Math.round(v).coerceIn(0, 65535)

    /** Connection type, metered and data-saver state. Any failure reads as
     * `"unknown"` rather than as no network. */
    @SuppressLint("MissingPermission")
    private fun network(): Triple<String, Boolean, Boolean> {
        // Triple(connectionType, metered, dataSaver). On API < 23 the
        // deprecated NetworkInfo API is the only signal.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return Triple("unknown", false, false)
        return try {
            if (Build.VERSION.SDK_INT >= 23) {
                // A null active network gives null capabilities, which the first branch reports as
                // "none".
                val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                val type = when {
                    caps == null -> "none"
                    // The checks run in order, so a network that has both Wi-Fi and cellular
                    // transports reports "wifi".
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    else -> "other"
                }
                val metered = cm.isActiveNetworkMetered
                // Restrict-background status exists from API 24; below that, the saver flag is
                // always false.
                val saver = Build.VERSION.SDK_INT >= 24 &&
                    cm.restrictBackgroundStatus ==
                    ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
                Triple(type, metered, saver)
            } else {
                @Suppress("DEPRECATION")
                val info = cm.activeNetworkInfo
                // An active network that exists but is not connected also reads as "none".
                val type = if (info == null || !info.isConnected) "none" else when (info.type) {
                    ConnectivityManager.TYPE_WIFI -> "wifi"
                    ConnectivityManager.TYPE_ETHERNET -> "ethernet"
                    ConnectivityManager.TYPE_MOBILE -> "cellular"
                    else -> "other"
                }
                @Suppress("DEPRECATION")
                val metered = cm.isActiveNetworkMetered
                Triple(type, metered, false)
            }
        } catch (_: Exception) {
            Triple("unknown", false, false)
        }
    }

    private fun locale(): String = Locale.getDefault().toLanguageTag()

    private fun languages(): List<String> = if (Build.VERSION.SDK_INT >= 24) {
        val list = android.os.LocaleList.getDefault()
        (0 until minOf(5, list.size())).map { list[it].toLanguageTag() }
    } else {
        listOf(locale())
    }

    override fun context(): Map<String, Any?> {
        // Locale and timezone are read fresh on each call, while screen and viewport come from the
        // last refresh.
        val c = linkedMapOf<String, Any?>(
            "library" to Wire.LIBRARY,
            "library_version" to Wire.LIBRARY_VERSION,
            "platform" to Wire.PLATFORM,
            "app_version" to appVersion,
            "locale" to locale(),
            "timezone" to TimeZone.getDefault().id,
            "screen_width" to screen.first,
            "screen_height" to screen.second,
            "viewport_width" to viewport.first,
            "viewport_height" to viewport.second,
        )
        // Absent (not false) when no automation is detected.
        if (automation) c["automation"] = listOf("automation_global")
        return c
    }

    override fun facts(): Map<String, Any?> {
        // Copying protects the shared cache from the keys added below; network state is read fresh
        // on every call.
        val d = LinkedHashMap(dynamic)
        val (type, metered, saver) = network()
        d["os"] = "Android"
        d["os_version"] = Build.VERSION.RELEASE ?: ""
        d["model"] = Build.MODEL ?: ""
        d["manufacturer"] = Build.MANUFACTURER ?: ""
        d["device_type"] = deviceType
        d["emulator"] = emulator
        d["app_build"] = appBuild
        d["app_namespace"] = appNamespace
        d["runtime"] = "native"
        d["languages"] = languages()
        // Only "none" counts as offline, so a failed network read ("unknown") still reports
        // online.
        d["online"] = type != "none"
        d["connection_type"] = type
        // Only set when true; never sent as false.
        if (metered) d["network_expensive"] = true
        if (saver) d["network_constrained"] = true
        try {
            val am = app.getSystemService(Context.ACTIVITY_SERVICE) as? android.app.ActivityManager
            val mi = android.app.ActivityManager.MemoryInfo()
            am?.getMemoryInfo(mi)
            // Integer division of bytes by 1,048,576 gives MiB; for example 8,000,000,000 bytes
            // gives 7629. A missing service leaves totalMem at 0, and the key is skipped.
            if (mi.totalMem > 0) d["memory_mb"] = mi.totalMem / (1024 * 1024)
        } catch (_: Exception) {}
        d["cpu_cores"] = Runtime.getRuntime().availableProcessors()
        d["distribution"] = distribution
        // When the installer is empty this key is left out, and distribution alone reports
        // "sideload".
        if (installer.isNotEmpty()) d["installer"] = installer
        d["api_level"] = Build.VERSION.SDK_INT
        return d
    }
}
