/*
 * Acts as a process-wide front end that builds a single ModeClient from a config and forwards app
 * calls to it. setup checks the host and key under a lock, builds the device, storage and client,
 * and hands over any properties registered early. It then installs crash capture, queues the
 * client's start, and starts the app hooks, the parts and purchase capture. Most calls pass caller
 * maps through Wire.jsonSafe on the calling thread and queue the work on the client with async.
 * Reads block through sync and fall back to a default. shutdown clears the client first, so every
 * later call does nothing.
 */
package com.cyrolin.metrics

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.atomic.AtomicInteger

object Mode {
    internal const val TAG: String = "ModeMetrics"

    /**
     * Guards client and early together, so register and setup never interleave: a property lands
     * either in early before the hand-over or with the live client, and is not lost in between.
     */
    private val lock = Any()

    /**
     * Volatile so the unlocked reads in shared, with, read and the capture calls see what setup
     * set or shutdown cleared.
     */
    @Volatile private var client: ModeClient? = null

    // properties registered before setup, handed to the client when it starts
    private val early = LinkedHashMap<String, Any?>()

    /**
     * Assigned only after setup has released the lock, so for a short time client is set while
     * this is still null. screen, pushReceived and trackNavController each treat null as absent.
     */
    @SuppressLint("StaticFieldLeak")
    @Volatile
    internal var hooks: AppHooks? = null

    @SuppressLint("StaticFieldLeak")
    @Volatile
    internal var partHost: ClientPartHost? = null
    /**
     * Replaced as a whole list rather than changed in place; shutdown swaps it for an empty list
     * after taking its own reference.
     */
    @Volatile internal var parts: List<ModePart> = emptyList()

    /**
     * lazy, so the Handler is built on first use. It always posts to the main looper, whichever
     * thread calls it.
     */
    internal val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    val shared: ModeClient? get() = client

    @JvmStatic
    @JvmOverloads
    fun setup(
        context: Context,
        config: ModeConfig,
        transport: ModeTransport? = null,
    ): ModeClient? {
        // The application context is kept by long-lived objects; the given context is used only
        // when it has none.
        val app = context.applicationContext ?: context
        var device: AndroidDevice
        var created: ModeClient
        var registered: LinkedHashMap<String, Any?>

        synchronized(lock) {
            // A second setup returns the first client and ignores the new config and transport.
            client?.let { return it }
            val origin = Wire.origin(config.host)
            // Fails with null, for example on a blank key or a host that Wire.origin rejects. The
            // client stays unset, so all other calls remain no-ops.
            if (origin == null || config.key.isBlank()) {
                Log.w(TAG, "setup needs a key and a host that is an origin, such as https://m.example.com")
                return null
            }

            device = AndroidDevice(app)
            val store = Store(AndroidStorage(app, config.key))
            created = ModeClient(config, origin, store, transport, device)
            created.main = { work -> mainHandler.post { work() } }
            created.logger = { Log.d(TAG, it) }
            created.readAttribution = { cl, done -> InstallReferrer.read(cl, app, done) }
            // Copied and cleared inside the lock, just before client is assigned, so register
            // calls made before this point are in the copy.
            registered = LinkedHashMap(early)
            early.clear()
            client = created
        }

        // crash capture is installed before the client starts
        if (config.captureCrashes) Crashes.install(created, app)

        // Runs on the client thread in this order: start with the early properties, then the
        // report of the previous run, then the install check. previousRun is read only after start
        // has finished.
        created.async {
            created.start(registered)
            val previous = created.previousRun
            if (config.captureCrashes) Crashes.reportPrevious(created, app, previous)
            created.checkInstall()
        }

        val appHooks = AppHooks(created, app, device)
        hooks = appHooks
        // The host gets a lambda that reads hooks at each call rather than the appHooks value, so
        // after shutdown sets hooks to null the host sees null.
        val host = ClientPartHost(created, app) { hooks }
        partHost = host
        // State and screen changes from the client fan out through the host to every part.
        created.onPartState = { host.notify { it.onStateChanged() } }
        created.onPartScreen = { name -> host.notify { it.onScreen(name) } }
        val found = Parts.load()
        parts = found
        // the app hooks and the parts start on the main thread
        onMain {
            // appHooks starts before any part. Parts start in load order, and one that throws is
            // logged while the rest still start.
            appHooks.start()
            for (part in found) {
                try {
                    part.start(host)
                } catch (t: Throwable) {
                    created.log { "a part did not start, $t" }
                }
            }
        }
        Purchases.start(created, app)
        return created
    }

    // runs work at once on the main thread, otherwise posts it there
    internal fun onMain(work: () -> Unit) {
        // On the main thread, work has finished before this returns; from any other thread it runs
        // later, after this call has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) work() else mainHandler.post(work)
    }

    private inline fun with(crossinline work: (ModeClient) -> Unit) {
        // Without a client the work is dropped, not queued, so calls made before setup are lost,
        // except for register.
        client?.let { c -> c.async { work(c) } }
    }

