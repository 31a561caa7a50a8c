/*
 * Connects a ModeClient to an Android app. setup builds the client once, turns on crash and
 * console capture, reports the install, and registers activity callbacks and a process lifecycle
 * observer. Intents that reach activities go through handleIntent, which drops duplicates and
 * pulls out a deep-link URL and push extras. It sends them at once, or holds them in
 * pendingUrl/pendingPush until the process comes to the foreground, when foreground passes them to
 * appForeground. The observer and the callbacks share started, backgrounded and lastResumed, and
 * the client's shutdown hook removes both registrations.
 */
package com.cyrolin.metrics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

/**
 * Android entry point. Call [setup] once, then use the facade inherited from [ModeFacade].
 */
object ModeMetrics : ModeFacade() {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Weak-keyed set, so each Intent object is routed at most once across onCreate, onStart and
     * onResume, and is not kept alive by this set.
     */
    private val seen = Collections.newSetFromMap(WeakHashMap<Intent, Boolean>())
    private var started = false
    /**
     * Only the latest pending value is kept: a second intent before foreground overwrites the
     * first.
     */
    private var pendingUrl: String? = null
    private var pendingPush: Map<String, Any?>? = null
    private var lastResumed: WeakReference<Activity>? = null
    private var backgrounded = false

    private var packageName: String = ""

    /**
     * Initialise metrics. Idempotent: an existing client is returned as is.
     * Returns null when the new client failed to load.
     */
    @JvmStatic
    fun setup(context: Context, key: String, options: ModeOptions): ModeClient? {
        // A second call returns the existing client and ignores the new key and options.
        client?.let { return it }

        val app = context.applicationContext as Application
        packageName = app.packageName

        val platform = AndroidPlatform(app, options)
        val storage = options.storage ?: SharedPreferencesStorage(app)
        val transport = options.transport ?: platformTransport()
        val c = ModeClient(key, options, platform, storage, transport)
        // A client that failed to load is not stored, so a later setup call builds a new one.
        if (!c.loaded) return null
        client = c
        // Taken once here, so the install event carries setup time even if the referrer callback
        // runs later.
        val startedAt = c.clock().toLong()

        if (c.autocaptureOn("exceptions")) installUncaughtHandler(c)
        if (c.consoleOn()) installConsoleCapture(c)

        if (c.detectInstall()) {
            // With referrer autocapture off, or no reader available, the install is reported
            // without referrer properties.
            val reader = if (c.autocaptureOn("install_referrer")) InstallReferrer.reader() else null
            if (reader != null) {
                InstallReferrer.read(app, reader) { props, raw ->
                    c.appInstalled(props + ("app_id" to app.packageName), raw, startedAt)
                }
            } else {
                c.appInstalled(at = startedAt)
            }
        }

        val callbacks = Callbacks(c)
        app.registerActivityLifecycleCallbacks(callbacks)

        val observer = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) = foreground(c)
            override fun onStop(owner: LifecycleOwner) {
                // Clearing started makes handleIntent queue intents, and backgrounded makes the
                // next resume count as a new screen even for the same activity.
                started = false
                backgrounded = true
                c.appBackground()
            }
        }
        // Lifecycle observers must be added on the main thread, so calls from other threads are
        // posted.
        onMain { ProcessLifecycleOwner.get().lifecycle.addObserver(observer) }
        // Detach every hook when this client shuts down.
        c.onShutdown {
            app.unregisterActivityLifecycleCallbacks(callbacks)
            onMain { ProcessLifecycleOwner.get().lifecycle.removeObserver(observer) }
        }
        return c
    }

    private fun foreground(c: ModeClient) {
        started = true
        // Read then cleared, so each queued value is delivered only once.
        val url = pendingUrl
        val push = pendingPush
        pendingUrl = null
        pendingPush = null
        c.appForeground(url, push)
    }

    /**
     * Routes deep links and notification opens carried by [intent].
     * No-op before [setup].
     */
    @JvmStatic
    fun handleIntent(intent: Intent?) {
        val c = client ?: return
        // seen.add returns false for an intent already routed, so that intent is ignored.
        if (intent == null || !seen.add(intent)) return
        val url = if (intent.action == Intent.ACTION_VIEW) intent.dataString?.takeIf { deepLink(it) } else null
        val push = pushExtras(intent)
        if (url == null && push == null) return
        if (!started) {
            // Only non-null values replace queued ones, so a push-only intent keeps an earlier
            // queued URL.
            url?.let { pendingUrl = it }
            push?.let { pendingPush = it }
            return
        }
        url?.let { c.openUrl(it, false) }
        push?.let { c.pushOpened(it) }
    }

    @JvmStatic
    fun trackScreen(name: String, properties: Map<String, Any?>? = null) {
        screen(name, properties)
    }

    private fun deepLink(url: String): Boolean {
        // With no ':' the scheme is "", which is rejected. Lowercasing also rejects "FILE:".
        val scheme = url.substringBefore(':', "").lowercase()
        return scheme.isNotEmpty() && scheme != "content" && scheme != "file" && scheme != "android-app"
    }

    private fun pushExtras(intent: Intent): Map<String, Any?>? {
        val extras = intent.extras ?: return null
        // Extras count as a push only with an FCM/GCM message id. Non-String values are dropped.
        if (!extras.containsKey("google.message_id") && !extras.containsKey("gcm.message_id")) return null
        return extras.keySet().associateWith(extras::get).filterValues { it is String }
    }

    private fun onMain(f: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) f() else main.post(f)
    }

    private class Callbacks(private val c: ModeClient) : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Only a fresh creation routes here. A recreated activity still reaches routeIntent from
            // start and resume, where seen drops repeats.
            if (savedInstanceState == null) routeIntent(activity)
            if (c.autocaptureOn("clicks")) Taps.wrap(activity, c)
        }

        override fun onActivityStarted(activity: Activity) = routeIntent(activity)
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {
            routeIntent(activity)
            // The same activity resumed again with no background in between, for example after a
            // dialog, is not reported as a new screen.
            val same = lastResumed?.get() === activity && !backgrounded
            lastResumed = WeakReference(activity)
            backgrounded = false
            if (!same && c.autocaptureOn("screens")) c.screen(screenName(activity))
        }

        private fun routeIntent(activity: Activity) {
            val intent = activity.intent ?: return
            // Activity.getReferrer needs API 22. Intents the app sent itself are marked seen and
            // skipped, unless they carry a google.message_id.
            if (Build.VERSION.SDK_INT >= 22 && activity.referrer?.host == packageName &&
                intent.extras?.containsKey("google.message_id") != true
            ) {
                seen.add(intent)
                return
            }
            handleIntent(intent)
        }
    }

    internal fun screenName(activity: Activity): String {
        val pm = activity.packageManager
        val info = runCatching { pm.getActivityInfo(activity.componentName, 0) }.getOrNull()
        // The label is used only when the activity declares one. A blank or failing label falls
        // back to the class's simple name.
        if (info != null && (info.labelRes != 0 || info.nonLocalizedLabel != null)) {
            runCatching { info.loadLabel(pm).toString() }.getOrNull()?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return activity.javaClass.simpleName
    }
}
