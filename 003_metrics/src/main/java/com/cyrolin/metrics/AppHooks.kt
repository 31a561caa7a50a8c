/*
 * Connects an SDK client to the host app so that app opens, backgrounding, screens, taps and
 * incoming Intents are captured with no host code. start registers this object both for Activity
 * callbacks and as a process lifecycle observer. Process onStart and onStop keep the foreground
 * flag and send the $app_opened and $app_backgrounded events. Per-Activity callbacks attach tap
 * wrapping, screen tracking and Intent handling once for each instance. Per-instance state lives
 * in weak-keyed maps, and stop removes both registrations.
 */
package com.cyrolin.metrics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.WeakHashMap
import kotlin.math.max

/**
 * AppHooks - automatic lifecycle, screens, taps, deep links.
 *
 * Foreground/background comes from ProcessLifecycleOwner (per process, not per Activity);
 * per-Activity work comes from Application.ActivityLifecycleCallbacks.
 */
internal class AppHooks(
    val client: ModeClient,
    val app: Context,
    val device: AndroidDevice,
) : Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {

    val screens = Screens(this)
    private val taps = Taps(client)
    private var started = false
    /**
     * Activities already attached; the entry is what makes attach run once per instance.
     */
    private val seen = WeakHashMap<Activity, Boolean>()
    /**
     * Handle returned by NewIntents.listen, kept so the listener can be removed when the Activity
     * is destroyed.
     */
    private val newIntents = WeakHashMap<Activity, Any?>()
    /**
     * Last Intent handled for each Activity, compared by identity so that the same instance is
     * never handled twice.
     */
    private val lastIntent = WeakHashMap<Activity, Intent?>()

    /** Whether the process is currently in the foreground. */
    @Volatile
    var foreground: Boolean = false
        private set

    private var openedOnce = false

    /**
     * Tells a return from background apart from the first open; onStart ignores repeat starts when
     * this is false.
     */
    private var inBackground = false
    /**
     * Zero means the app has never been backgrounded, so background_ms is left out.
     */
    private var backgroundedAt: Long = 0
    private var foregroundSince: Long = 0

    fun start() {
        // A second start call returns here and registers nothing more.
        if (started) return
        started = true
        (app as? Application)?.registerActivityLifecycleCallbacks(this)
        try {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        } catch (_: Throwable) {
            // Do not crash the host app due to missing androidx.lifecycle
        }
        Links.checkPermission(client, app)
        // The crash watchdog runs only when crash capture is enabled.
        if (client.config.captureCrashes) Crashes.startWatchdog(client, this)
    }

    fun stop() {
        (app as? Application)?.unregisterActivityLifecycleCallbacks(this)
        try { ProcessLifecycleOwner.get().lifecycle.removeObserver(this) } catch (_: Throwable) {}
        Crashes.stopWatchdog()
    }

    /** True until the first foreground open has been recorded. */
    val coldPending: Boolean get() = !openedOnce

    // region lifecycle

    override fun onStart(owner: LifecycleOwner) {
        foreground = true
        Mode.partHost?.notify { it.onForeground(true) }
        device.refresh(screens.currentActivity)
        val now = client.now()
        // The first process start is the cold open, and launch_ms is attached when available.
        if (!openedOnce) {
            openedOnce = true
            foregroundSince = now
            val props = linkedMapOf<String, Any?>("from_background" to false)
            launchMs()?.let { props["launch_ms"] = it }
            open(now, props)
        } else if (inBackground) {
            inBackground = false
            foregroundSince = now
            val props = linkedMapOf<String, Any?>("from_background" to true)
            // Backgrounded at 10_000 and started again at 25_000 gives background_ms = 15_000; max
            // keeps a clock step back at 0.
            if (backgroundedAt > 0) props["background_ms"] = max(0L, now - backgroundedAt)

            open(now, props)
            client.async { client.refreshRemoteConfig() }
            Purchases.scan(client)
            Links.checkPermission(client, app)
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        foreground = false
        Mode.partHost?.notify { it.onForeground(false) }
        inBackground = true
        val now = client.now()
        backgroundedAt = now
        // foregroundSince is set on every open, so a start at 5_000 and a stop at 65_000 report
        // foreground_ms = 60_000.
        val ms = max(0L, now - foregroundSince)
        if (client.config.captureLifecycle) {
            // Time at source - foreground_ms.
            client.async {
                client.capture("\$app_backgrounded", linkedMapOf("foreground_ms" to ms),
                    ModeClient.Options(true, date = now))
            }
        }
        // Persist and flush the queue: the user may not return.
        client.async { client.persistQueue(); client.drain() }
    }

    private fun open(now: Long, extra: Map<String, Any?>) {
        if (!client.config.captureLifecycle) return
        // The capture runs 400 ms later, but date keeps the onStart time.
        client.asyncAfter(400) {
            val props = LinkedHashMap(extra)
            props["version"] = client.device.appVersion
            props["build"] = client.device.appBuild
            var linkUrl: String? = null
            // The opener's url and push flag are used only if they were noted under 3000 ms before
            // this block runs.
            client.opener.takeIf { client.now() - it.notedAt < 3000 }?.let {
                it.url?.let { url -> props["url"] = url; linkUrl = url }
                if (it.push) props["push"] = true
            }
            // The opener is cleared whether or not it was used, so a later open cannot reuse a
            // stale link.
            client.opener.url = null; client.opener.push = false
            client.capture("\$app_opened", props, ModeClient.Options(date = now, url = linkUrl))
        }
    }

    /** Time since process start (API 24+); null unless between 1 ms and 60 s. */
    private fun launchMs(): Long? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return null
        // An uptime of 5_200 with a process start at 4_000 gives 1_200 ms; values outside 1 ms to
        // 60 s return null.
        val ms = SystemClock.uptimeMillis() - Process.getStartUptimeMillis()
        return ms.takeIf { it in 1L until 60_000L }
    }
    // endregion

    // region activities

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        attach(activity, restored = savedInstanceState != null)
    }

    // Runs once per activity instance.
    private fun attach(activity: Activity, restored: Boolean) {
        // put returns the earlier value, so a non-null result means this Activity was already
        // attached.
        if (seen.put(activity, true) != null) return
        taps.wrap(activity)
        screens.attach(activity)
        if (Optional.newIntents) {
            NewIntents.listen(activity) { handleIntent(activity, it, cold = false) }
                ?.let { newIntents[activity] = it }
        }
        // A restored Activity only records its Intent as seen, so recreating it does not report
        // the same link again.
        if (!restored) handleIntent(activity, activity.intent, cold = coldPending)
        else lastIntent[activity] = activity.intent
    }

    /** Handles each Intent instance only once per activity. */
    private fun handleIntent(activity: Activity, intent: Intent?, cold: Boolean) {
        // Identity rather than equals: an equal but new Intent instance is still handled.
        if (intent == null || lastIntent[activity] === intent) return
        lastIntent[activity] = intent
        try { Links.fromIntent(client, activity, intent, cold) } catch (_: Throwable) {}
    }

    override fun onActivityResumed(activity: Activity) {
        // Activities created before start registered the callbacks are attached on their first
        // resume instead.
        attach(activity, restored = false) // A late Activity created before registration is not lost
        // Intent handling is skipped when the Activity's current Intent is the one already
        // recorded.
        if (activity.intent !== lastIntent[activity]) handleIntent(activity, activity.intent, cold = false) // picks up an Intent replaced since the last check
        screens.resumed(activity)
        Mode.partHost?.notify { it.onActivityResumed(activity) }
    }

    override fun onActivityPaused(activity: Activity) { screens.paused(activity) }

    override fun onActivityDestroyed(activity: Activity) {
        // The NewIntents listener is removed before the per-Activity entries are dropped.
        newIntents.remove(activity)?.let { NewIntents.remove(activity, it) }
        seen.remove(activity)
        lastIntent.remove(activity)
        screens.destroyed(activity)
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    // endregion
}