    /**
     * Blocks the caller until the client thread has run work. Any Exception from sync or from work
     * gives default, as does having no client.
     */
    private fun <T> read(default: T, work: (ModeClient) -> T): T {
        val c = client ?: return default
        return try {
            c.sync { work(c) }
        } catch (_: Exception) {
            default
        }
    }

    // events

    @JvmStatic
    @JvmOverloads
    fun capture(event: String, properties: Map<String, Any?> = emptyMap()) {
        val c = client ?: return
        // the time is read at the call, not when the queued work runs
        val now = c.now().toLong()
        val p = Wire.jsonSafe(properties)
        c.async {
            c.capture(event, p, ModeClient.Options(date = now))
        }
    }

    @JvmStatic
    @JvmOverloads
    fun screen(name: String, properties: Map<String, Any?> = emptyMap()) {
        val c = client ?: return
        val p = Wire.jsonSafe(properties)
        // tell the screen hooks that a screen was named by hand
        hooks?.screens?.named()
        c.async { c.screen(name, null, p) }
    }

    // identity

    @JvmStatic
    @JvmOverloads
    fun identify(
        userId: String,
        set: Map<String, Any?> = emptyMap(),
        setOnce: Map<String, Any?> = emptyMap(),
    ) {
        // convert at the call, so mutable caller maps are not touched off thread
        val setJson = Wire.jsonSafe(set)
        val setOnceJson = Wire.jsonSafe(setOnce)
        with { it.identify(userId, setJson, setOnceJson) }
    }

    @JvmStatic
    fun alias(alias: String) {
        with { it.alias(alias) }
    }

    @JvmStatic
    @JvmOverloads
    fun group(type: String, key: String, properties: Map<String, Any?> = emptyMap()) {
        val p = Wire.jsonSafe(properties)
        with { it.group(type, key, p) }
    }

    @JvmStatic
    @JvmOverloads
    fun setPersonProperties(
        set: Map<String, Any?>,
        setOnce: Map<String, Any?> = emptyMap(),
    ) {
        val setJson = Wire.jsonSafe(set)
        val setOnceJson = Wire.jsonSafe(setOnce)
        with { it.setPersonProperties(setJson, setOnceJson) }
    }

    @JvmStatic
    fun unsetPersonProperties(names: List<String>) {
        // A copy, so later changes to the caller's list do not reach the queued work.
        val n = names.toList()
        with { it.unsetPersonProperties(n) }
    }

    // super properties

    @JvmStatic
    fun register(properties: Map<String, Any?>) {
        val props = Wire.jsonSafe(properties)
        synchronized(lock) {
            if (client == null) {
                // kept until setup hands them to the client
                early += props
                return
            }
        }
        // Runs outside the lock; if shutdown clears client in between, with drops the properties.
        with { it.register(props) }
    }

    @JvmStatic
    fun registerOnce(properties: Map<String, Any?>) {
        val props = Wire.jsonSafe(properties)
        // Unlike register, nothing is buffered here, so this call is dropped before setup.
        with { it.register(props, true) }
    }

    @JvmStatic
    fun unregister(name: String) {
        with { it.unregister(name) }
    }

    @JvmStatic
    fun registerForSession(properties: Map<String, Any?>) {
        val p = Wire.jsonSafe(properties)
        with { it.registerForSession(p) }
    }

    @JvmStatic
    fun unregisterForSession(name: String) {
        with { it.unregisterForSession(name) }
    }

    @JvmStatic
    fun reset() {
        with { it.reset() }
    }

    // read only state, read on the client thread

    @JvmStatic
    val distinctId: String? get() = read<String?>(null) { it.distinctId }

    @JvmStatic
    val anonymousId: String? get() = read<String?>(null) { it.anonymousId }

    @JvmStatic
    val sessionId: String? get() = read<String?>(null) { it.currentSessionId }

    /**
     * false when there is no client, even though a stored identity may exist.
     */
    @JvmStatic
    val isIdentified: Boolean get() = read(false) { it.isIdentified }

    // consent

    @JvmStatic
    fun optOut() {
        with { it.optOut() }
    }

    @JvmStatic
    fun optIn() {
        with { it.optIn() }
    }

    @JvmStatic
    fun isOptedOut(): Boolean = read(false) { it.optedOut }

    // the consent is applied on the client thread
    @JvmStatic
    fun setConsent(consent: ModeConsent) {
        with { it.applyConsent(consent) }
    }

    // done is posted to the main thread once the client and every part have flushed
    @JvmStatic
    @JvmOverloads
    fun flush(done: Runnable? = null) {
        val c = client
        if (c == null) {
            // done still arrives, so callers can release what they hold
            done?.let { mainHandler.post(it) }
            return
        }
        // One count per part plus one for the client. With two parts it starts at 3, and done is
        // posted only when the third finish call brings it to 0.
        val pending = AtomicInteger(parts.size + 1)
        val finish = {
            if (pending.decrementAndGet() == 0) done?.let { mainHandler.post(it) }
            Unit
        }
        for (part in parts) {
            // A part whose flush throws still counts as finished. A part that neither calls back
            // nor throws keeps done from being posted.
            try { part.flush { finish() } } catch (_: Throwable) { finish() }
        }
        c.async { c.drain { finish() } }
    }

