/*
 * Keeps one client's analytics state (identity, session, properties, consent, attribution touches,
 * feature flags and a persisted delivery queue) and runs its background work on a single daemon
 * scheduler thread. Capture and identity calls pass through the opt-out and consent gates into
 * enqueue. enqueue turns each payload into an Item, and queue writes are batched into at most one
 * per second. The queue is drained in batches, either when it reaches batchSize or on a
 * fixed-delay timer. drain sends one batch through the transport. settle runs back on the queue
 * through async and removes, pauses or backs off items before draining again. start must run
 * first, because it loads the opt choice, consent, saved state, queue, flags and remote config
 * from the Store's JSON files.
 */
package com.cyrolin.metrics

import java.util.concurrent.Callable
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ModeClient internal constructor(
    val config: ModeConfig,
    internal val host: String,
    internal val store: Store,
    transport: ModeTransport?,
    internal val device: DeviceInfo,
) {
    /**
     * A null transport argument is replaced by an HttpTransport built with the device user agent.
     */
    internal val transport: ModeTransport = transport ?: HttpTransport(device.userAgent)

    /**
     * True only on the executor's worker thread; sync and syncWithin use it to run work inline
     * instead of submitting it and blocking on themselves.
     */
    internal val isOnQueue: Boolean get() = Thread.currentThread() === queueThread
    /**
     * Set by the thread factory whenever the pool creates its worker; volatile so that isOnQueue,
     * read from any thread, sees the assignment.
     */
    @Volatile private var queueThread: Thread? = null
    /**
     * With one core thread, queued tasks run one at a time in submission order. The thread is a
     * daemon, so it does not keep the process alive. removeOnCancelPolicy removes cancelled tasks,
     * such as the flush timer, from the work queue at once.
     */
    private val queue: ScheduledThreadPoolExecutor = ScheduledThreadPoolExecutor(1) { r ->
        Thread(r, "mode-metrics").apply { isDaemon = true }.also { queueThread = it }
    }.apply { removeOnCancelPolicy = true }

    // Replaceable clock, main-thread hop and logger.
    internal var now: () -> Long = { System.currentTimeMillis() }
    /**
     * Delivers feature-flag callbacks; the default runs them inline on whichever thread calls it.
     */
    internal var main: (() -> Unit) -> Unit = { it() }
    /**
     * Only reached through log, which checks config.debug first.
     */
    internal var logger: (String) -> Unit = { println("[ModeMetrics] $it") }

    /**
     * Replaced with a valid id by loadState and by reset.
     */
    private var anon = ""
    /**
     * Identified user id; null while anonymous, and distinctId then falls back to anon.
     */
    private var user: String? = null
    /**
     * Null after reset until touchSession creates one, and null when nothing was stored or
     * bootstrapped.
     */
    private var session: Session? = null
    /**
     * Group type to group key; each event and each flag request carries a copy.
     */
    private var groups = LinkedHashMap<String, String>()
    /**
     * Super, session, person and group property maps, persisted by saveState under "super",
     * "session_props", "person" and "group_props".
     */
    private var superProps = LinkedHashMap<String, Any?>()
    private var sessionProps = LinkedHashMap<String, Any?>()
    private var personProps = LinkedHashMap<String, Any?>()
    private var groupProps = LinkedHashMap<String, MutableMap<String, Any?>>()
    /**
     * Set once by land and never replaced afterwards.
     */
    private var firstTouch: Map<String, Any?>? = null
    /**
     * Replaced by land only when the new touch has a source, or when none exists yet.
     */
    private var lastTouch: Map<String, Any?>? = null
    /**
     * Summaries of the latest events, oldest first, capped at MAX_BREADCRUMBS.
     */
    private var breadcrumbs = ArrayList<Map<String, Any?>>()
    /**
     * When true, the next capture that uses the client's own session attaches $device and the
     * touches, then clears the flag. New sessions, bootstrapped sessions and land set it.
     */
    private var attach = false

    // Lifecycle memory (persisted separately, survives reset): the install
    // version/build, the purchase transactions already reported, and the
    // push-token fingerprint.
    internal var install = LinkedHashMap<String, Any?>()

    /**
     * Opted-out flag; gates capture, identity calls, enqueue, drain and saveState.
     */
    private var out = false
    /**
     * While consent is pending, enqueue parks payloads in held and drain sends nothing.
     */
    private var pending = false
    /**
     * The four consent signals, each "granted" or "denied"; start replaces this default through
     * applyConsent.
     */
    private var consent = all("granted")
    /**
     * Payloads captured while consent is pending, capped at MAX_HELD. applyConsent replays them
     * through enqueue once storage is allowed and discards them otherwise.
     */
    private val held = ArrayList<Pair<Route, Map<String, Any?>>>()

    /**
     * code is the route tag stored as "r" in queue.json; loadQueue maps it back and skips rows
     * with an unknown code.
     */
    internal enum class Route(val code: String) { EVENTS("e"), IDENTITY("i") }

    /**
     * Immutable: touchSession replaces the whole object to move last forward. start is creation
     * time and last is the latest non-passive activity.
     */
    private class Session(val id: String, val start: Long, val last: Long)

    // The current screen names captured events and sets the context title.
    internal var screenName: String? = null
        /**
         * Only screen() assigns it.
         */
        private set
    /**
     * When the current screen was entered; screen() uses it to compute previous_screen_ms.
     */
    private var screenSince = 0L
    internal companion object {
        private const val MAX_BREADCRUMBS = 20
        internal const val MAX_HELD = 200

        /**
         * Returns a fresh mutable map on every call, so applyConsent's Signals branch can write
         * into consent without touching other copies.
         */
        internal fun all(v: String): LinkedHashMap<String, String> = linkedMapOf(
            "analytics_storage" to v, "ad_storage" to v, "ad_user_data" to v,
            "ad_personalization" to v,
        )
    }

    /**
     * Sampling rate from remote config; null keeps every session. partState and capture keep a
     * session when Wire.fraction(sid) is below the rate. For example, with a rate of 0.25 a
     * session whose fraction is 0.4 is dropped.
     */
    private var sampling: Double? = null
    /**
     * Last applied remote config; volatile so readers on other threads see the latest assignment.
     */
    @Volatile internal var remote: Map<String, Any?>? = null
    /**
     * Invoked after changes that alter what partState reports.
     */
    internal var onPartState: (() -> Unit)? = null
    internal var onPartScreen: ((String) -> Unit)? = null
    /**
     * Last landing URL and its time; partState reports it only when it landed at or after the
     * current session's start.
     */
    private var lastLink: String? = null
    private var lastLinkAt = 0L

    /**
     * Autocapture kinds switched off by remote config, drawn from "screen", "click" and
     * "rage_click".
     */
    private var remoteOff = HashSet<String>()
    /**
     * Remote switch that lets reloadFlags fetch when config.flags is null.
     */
    private var remoteFlags = false
    /**
     * Identity the current flag values belong to. It stays empty until flags are loaded,
     * bootstrapped or fetched, and reset empties it again; onFlags replays values only when it is
     * set.
     */
    private var flagsFor = ""
    private var flagValues: Map<String, Any?> = emptyMap()
    private var flagPayloads: Map<String, Any?> = emptyMap()
    private var earlyAccess: List<Map<String, Any?>> = emptyList()
    /**
     * Flag keys already reported by $feature_flag_called; cleared on each successful fetch and on
     * reset.
     */
    private val flagsCalled = HashSet<String>()
    /**
     * Every registered callback is called after each successful flag fetch.
     */
    private val flagCallbacks = ArrayList<ModeFlagsCallback>()

    /**
     * One queued payload. bytes is its serialized size, attempts counts retry outcomes, and
     * notBefore is the earliest time nextBatch may pick it.
     */
    private class Item(
        val id: String,
        val route: Route,
        val payload: Map<String, Any?>,
        val bytes: Int,
        var attempts: Int,
        var notBefore: Long,
    )

    /**
     * Delivery queue in insertion order, capped at config.maxQueue by dropping from the front.
     */
    private val items = ArrayList<Item>()
    /**
     * True while a request is in flight, so only one batch is ever outstanding; settle clears it.
     */
    private var sending = false
    /**
     * Set after a gzipped batch got a 400; from then on bodies always go uncompressed.
     */
    private var plainOnly = false
    /**
     * Over-cap pause: until this time enqueue drops new payloads and drain sends nothing.
     */
    private var pausedUntil = 0L
    /**
     * Retry hold: blocks drain only, while enqueue keeps accepting.
     */
    private var holdUntil = 0L
    /**
     * Callbacks passed to drain; they run once nothing more can be sent at that moment.
     */
    private val waiters = ArrayList<() -> Unit>()

    /**
     * Periodic drain task; shutdown cancels it.
     */
    private var timer: ScheduledFuture<*>? = null
    /**
     * Queue changed since the last persistQueue.
     */
    private var queueDirty = false
    /**
     * True while a delayed persist is scheduled, so markDirty schedules at most one at a time.
     */
    private var persistScheduled = false
    /**
     * Set by shutdown; capture then returns at once.
     */
    private var shutDown = false

    internal val opener = Opener()

    /**
     * None of ModeClient's own methods read or write these fields.
     */
    internal class Opener {
        var url: String? = null
        var push = false
        var notedAt = 0L
    }

    /**
     * A rejected submission is swallowed, so the work is silently skipped.
     */
    internal fun async(work: () -> Unit) { try { queue.execute { guard(work) } } catch (_: Exception) {} }

    /**
     * The delay counts from submission; rejection is swallowed as in async.
     */
    internal fun asyncAfter(ms: Long, work: () -> Unit) {
        try { queue.schedule(Runnable { guard(work) }, ms, TimeUnit.MILLISECONDS) } catch (_: Exception) {}
    }

    /**
     * Absorbing every Throwable matters for the fixed-delay timer: a periodic task that throws is
     * never run again by the executor.
     */
    private fun guard(work: () -> Unit) {
        try {
            work()
        } catch (t: Throwable) {
            // Errors thrown by queued work are absorbed, logged only in debug.
            if (config.debug) log { "internal error $t" }
        }
    }

    // Runs inline when already on the single queue thread, where a submit
    // would wait on itself.
    internal fun <T> sync(work: () -> T): T =
        if (isOnQueue) work() else queue.submit(Callable { work() }).get()

    // Runs work on the queue, waiting at most ms; false on timeout or failure.
    internal fun syncWithin(ms: Long, work: () -> Unit): Boolean = try {
        // On timeout, get throws and the result is false, but the submitted task is not cancelled
        // and may still run afterwards. On the queue thread the work runs inline with no time
        // limit.
        if (isOnQueue) work() else queue.submit(Callable { work() }).get(ms, TimeUnit.MILLISECONDS)
        true
    } catch (_: Exception) { false }

    internal fun log(message: () -> String) {
        // The message lambda is only evaluated in debug mode.
        if (config.debug) logger(message())
    }

    /**
     * Order matters. The opt choice comes first, so out is known before state is saved.
     * applyConsent(initial) only sets persistence. loadState must precede loadFlags, which keys
     * stored flags by user or anon. Early-registered super properties are merged after loading, so
     * they override stored ones.
     */
    internal fun start(registeredEarly: Map<String, Any?>) {
        // The stored choice is "out", "in", or absent when none was made.
        val opt = store.read("opt") ?: ""
        val boot = config.bootstrap?.optedOut
        // A bootstrapped choice seeds a device that has none stored.
        if (boot != null && opt.isEmpty()) store.write("opt", if (boot) "out" else "in", true)
        val choice = store.read("opt") ?: ""
        // A stored "in" wins over config.optOut; with nothing stored, config.optOut decides. For
        // example, no choice plus optOut true gives out = true.
        out = choice == "out" || choice.isEmpty() && config.optOut
        applyConsent(config.consent, initial = true)
        loadState()
        // Super properties registered before start overwrite stored keys of the same name.
        superProps.putAll(registeredEarly)
        loadQueue()
        loadFlags()
        loadRemoteConfig()
        startTimer()
        saveState()
    }

    /**
     * Every field falls back to a default when it is missing or of the wrong type in state.json.
     */
    private fun loadState() {
        install = LinkedHashMap(
            @Suppress("UNCHECKED_CAST") (store.readJSON("install.json") as? Map<String, Any?>) ?: emptyMap())
        @Suppress("UNCHECKED_CAST")
        val s = store.readJSON("state.json") as? Map<String, Any?> ?: emptyMap()
        val boot = config.bootstrap
        // Stored anon if valid, else a valid bootstrapped anonymous id, else a new uuidv7 at the
        // current time.
        anon = (s["anon"] as? String)?.takeIf { Wire.isValidId(it) }
            ?: boot?.takeIf { !it.isIdentified }?.distinctId?.takeIf { Wire.isValidId(it) }
            ?: Wire.uuidv7(now())
        user = (s["user"] as? String)?.takeIf { Wire.isValidId(it) }
        // A bootstrapped identified user applies only when no state was stored.
        if (s["anon"] == null && boot != null && boot.isIdentified) {
            boot.distinctId?.takeIf { Wire.isValidId(it) }?.let { user = it }
        }
        val raw = s["session"] as? List<*>
        val id = raw?.getOrNull(0) as? String
        val start = (raw?.getOrNull(1) as? Number)?.toLong()
        val last = (raw?.getOrNull(2) as? Number)?.toLong()
        // A stored session is a three-item list [id, start, last], matching saveState. Otherwise,
        // a bootstrapped session id of at most 200 UTF-8 bytes is started now with attach set.
        if (raw != null && raw.size == 3 && id != null && start != null && last != null) {
            session = Session(id, start, last)
        } else {
            val sid = boot?.sessionId
            if (!sid.isNullOrEmpty() && Wire.utf8Length(sid) <= Wire.MAX_ID_BYTES) {
                val t = now()
                session = Session(sid, t, t)
                attach = true
            }
        }
        @Suppress("UNCHECKED_CAST")
        groups = LinkedHashMap((s["groups"] as? Map<String, Any?>).orEmpty().mapValues { it.value.toString() })
        @Suppress("UNCHECKED_CAST")
        superProps = LinkedHashMap(s["super"] as? Map<String, Any?> ?: emptyMap())
        @Suppress("UNCHECKED_CAST")
        sessionProps = LinkedHashMap(s["session_props"] as? Map<String, Any?> ?: emptyMap())
        @Suppress("UNCHECKED_CAST")
        personProps = LinkedHashMap(s["person"] as? Map<String, Any?> ?: emptyMap())
        @Suppress("UNCHECKED_CAST")
        val gp = ((s["group_props"] as? Map<String, Any?>).orEmpty()).mapValues {
            @Suppress("UNCHECKED_CAST")
            LinkedHashMap(it.value as? Map<String, Any?> ?: emptyMap<String, Any?>())
        }
        groupProps = LinkedHashMap(gp)
        @Suppress("UNCHECKED_CAST")
        firstTouch = s["first_touch"] as? Map<String, Any?>
        @Suppress("UNCHECKED_CAST")
        lastTouch = s["last_touch"] as? Map<String, Any?>
        // Entries that are not maps are skipped.
        breadcrumbs = ArrayList((s["breadcrumbs"] as? List<*>).orEmpty().mapNotNull {
            @Suppress("UNCHECKED_CAST") it as? Map<String, Any?>
        })
    }

    internal fun saveState() {
        // Writes nothing while opted out, so a later call cannot restore the state.json that
        // optOut deleted.
        if (out) return
        val s = LinkedHashMap<String, Any>()
        s["anon"] = anon
        s["groups"] = groups
        s["super"] = superProps
        s["session_props"] = sessionProps
        s["person"] = personProps
        s["group_props"] = groupProps
        s["breadcrumbs"] = breadcrumbs
        user?.let { s["user"] = it }
        // Stored as [id, start, last], the shape loadState expects.
        session?.let { s["session"] = listOf(it.id, it.start, it.last) }
        firstTouch?.let { s["first_touch"] = it }
        lastTouch?.let { s["last_touch"] = it }
        store.writeJSON("state.json", s)
    }

    /**
     * Install memory has its own file, which neither reset nor optOut deletes.
     */
    internal fun saveInstall() { store.writeJSON("install.json", install, true) }

    internal class Run(val distinctId: String, val sessionId: String?, val breadcrumbs: List<Map<String, Any?>>)

    /**
     * Breadcrumbs are copied, so later captures do not change the snapshot.
     */
    internal val previousRun: Run get() = Run(user ?: anon, session?.id, ArrayList(breadcrumbs))

    internal fun capture(name: String, properties: Map<String, Any?> = emptyMap(), o: Options = Options()) {
        /**
         * Empty names and names over 200 UTF-8 bytes are dropped, as is everything after shutdown.
         */
        if (out || shutDown || name.isEmpty() || Wire.utf8Length(name) > Wire.MAX_NAME_BYTES) return
        val ts = o.date ?: now()
        /**
         * An explicit session id skips touchSession, so it neither extends nor starts the client's
         * session.
         */
        val sid = o.sessionId ?: touchSession(ts, o.passive)
        // Sampling drops whole sessions; $consent always ships.
        sampling?.let { if (name != "\$consent" && Wire.fraction(sid) >= it) return }
        /**
         * Merge order: super, then session, then caller properties, so a later layer wins on equal
         * keys.
         */
        val props = LinkedHashMap<String, Any?>(superProps)
        props.putAll(sessionProps)
        // Caller properties win over super and session properties.
        props.putAll(if (config.cleanProperties && o.clean) Clean.properties(properties) else properties)
        val screen = screenName
        /**
         * A $screen_name supplied by the caller is kept.
         */
        if (screen != null && !props.containsKey("\$screen_name")) props["\$screen_name"] = screen
        // Identified events carry the anonymous id.
        if (user != null) props["\$anonymous_id"] = anon
        val adsAllowed = consent["ad_storage"] == "granted"
        /**
         * attach is consumed only by captures on the client's own session.
         */
        if (attach && o.sessionId == null) {
            attach = false
            props["\$device"] = device.facts()
            // Without ad_storage consent, the touches are passed through Touch.stripAds before
            // attaching.
            firstTouch?.let { props["\$first_touch"] = if (adsAllowed) it else Touch.stripAds(it) }
            lastTouch?.let { props["\$last_touch"] = if (adsAllowed) it else Touch.stripAds(it) }
        }
        val ctx = LinkedHashMap(device.context())
        screen?.let { ctx["title"] = it }
        /**
         * URLs over 4096 UTF-8 bytes are omitted; without ad consent, the ad parameters are
         * stripped.
         */
        o.url?.takeIf { Wire.utf8Length(it) <= Wire.MAX_URL_BYTES }?.let {
            ctx["url"] = if (adsAllowed) it else Touch.stripParams(it, Touch.adParamNames)
        }
        o.referrer?.takeIf { it.isNotEmpty() && Wire.utf8Length(it) <= Wire.MAX_URL_BYTES }?.let { ctx["referrer"] = it }
        if (adsAllowed) (lastTouch?.get("click_id") as? String)?.let { ctx["click_id"] = it }
        val payload = LinkedHashMap<String, Any?>()
        /**
         * An explicit eventId wins; otherwise a uuidv7 derived from the event timestamp is used.
         */
        payload["event_id"] = o.eventId ?: Wire.uuidv7(ts)
        payload["event"] = name
        /**
         * distinct_id precedence: the option, then the user, then anon.
         */
        payload["distinct_id"] = o.distinctId ?: user ?: anon
        payload["timestamp"] = Wire.timestamp(ts)
        payload["session_id"] = sid
        payload["properties"] = props
        payload["context"] = ctx
        /**
         * enqueue overwrites this consent snapshot for events with the consent current at enqueue
         * time.
         */
        payload["consent"] = LinkedHashMap(consent)
        @Suppress("UNCHECKED_CAST")
        (lastTouch?.get("sub_ids") as? Map<String, Any?>)?.let { if (it.isNotEmpty()) payload["sub_ids"] = it }
        if (groups.isNotEmpty()) payload["groups"] = LinkedHashMap(groups)
        /**
         * $exception events leave no breadcrumb.
         */
        if (name != "\$exception") {
            breadcrumbs.add(linkedMapOf("event" to name, "at" to Wire.timestamp(ts), "screen" to (screen ?: "")))
            // At 21 entries, the oldest is removed, leaving 20.
            while (breadcrumbs.size > MAX_BREADCRUMBS) breadcrumbs.removeAt(0)
        }
        var final = payload
        /**
         * The breadcrumb is already added, but a dropped event skips saveState, enqueue and
         * onEvent.
         */
        config.beforeSend?.let { hook ->
            final = LinkedHashMap(hook.apply(final) ?: return) // a null hook return drops the event
        }
        /**
         * Persists the session movement and the new breadcrumb before queueing.
         */
        saveState()
        enqueue(Route.EVENTS, final)
        log { "captured $name" }
        /**
         * Observers see the final payload even when enqueue discarded it because of pending or
         * denied consent or a pause.
         */
        onEvent?.invoke(final)
    }

    // Observer for each captured event.
    internal var onEvent: ((Map<String, Any?>) -> Unit)? = null

    // Supplies install attribution and a landing URL; the default reports none.
    internal var readAttribution: (ModeClient, (Map<String, Any?>, String?) -> Unit) -> Unit =
        { _, done -> done(emptyMap(), null) }

    // A passive touch keeps an existing session without advancing its idle
    // clock.
    internal fun touchSession(now: Long, passive: Boolean = false): String {
        // A session survives while idle time and total age stay within limits. For example, with a
        // 30-minute idle limit and last at 10:00, a call at 10:20 keeps it and a call at 10:40
        // starts a new one. A passive touch keeps any existing session regardless of age.
        val s = session
        if (s != null && (passive || now - s.last <= config.sessionIdleMs && now - s.start <= config.sessionMaxMs)) {
            // maxOf keeps a backdated call from moving last backwards.
            if (!passive) session = Session(s.id, s.start, maxOf(s.last, now))
            return s.id
        }
        val fresh = Session(Wire.uuidv7(now), now, now)
        session = fresh
        attach = true
        // A new session starts with no session properties.
        sessionProps = LinkedHashMap()
        return fresh.id
    }

    internal val currentSessionId: String? get() = session?.id

    // A snapshot of session, identity and gating state for the part layer.
    internal fun partState(): ModePartState {
        // Reports whether data may be stored (not pending and analytics granted) and whether the
        // session is sampled in. A missing rate or missing session counts as sampled. It also
        // reports whether an over-cap pause is active.
        val s = session
        val sid = s?.id
        val rate = sampling
        // A link from before the current session began is not reported.
        val ll = lastLink?.takeIf { s != null && lastLinkAt >= s.start }
        return ModePartState(
            sid,
            s?.start,
            user ?: anon,
            anon,
            !pending && consent["analytics_storage"] == "granted",
            out,
            rate == null || sid == null || Wire.fraction(sid) < rate,
            now() < pausedUntil,
            screenName,
            ll,
        )
    }

    internal fun identify(id: String, set: Map<String, Any?>, setOnce: Map<String, Any?>) {
        if (out || !Wire.isValidId(id)) return
        // Switching between two identified users resets first, giving a new anon and a new
        // session.
        if (user != null && user != id) reset()
        // True when becoming identified, including right after that reset.
        val first = user != id
        // The same id with no properties has nothing to send.
        if (!first && set.isEmpty() && setOnce.isEmpty()) return
        user = id
        // set_once only fills missing keys and set then overwrites, so a key present in both ends
        // with the set value.
        for ((k, v) in setOnce) if (!personProps.containsKey(k)) personProps[k] = v
        personProps.putAll(set)
        val call = LinkedHashMap<String, Any?>()
        call["type"] = "identify"
        call["user_id"] = id
        call["anonymous_id"] = anon
        if (set.isNotEmpty()) call["set"] = set
        if (setOnce.isNotEmpty()) call["set_once"] = setOnce
        identity(call)
        // Only the first identification emits $identify, reloads flags and notifies the part
        // layer.
        if (first) {
            capture("\$identify", mapOf("\$anonymous_id" to anon))
            reloadFlags()
            onPartState?.invoke()
        }
    }

    internal fun alias(alias: String) {
        // user_id is the current distinct id and previous_id is the alias argument.
        if (out || !Wire.isValidId(alias) || !Wire.isValidId(user ?: anon)) return
        identity(linkedMapOf<String, Any?>(
            "type" to "alias",
            "user_id" to (user ?: anon),
            "previous_id" to alias,
        ))
    }

    internal fun group(type: String, key: String, set: Map<String, Any?>) {
        if (out || type.isEmpty() || key.isEmpty()
            || Wire.utf8Length(type) > Wire.MAX_NAME_BYTES || Wire.utf8Length(key) > Wire.MAX_ID_BYTES) return
        // A later call with the same type replaces its key.
        groups[type] = key
        // Group properties are merged into any earlier ones for that type.
        if (set.isNotEmpty()) groupProps.getOrPut(type) { LinkedHashMap() }.putAll(set)
        val call = LinkedHashMap<String, Any?>()
        call["type"] = "group"
        call["group_type"] = type
        call["group_key"] = key
        call["distinct_id"] = user ?: anon
        if (set.isNotEmpty()) call["set"] = set
        identity(call)
        // Flags are refetched because groups and their properties are part of the flag request.
        reloadFlags()
    }

    internal fun setPersonProperties(set: Map<String, Any?>, setOnce: Map<String, Any?>) {
        if (out || (set.isEmpty() && setOnce.isEmpty())) return
        for ((k, v) in setOnce) if (!personProps.containsKey(k)) personProps[k] = v
        personProps.putAll(set)
        val call = LinkedHashMap<String, Any?>()
        call["type"] = "identify"
        // Unlike identify, this call carries no anonymous_id and emits no $identify.
        call["user_id"] = user ?: anon
        if (set.isNotEmpty()) call["set"] = set
        if (setOnce.isNotEmpty()) call["set_once"] = setOnce
        identity(call)
        reloadFlags()
    }

    internal fun unsetPersonProperties(names: List<String>) {
        if (out || names.isEmpty()) return
        for (n in names) personProps.remove(n)
        identity(linkedMapOf<String, Any?>("type" to "identify", "user_id" to (user ?: anon), "unset" to names))
        // Flags are refetched because person properties are part of the flag request.
        reloadFlags()
    }

    /**
     * Touches the session so identity calls keep it alive. The message_id becomes the queue id in
     * enqueue.
     */
    private fun identity(call: Map<String, Any?>) {
        val ts = now()
        touchSession(ts)
        saveState()
        val payload = LinkedHashMap<String, Any?>(call)
        payload["message_id"] = Wire.uuidv7(ts)
        payload["timestamp"] = Wire.timestamp(ts)
        enqueue(Route.IDENTITY, payload)
    }

    internal fun register(props: Map<String, Any?>, once: Boolean = false) {
        // With once = true, existing keys keep their values.
        for ((k, v) in props) if (!once || !superProps.containsKey(k)) superProps[k] = v
        saveState()
    }

    internal fun unregister(name: String) {
        superProps.remove(name)
        saveState()
    }

    // Session props are cleared when a new session starts and on reset.
    internal fun registerForSession(props: Map<String, Any?>) {
        // Touching first means a new session clears its properties before these are added, not
        // after.
        touchSession(now())
        sessionProps.putAll(props)
        saveState()
    }

    internal fun unregisterForSession(name: String) {
        sessionProps.remove(name)
        saveState()
    }

    /**
     * Keeps consent, the opt choice, install memory, queued and held payloads, and the touches;
     * identity, properties and flags start over.
     */
    internal fun reset() {
        anon = Wire.uuidv7(now())
        user = null
        session = null
        groups = LinkedHashMap()
        superProps = LinkedHashMap()
        sessionProps = LinkedHashMap()
        personProps = LinkedHashMap()
        groupProps = LinkedHashMap()
        flagsFor = ""
        flagValues = emptyMap()
        flagPayloads = emptyMap()
        earlyAccess = emptyList()
        flagsCalled.clear()
        store.delete("flags.json")
        // Starts a fresh session, which sets attach.
        touchSession(now())
        saveState()
        onPartState?.invoke()
    }

    internal val distinctId: String get() = user ?: anon
    internal val anonymousId: String get() = anon
    internal val isIdentified: Boolean get() = user != null

    internal fun optOut() {
        out = true
        // The choice is stored before clearing, so the next start also reads it as opted out.
        store.write("opt", "out", true)
        held.clear()
        items.clear()
        store.delete("queue.json")
        store.delete("state.json")
        onPartState?.invoke()
    }

    internal fun optIn() {
        // The choice is stored even when already opted in.
        store.write("opt", "in", true)
        if (!out) return
        out = false
        // Rewrites state.json from the state still in memory.
        saveState()
        onPartState?.invoke()
    }

    internal val optedOut: Boolean get() = out

    internal fun applyConsent(c: ModeConsent, initial: Boolean = false) {
        // Pending only sets the flag and leaves the signals as they were. Signals updates only the
        // four known keys and ignores others. For example, ad_storage = false on an all-granted
        // map denies ads and keeps the rest granted.
        when (c) {
            is ModeConsent.Pending -> pending = true
            is ModeConsent.Granted -> { pending = false; consent = all("granted") }
            is ModeConsent.Denied -> { pending = false; consent = all("denied") }
            is ModeConsent.Signals -> {
                pending = false
                for ((k, v) in c.signals) if (k in consent) consent[k] = if (v) "granted" else "denied"
            }
        }
        // Storage is enabled only when consent is settled and analytics storage is granted.
        val storing = !pending && consent["analytics_storage"] == "granted"
        store.persist = storing
        // The initial call stops here because start loads state and the queue afterwards.
        if (initial) return
        onPartState?.invoke()
        // Without ad consent the stored touches lose their ad fields.
        if (consent["ad_storage"] != "granted") {
            firstTouch = firstTouch?.let { Touch.stripAds(it) }
            lastTouch = lastTouch?.let { Touch.stripAds(it) }
        }
        if (pending) return
        if (storing) {
            saveState()
            // The snapshot is replayed through enqueue, so the consent and pause gates apply, and
            // events take the newly decided consent.
            val h = ArrayList(held)
            held.clear()
            for ((route, payload) in h) enqueue(route, payload)
            persistQueue()
        } else {
            // Withdrawal deletes the stored queue, state and flags.
            held.clear()
            // The choice arrived without analytics storage, so nothing is kept.
            items.clear()
            store.delete("queue.json")
            store.delete("state.json")
            store.delete("flags.json")
        }
    }

    /**
     * Granted and Denied are reported as Signals, never as themselves.
     */
    internal val consentState: ModeConsent get() = when {
        pending -> ModeConsent.Pending
        else -> ModeConsent.Signals(consent.mapValues { it.value == "granted" })
    }

    /**
     * Gate order: opt-out, pending (park), analytics consent, over-cap pause.
     */
    private fun enqueue(route: Route, payload: Map<String, Any?>) {
        if (out) return
        if (pending) {
            // With 200 held, further payloads are silently dropped.
            if (held.size < MAX_HELD) held.add(route to payload)
            return
        }
        if (consent["analytics_storage"] != "granted") return
        if (now() < pausedUntil) return
        val p = LinkedHashMap(payload)
        if (route == Route.EVENTS) p["consent"] = LinkedHashMap(consent)
        // Events are keyed by event_id and identity calls by message_id; a payload with neither is
        // dropped.
        val id = (p["event_id"] ?: p["message_id"]) as? String ?: return
        val size = Wire.serialize(p).size
        // An event over 64 KB is dropped rather than queued.
        if (size > Wire.MAX_EVENT_BYTES) {
            log { "dropped an event over the size limit" }
            return
        }
        items.add(Item(id, route, p, size, 0, 0))
        // With maxQueue 1000, adding a 1001st item drops the oldest.
        while (items.size > config.maxQueue) items.removeAt(0)
        markDirty()
        // Reaching batchSize sends at once instead of waiting for the timer.
        if (items.size >= config.batchSize) drain()
    }

    // Coalesces queue writes into at most one persist per second.
    private fun markDirty() {
        // Three enqueues within one second produce a single write, about a second after the first.
        queueDirty = true
        if (persistScheduled) return
        persistScheduled = true
        asyncAfter(1000) {
            persistScheduled = false
            if (queueDirty) persistQueue()
        }
    }

    internal fun persistQueue() {
        // Row keys i, r, d, n and t are the ones loadQueue reads back.
        queueDirty = false
        val rows = items.map {
            linkedMapOf<String, Any>(
                "i" to it.id, "r" to it.route.code, "d" to it.payload,
                "n" to it.attempts, "t" to it.notBefore,
            )
        }
        store.writeJSON("queue.json", rows)
    }

    private fun loadQueue() {
        // A missing or unreadable file leaves items as they are; malformed rows are skipped.
        val rows = store.readJSON("queue.json") as? List<*> ?: return
        items.clear()
        for (row in rows) {
            val r = row as? Map<*, *> ?: continue
            val id = r["i"] as? String ?: continue
            val route = Route.values().firstOrNull { it.code == r["r"] } ?: continue
            @Suppress("UNCHECKED_CAST")
            val payload = r["d"] as? Map<String, Any?> ?: continue
            // Sizes are recomputed rather than stored; attempts and notBefore default to 0.
            items.add(Item(
                id, route, payload, Wire.serialize(payload).size,
                (r["n"] as? Number)?.toInt() ?: 0,
                (r["t"] as? Number)?.toLong() ?: 0L,
            ))
        }
        while (items.size > config.maxQueue) items.removeAt(0)
    }

    internal val queued: List<Map<String, Any?>> get() = items.map { it.payload }

    private fun startTimer() {
        timer = try {
            // Fixed delay: each run starts one interval after the previous one ends. A rejection
            // leaves timer null.
            queue.scheduleWithFixedDelay(Runnable { guard { drain() } },
                config.flushIntervalMs, config.flushIntervalMs, TimeUnit.MILLISECONDS)
        } catch (_: Exception) { null }
    }

    // Sends the next ready batch; waiters run once nothing can be sent now.
    internal fun drain(done: (() -> Unit)? = null) {
        // Waiters added while a request is in flight are released after settle runs.
        done?.let { waiters.add(it) }
        // Persist a dirty queue even while delivery is blocked.
        if (queueDirty) persistQueue()
        if (sending) return
        val n = now()
        // While delivery is blocked, waiters are released at once rather than held.
        if (out || pending || n < pausedUntil || n < holdUntil) { releaseWaiters(); return }
        val (route, batch) = nextBatch(n) ?: run { releaseWaiters(); return }
        // The envelope carries the key and the send time for the whole batch.
        val body = Wire.serialize(Wire.envelope(config.key, batch.map { it.payload }, n))
        sending = true
        val headers = linkedMapOf("Content-Type" to "application/json")
        var gz = false
        // Bodies of 16 KB and more go gzipped unless the server refused gzip.
        val wire = if (!plainOnly && body.size >= Wire.COMPRESS_MIN_BYTES) Wire.gzip(body)?.also {
            headers["Content-Encoding"] = "gzip"
            gz = true
        } ?: body else body
        // Identity batches go to /i and event batches to /batch.
        val path = if (route == Route.IDENTITY) Wire.IDENTITY_PATH else Wire.EVENTS_PATH
        log { "sending ${batch.size} to /$path" }
        // The transport may call back on another thread, so async moves settle onto the queue
        // before it touches state.
        transport.send(ModeRequest("POST", "$host/$path", headers, wire)) { code, respHeaders, _ ->
            async { settle(batch, code, Wire.retryAfterMs(respHeaders["retry-after"]), gz) }
        }
    }

    private fun releaseWaiters() { val w = ArrayList(waiters); waiters.clear(); w.forEach { it() } }

    private fun settle(batch: List<Item>, status: Int, retryAfterMs: Long?, gzipped: Boolean) {
        sending = false
        // Items are matched by id, so items added during the request stay queued.
        val done = batch.map { it.id }.toHashSet()
        // The first 400 on a gzipped body only sets plainOnly and drains again; the batch stays
        // queued with its attempts unchanged.
        if (status == 400 && gzipped && !plainOnly) {
            plainOnly = true // one resend uncompressed, then never again
            drain()
            return
        }
        val outcome = Wire.outcome(status)
        when (outcome) {
            Wire.Outcome.DELIVERED, Wire.Outcome.DROPPED ->
                items.removeAll { it.id in done }
            Wire.Outcome.OVER_CAP -> {
                items.removeAll { it.id in done }
                // Besides removing the batch, stops enqueue and drain for overCapPauseMs.
                pausedUntil = now() + config.overCapPauseMs
            }
            Wire.Outcome.RETRY -> {
                val n = now()
                // Retry-After is capped at backoffMaxMs. For example, 120000 with a 60000 cap
                // waits 60000; no header means no hold.
                val wait = minOf(config.backoffMaxMs, retryAfterMs ?: 0L)
                // The hold only ever grows and blocks every drain, including other routes.
                if (wait > 0L) holdUntil = maxOf(holdUntil, n + wait)
                for (it in items) if (it.id in done) {
                    it.attempts += 1
                    // Each item waits the longer of the server wait and Wire.backoff for its new
                    // attempt count.
                    it.notBefore = n + maxOf(wait,
                        Wire.backoff(it.attempts, config.backoffMs, config.backoffMaxMs))
                }
            }
        }
        persistQueue()
        // After a retry there is no immediate resend; the timer or the next full batch resumes
        // delivery.
        if (outcome == Wire.Outcome.RETRY) { releaseWaiters(); return }
        // Otherwise keeps sending batch after batch until nothing is ready.
        drain()
    }

    private fun nextBatch(now: Long): Pair<Route, List<Item>>? {
        // Identity items are sent before events. Items not yet due are skipped without ending the
        // scan.
        for (route in listOf(Route.IDENTITY, Route.EVENTS)) {
            val batch = ArrayList<Item>()
            var bytes = 0
            for (it in items) {
                if (it.route != route || it.notBefore > now) continue
                // The first ready item is always taken, even when it is larger than batchBytes.
                // With batchBytes 1000 and items of 600, 300 and 200 bytes, the batch holds the
                // first two.
                if (batch.isNotEmpty() && (batch.size >= config.batchSize || bytes + it.bytes > config.batchBytes)) break
                batch.add(it)
                bytes += it.bytes
            }
            if (batch.isNotEmpty()) return route to batch
        }
        return null
    }

    internal fun shutdown() {
        shutDown = true
        // cancel(false) lets a running drain finish. The executor itself keeps running, so queued
        // async work and in-flight settles still complete.
        timer?.cancel(false)
        timer = null
        persistQueue()
    }

    // A screen switch captures one $screen; repeating the current screen
    // captures none. Each $screen carries the previous screen and how long
    // it was showing.
    internal fun screen(name: String, screenClass: String?,
        properties: Map<String, Any?> = emptyMap(), at: Long? = null) {
        val now = at ?: now()
        // at lets a caller backdate the change.
        if (name.isEmpty() || name == screenName) return
        val props = LinkedHashMap<String, Any?>(properties)
        props["\$screen_name"] = name
        screenClass?.let { props["\$screen_class"] = it }
        screenName?.let {
            props["\$previous_screen"] = it
            // Clamped at zero: a screenSince of 5000 and a now of 3000 give 0.
            props["previous_screen_ms"] = maxOf(0L, now - screenSince)
        }
        // Updated before capturing, so the $screen event's title and $screen_name show the new
        // screen.
        screenName = name
        screenSince = now
        capture("\$screen", props, Options(date = now))
        onPartScreen?.invoke(name)
    }

    // Remote config: the cached copy applies at once and is refreshed once
    // its TTL lapses.
    private fun loadRemoteConfig() {
        // The cache holds {"t": fetch time, "c": config}. A cached config applies immediately. A
        // refresh runs when t is missing or at least configTtlMs old.
        if (!config.remoteConfig) return
        @Suppress("UNCHECKED_CAST")
        val cached = store.readJSON("config.json") as? Map<String, Any?>
        @Suppress("UNCHECKED_CAST")
        (cached?.get("c") as? Map<String, Any?>)?.let { applyRemote(it) }
        val t = (cached?.get("t") as? Number)?.toLong()
        if (t == null || now() - t >= config.configTtlMs) refreshRemoteConfig()
    }

    internal fun refreshRemoteConfig() {
        if (!config.remoteConfig || out) return
        // A non-200 reply, a missing body or a non-object JSON body is ignored and the current
        // config is kept.
        transport.send(ModeRequest("GET", "$host/${Wire.configPath(config.key)}",
            emptyMap(), null)) { code, _, body ->
            if (code != 200 || body == null) return@send
            @Suppress("UNCHECKED_CAST")
            val c = Json.parse(String(body, Charsets.UTF_8)) as? Map<String, Any?> ?: return@send
            // The cache write and the apply both happen on the queue.
            async { store.writeJSON("config.json", linkedMapOf("t" to now(), "c" to c)); applyRemote(c) }
        }
    }

    internal fun applyRemote(c: Map<String, Any?>) {
        // Every call rebuilds sampling and remoteOff from scratch, so a key missing from the new
        // config removes its earlier effect.
        remote = c
        sampling = (c["sampling"] as? Number)?.toDouble()
        remoteOff = HashSet()
        when (val a = c["autocapture"]) {
            // false disables all three kinds; a map disables each kind set to false, with its
            // pageview key mapping to "screen".
            false -> remoteOff.addAll(listOf("screen", "click", "rage_click"))
            is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                val m = a as? Map<String, Any?> ?: emptyMap()
                if (m["pageview"] == false) remoteOff.add("screen")
                if (m["click"] == false) remoteOff.add("click")
                if (m["rage_click"] == false) remoteOff.add("rage_click")
            }
            else -> {}
        }
        val had = remoteFlags
        remoteFlags = c["flags"] as? Boolean ?: false
        // Fetches only when the switch turns on, and only when config.flags is null (true already
        // fetched in loadFlags, false disables).
        if (remoteFlags && !had && config.flags == null) reloadFlags()
        onPartState?.invoke()
    }

    /**
     * Unknown kinds are always allowed.
     */
    internal fun autocaptures(kind: String): Boolean = when (kind) {
        "screen" -> config.captureScreens && kind !in remoteOff
        "click", "rage_click" -> config.captureTaps && kind !in remoteOff
        else -> true
    }

    // Feature flags: the stored copy for this identity bootstraps this run,
    // otherwise `config.bootstrap.flags`; `flags = true` fetches eagerly,
    // `remote.flags` turns the lazy switch on, false means off.
    private fun loadFlags() {
        val id = user ?: anon
        @Suppress("UNCHECKED_CAST")
        val f = store.readJSON("flags.json") as? Map<String, Any?>
        val boot = config.bootstrap?.flags
        // A stored copy is used only when its "d" matches the current distinct id.
        if (f != null && f["d"] == id) {
            flagsFor = id
            @Suppress("UNCHECKED_CAST") run {
                flagValues = f["f"] as? Map<String, Any?> ?: emptyMap()
                flagPayloads = f["p"] as? Map<String, Any?> ?: emptyMap()
                earlyAccess = (f["e"] as? List<*>).orEmpty().mapNotNull { it as? Map<String, Any?> }
            }
        } else if (boot != null && boot.isNotEmpty()) {
            flagsFor = id
            // Bootstrapped values apply only without a matching stored copy; payloads and early
            // access stay empty.
            flagValues = Wire.jsonSafe(boot)
        }
        if (config.flags == true) reloadFlags()
    }

    internal fun reloadFlags() {
        // config.flags false disables fetching; null requires the remote switch.
        if (out || config.flags == false) return
        if (config.flags != true && !remoteFlags) return
        // The id is captured at request time so a late reply for an older identity can be
        // discarded.
        val id = user ?: anon
        val body = linkedMapOf<String, Any?>(
            "key" to config.key, "distinct_id" to id, "anonymous_id" to anon,
            "groups" to LinkedHashMap(groups),
            "person_properties" to LinkedHashMap(personProps),
            "group_properties" to LinkedHashMap(groupProps),
        )
        transport.send(ModeRequest("POST", "$host/${Wire.FLAGS_PATH}",
            mapOf("Content-Type" to "application/json"),
            Wire.serialize(body))) { code, _, resp ->
            if (code != 200 || resp == null) return@send
            @Suppress("UNCHECKED_CAST")
            val r = Json.parse(String(resp, Charsets.UTF_8)) as? Map<String, Any?> ?: return@send
            async {
                if (id != (user ?: anon)) return@async // the identity moved on
                flagsFor = id
                @Suppress("UNCHECKED_CAST")
                flagValues = r["flags"] as? Map<String, Any?> ?: emptyMap()
                @Suppress("UNCHECKED_CAST")
                flagPayloads = r["payloads"] as? Map<String, Any?> ?: emptyMap()
                @Suppress("UNCHECKED_CAST")
                earlyAccess = (r["early_access"] as? List<*>).orEmpty()
                    .mapNotNull { it as? Map<String, Any?> }
                // Lets flag() report each key again after the reload.
                flagsCalled.clear()
                store.writeJSON("flags.json", linkedMapOf("d" to id, "f" to flagValues,
                    "p" to flagPayloads, "e" to earlyAccess))
                val values = flagValues
                // The callbacks are copied, so registrations during delivery do not affect this
                // round.
                val cbs = ArrayList(flagCallbacks)
                main { cbs.forEach { it.onFlags(values) } }
            }
        }
    }

    internal fun flag(key: String): Any? {
        val v = flagValues[key]
        // add returns false for a key already reported. A missing flag reports a null value.
        if (flagsCalled.add(key)) {
            // Reported once per flag until the flags reload or reset.
            capture("\$feature_flag_called", linkedMapOf("flag" to key, "value" to v))
        }
        return v
    }

    internal fun flagPayload(key: String): Any? = flagPayloads[key]

    internal fun onFlags(cb: ModeFlagsCallback) {
        flagCallbacks.add(cb)
        // When values are already present, the new callback receives them at once through main.
        if (flagsFor.isNotEmpty()) { val v = flagValues; main { cb.onFlags(v) } }
    }

    internal val earlyAccessFeatures: List<Map<String, Any?>> get() = earlyAccess

    // Sets the enrollment person property, records
    // $feature_enrollment_update and re-fetches flags; skipped while opted
    // out.
    internal fun setFeatureEnrollment(flag: String, enrolled: Boolean) {
        if (out || flag.isEmpty()) return
        val prop = "\$feature_enrollment/$flag"
        // An identified user also gets an identify call; anonymous enrollment is only saved
        // locally.
        personProps[prop] = enrolled
        capture("\$feature_enrollment_update", linkedMapOf("flag" to flag, "enrolled" to enrolled))
        user?.let {
            identity(linkedMapOf<String, Any?>("type" to "identify", "user_id" to it,
                "anonymous_id" to anon, "set" to mapOf(prop to enrolled)))
        } ?: saveState()
        reloadFlags()
    }

    // A landing URL sets first-touch once and last-touch when it carries a
    // source; the touches attach to the next event.
    internal fun land(url: String, referrer: String, at: Long) {
        val adsAllowed = consent["ad_storage"] == "granted"
        // The link is recorded even when it produces no new last touch.
        lastLink = url
        lastLinkAt = at
        val t = Touch.parse(url, referrer, adsAllowed, at)
        if (firstTouch == null) firstTouch = t
        // A later link without a source leaves the last touch unchanged.
        if (lastTouch == null || Touch.hasSource(t)) lastTouch = t
        attach = true
        saveState()
    }

    // Compares the app version and build with the last run: a first run
    // captures $app_installed with its attribution, a change $app_updated.
    internal fun checkInstall() {
        if (!config.captureLifecycle) return
        val version = device.appVersion
        val build = device.appBuild
        // Bootstrap previous values apply only when install memory has none.
        val prevVersion = install["version"] as? String ?: config.bootstrap?.previousVersion
        val prevBuild = install["build"] as? String ?: config.bootstrap?.previousBuild
        // Neither stored nor bootstrapped version means this run is treated as a first install.
        val known = install["version"] != null || config.bootstrap?.previousVersion != null
        install["version"] = version
        install["build"] = build
        // Saved before any capture, so the next run counts as known even if attribution never
        // answers.
        saveInstall()
        // The landing and the capture below share one timestamp.
        val at = now()
        // The landing is applied before the capture, so $app_installed carries the touches through
        // attach.
        if (!known) readAttribution(this) { attribution, landing ->
            async {
                landing?.let { land(it, "", at) }
                val props = linkedMapOf<String, Any?>("version" to version, "build" to build)
                props.putAll(attribution)
                capture("\$app_installed", props, Options(date = at, clean = false))
            }
        } else if (prevVersion != version || prevBuild != build) {
            // Any difference in version or build counts as an update.
            capture("\$app_updated", linkedMapOf(
                "version" to version, "build" to build,
                "previous_version" to (prevVersion ?: ""),
                "previous_build" to (prevBuild ?: ""),
            ), Options(date = at))
        }
    }

    // Reported purchase transactions, kept to the last 500 in the install
    // file.
    internal fun seenPurchases(): List<String> =
        (install["txn_seen"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()

    // True once the seen-set was written at all; an empty set still counts,
    // so emptiness cannot double as the baseline flag.
    internal fun purchasesBaselined(): Boolean = install["txn_seen"] != null

    internal fun markPurchasesSeen(ids: Collection<String>) {
        // New ids are appended without duplicates; with 503 ids, the oldest three are dropped.
        val all = seenPurchases().toMutableList()
        for (id in ids) if (id !in all) all.add(id)
        install["txn_seen"] = if (all.size > 500) all.subList(all.size - 500, all.size).toList() else all
        saveInstall()
    }

    internal fun reportPurchase(p: PlayPurchase, price: PlayPrice?, storefront: String?) {
        val txn = Commerce.transactionId(p)
        // A transaction already seen emits nothing.
        if (txn in seenPurchases()) return
        // Marked before capturing, so a repeated report is skipped.
        markPurchasesSeen(listOf(txn))
        for (e in Commerce.events(p, price, storefront)) {
            // Each commerce event keeps its own time and event id and skips Clean.
            capture(e.name, e.properties, Options(date = e.at, eventId = e.eventId, clean = false))
        }
    }

    internal fun pushToken(token: String, provider: String) {
        if (!config.capturePush || token.isEmpty()) return
        // A repeat registration whose last twelve characters of Wire.keyedUUIDv7(0, token) match
        // the stored value emits nothing.
        val fp = Wire.keyedUUIDv7(0, token).takeLast(12)
        if (install["push_token"] == fp) return
        install["push_token"] = fp
        saveInstall()
        val props = linkedMapOf<String, Any?>("provider" to provider)
        // The raw token is sent only when config.sendPushToken is set.
        if (config.sendPushToken) props["token"] = token
        capture("\$push_registered", props, Options(clean = false))
    }

    internal fun notificationPermission(state: String) {
        // Only a change of state is captured; the first state seen always counts as a change.
        if (install["push_permission"] == state) return
        install["push_permission"] = state
        saveInstall()
        capture("\$permission_change", linkedMapOf(
            "permission_type" to "notifications", "state" to state))
    }

    /**
     * passive keeps the session clock still. date backdates the event. An explicit sessionId skips
     * session tracking and the attach of device and touches.
     */
    internal class Options(
        val passive: Boolean = false,
        val url: String? = null,
        val referrer: String? = null,
        val date: Long? = null,
        val eventId: String? = null,
        val distinctId: String? = null,
        val sessionId: String? = null,
        // Whether the captured properties go through Clean.
        val clean: Boolean = true,
    )
}