    // capture

    @JvmStatic
    @JvmOverloads
    fun captureException(error: Throwable, properties: Map<String, Any?> = emptyMap()) {
        val c = client ?: return
        // Handed to Crashes on the calling thread, not queued through async.
        Crashes.capture(c, error, Wire.jsonSafe(properties))
    }

    // deep links and push

    @JvmStatic
    fun deepLinkOpened(url: String) {
        val c = client ?: return
        Links.opened(c, url, null, false)
    }

    @JvmStatic
    fun deepLinkOpened(uri: Uri) {
        deepLinkOpened(uri.toString())
    }

    // the message is taken as Any, so callers need no messaging types here
    @JvmStatic
    fun pushReceived(message: Any) {
        val c = client ?: return
        // A message that Links.payload cannot read gives null and is ignored.
        val data = Links.payload(message) ?: return
        // Counts as background while hooks is not set yet.
        Links.pushReceived(c, data, hooks?.foreground ?: false)
    }

    @JvmStatic
    @JvmOverloads
    fun pushOpened(message: Any, action: String = "default") {
        val c = client ?: return
        val data = Links.payload(message) ?: return
        Links.pushOpened(c, data, action)
    }

    // the token is handed to the client on its thread
    @JvmStatic
    @JvmOverloads
    fun registerPushToken(token: String, provider: String = "fcm") {
        val c = client ?: return
        c.async { c.pushToken(token, provider) }
    }

    // puts the push data on the intent as a bundle extra
    @JvmStatic
    fun pushOpenedIntent(intent: Intent, data: Map<String, String>): Intent {
        val bundle = Bundle()
        for ((k, v) in data) bundle.putString(k, v)
        // putExtra returns the same intent. Every value in the bundle is a string under its
        // original key.
        return intent.putExtra(Links.PUSH_EXTRA, bundle)
    }

    // the purchase is taken as Any; nothing happens unless purchase capture is
    // on in the config and billing is available
    @JvmStatic
    fun capturePurchase(purchase: Any) {
        val c = client ?: return
        // Both settings are checked on every call, so with either off the purchase is dropped.
        if (!c.config.capturePurchases || !Optional.billing) return
        Purchases.capture(c, purchase)
    }

    // the nav controller is taken as Any; nothing happens before setup or
    // when navigation is not available
    @JvmStatic
    fun trackNavController(navController: Any) {
        val hooks = hooks ?: return
        if (!Optional.navigation) return
        // The hooks captured above are used on the main thread, even if shutdown clears the field
        // in the meantime.
        onMain { hooks.screens.trackNav(navController) }
    }

    // feature flags

    @JvmStatic
    fun getFeatureFlag(key: String): Any? = read<Any?>(null) { it.flag(key) }

    // a missing flag, false, an empty string or "false" is off
    @JvmStatic
    fun isFeatureEnabled(key: String): Boolean = when (val v = getFeatureFlag(key)) {
        null -> false
        is Boolean -> v
        is String -> v.isNotEmpty() && v != "false"
        else -> true
    }

    @JvmStatic
    fun getFeatureFlagPayload(key: String): Any? = read<Any?>(null) { it.flagPayload(key) }

    @JvmStatic
    fun reloadFeatureFlags() {
        with { it.reloadFlags() }
    }

    @JvmStatic
    fun onFeatureFlags(callback: ModeFlagsCallback) {
        with { it.onFlags(callback) }
    }

    @JvmStatic
    fun getEarlyAccessFeatures(): List<Map<String, Any?>> = read(emptyList()) { it.earlyAccessFeatures }

    @JvmStatic
    fun setFeatureEnrollment(flag: String, enrolled: Boolean) {
        with { it.setFeatureEnrollment(flag, enrolled) }
    }

    // detaches the app hooks and the parts, then shuts the client down
    @JvmStatic
    fun shutdown() {
        val c: ModeClient
        synchronized(lock) {
            // Clearing under the lock first makes later calls no-ops and lets a new setup build a
            // fresh client while teardown goes on.
            c = client ?: return
            client = null
        }
        // hooks must be torn down on the main thread
        val appHooks = hooks
        if (appHooks != null) onMain { appHooks.stop() }
        // Cleared on the calling thread even when stop is posted to run later; the local appHooks
        // keeps the instance that is stopped.
        hooks = null
        val stopping = parts
        parts = emptyList()
        partHost = null
        // parts are stopped on the main thread
        onMain { for (part in stopping) try { part.stop() } catch (_: Throwable) {} }
        // Crash capture is stopped before the client shuts down.
        Crashes.stop()
        try {
            // Waits for the client's own shutdown on its thread; an Exception there is swallowed.
            c.sync { c.shutdown() }
        } catch (_: Exception) {
            // the client could not finish its shutdown; nothing else to do
        }
    }
}
