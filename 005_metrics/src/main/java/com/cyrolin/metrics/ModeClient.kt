package com.cyrolin.metrics

import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Clamps to 0..65535: -5 gives 0, 70000 gives 65535.
 */
fun clampDimension(n: Int) = n.coerceIn(0, 65535)

/** Runs [f], returning null if it throws. */
inline fun <T> safe(f: () -> T) = try {
    f()
} catch (t: Throwable) {
    null
}

/**
 * A Mode Metrics client for one analytics key. [capture] stores an event on the device; a
 * background queue delivers it. All instance state is guarded by one lock.
 */
public class ModeClient internal constructor(
    public val key: String,
    internal val o: ModeOptions,
    internal val platform: PlatformInfo,
    disk: Storage,
    internal val transport: Transport,
    internal val clock: () -> Long = { systemTimeMs() },
    scope: CoroutineScope? = null,
) {
    internal val lock = Lock()
    internal val scope: CoroutineScope = scope ?: CoroutineScope(SupervisorJob() + ioDispatcher)
    internal val host: String = o.apiHost.trim().trimEnd('/')
    // Delivery needs both a non-empty key and a host that is a bare http or https origin. A
    // trailing slash is trimmed first, but any other path makes the client inert, and every public
    // entry point then returns early.
    internal val loaded: Boolean = key.isNotEmpty() && Regex("^https?://[^/]+$").matches(host)

    private var consent: MutableMap<String, Grant> =
        allConsent(if (o.consent == ConsentMode.DENIED) Grant.DENIED else Grant.GRANTED)
    private var pending: Boolean = o.consent == ConsentMode.PENDING
    private var optedOut = false
    internal val store = Store(disk, false)
    private val buf = ArrayList<Pair<Route, JsonObject>>() // events held while consent is pending
    internal val queue: Queue

    // stable ids
    internal var anon: String = ""
    internal var user: String? = null
    private var session: LongArray? = null
    private var sessionId: String = ""
    private var groups: LinkedHashMap<String, String> = linkedMapOf() // group type → group key
    private var groupProps: LinkedHashMap<String, MutableMap<String, JsonElement>> = linkedMapOf()
    private var supers: LinkedHashMap<String, JsonElement> = linkedMapOf()
    private val sessionSupers: MutableMap<String, JsonElement> = linkedMapOf() // session-only super props
    private var firstTouch: Touch? = null
    private var lastTouch: Touch? = null
    private var personProps: MutableMap<String, JsonElement> = linkedMapOf()
    private var heldSet: MutableMap<String, JsonElement> = linkedMapOf()
    private var heldOnce: MutableMap<String, JsonElement> = linkedMapOf()
    private var attach = false

    private var cfg: JsonObject = JsonObject(emptyMap())
    internal var configLoading = false
    internal var flagsFor = ""
    internal var flagValues: JsonObject = JsonObject(emptyMap())
    internal var flagPayloads: JsonObject = JsonObject(emptyMap())
    internal val called = HashSet<String>()
    internal val flagCallbacks = ArrayList<(Map<String, Any?>) -> Unit>()

    // autocapture runtime state
    private var screenName: String? = null
    private var screenAt = 0L
    internal var foreground = false
    internal var quitting = false
    private var launched = false
    private var foregroundAt = 0L
    private val crumbs = ArrayDeque<JsonObject>()
    private var exceptions = 0
    private val lastErrors = HashMap<String, Long>()
    private val taps = ArrayList<LongArray>() // {time, x, y}
    internal val logs = Logs(this)
    private val shutdownHooks = ArrayList<() -> Unit>()

    // The order matters. A bootstrapped opt-out is written before `mode_opt` is read, and `optedOut` is
    // set before `canStore()`, which depends on it.
    init {
        if (o.bootstrapOptedOut) store.force(Wire.STORAGE_OPT, "out")
        optedOut = store.peek(Wire.STORAGE_OPT) == "out"
        store.setPersist(canStore(), keys())
        // A client created while analytics storage is refused drops what an earlier run stored;
        // the opt-out key survives.
        if (!pending && consent["analytics_storage"] != Grant.GRANTED) purge()
        load()
        if (loaded) save()
        queue = Queue(store, Wire.STORAGE_QUEUE + key, lock, o, clock, this.scope, ::post)
        if (loaded) {
            val cached = parseObject(store.get(Wire.STORAGE_FLAGS + key))
            val id = user ?: anon
            // A cached flag snapshot is used only when it was resolved for the current distinct
            // id. A snapshot for another identity is ignored.
            if (cached != null && str(cached, "d") == id) {
                flagsFor = id
                flagValues = obj(cached, "f") ?: flagValues
                flagPayloads = obj(cached, "p") ?: flagPayloads
            } else {
                // Bootstrapped flags seed values only. Payloads stay empty until a fetch resolves
                // them.
                o.bootstrapFlags?.let { flagsFor = id; flagValues = JsonObject(jsonMap(it)) }
            }
            // `flags == true` fetches now. With `flags == null`, the fetch waits for the remote
            // config to switch flags on (see `apply`).
            if (o.flags == true) reloadFlags()
            remote()
            queue.kick()
        } else if (o.debug) {
            // Outside debug, a bad key or host leaves the client silently inert instead of
            // throwing.
            throw IllegalArgumentException("Mode Metrics needs a key and apiHost, the origin of your tracking hostname")
        }
    }

    public constructor(
        key: String,
        options: ModeOptions,
        platform: PlatformInfo,
        storage: Storage,
        transport: Transport,
    ) : this(key, options, platform, storage, transport, { systemTimeMs() }, null)

    /** Record an event. Offline-safe, and it never crashes the host app. */
    public fun capture(event: String, properties: Map<String, Any?>? = null) {
        track(event = event, props = jsonMap(properties))
    }

    internal fun track(
        event: String, props: Map<String, JsonElement> = emptyMap(),
        passive: Boolean = event in Events.PASSIVE, url: String? = null, at: Long? = null,
        sync: Boolean = false, touches: Boolean = false,
    ) {
        if (!loaded || event.isEmpty()) return
        lock.withLock {
            if (optedOut) return
            // The session is rolled before the sampling check, so an event that sampling drops
            // still starts or extends the session.
            val sid = session(passive)
            (cfg["sampling"] as? JsonPrimitive)?.doubleOrNull?.let { if (fraction(sid) >= it) return }
            val t = at ?: clock()
            val ads = consent["ad_storage"] == Grant.GRANTED
            val properties = linkedMapOf<String, JsonElement>()
            properties.putAll(supers)
            // Session super properties override stored ones; per-event properties override both.
            properties.putAll(sessionSupers)
            properties.putAll(props)
            if (user != null) properties[Wire.Props.ANON] = JsonPrimitive(anon)
            // The touches ride along on a session's first event (or when asked); the device
            // snapshot only on the first.
            if (attach || touches) {
                firstTouch?.let { properties[Wire.Props.FIRST] = it.toJson() }
                lastTouch?.let { properties[Wire.Props.LAST] = it.toJson() }
            }
            // `attach` is cleared before the device snapshot is taken. If `platform.device()`
            // throws, the event still goes out without `$device`, and the snapshot is not retried
            // this session.
            if (attach) {
                attach = false
                runCatching { properties[Wire.Props.DEVICE] = platform.device().toJson() }
            }
            val e = linkedMapOf<String, JsonElement>(
                "event_id" to JsonPrimitive(uuidv7(t)), "event" to JsonPrimitive(event),
                "distinct_id" to JsonPrimitive(user ?: anon), "timestamp" to JsonPrimitive(isoTime(t)),
                "session_id" to JsonPrimitive(sid), "properties" to JsonObject(properties),
                "context" to context(url, ads),
            )
            // Last-touch sub ids ride on every event, even those with no URL.
            lastTouch?.subIds?.let { e["sub_ids"] = strings(it) }
            if (groups.isNotEmpty()) e["groups"] = strings(groups)
            // `$exception` events stay out of the breadcrumb trail, so a burst of errors cannot
            // push out the events that led to them.
            if (event != Events.EXCEPTION) crumb(event, t)
            // This persists the session's last-activity time and the cleared `attach` flag along
            // with the event.
            save()
            enqueue(Route.EVENTS, JsonObject(e), sync)
        }
    }

    private fun context(url: String?, ads: Boolean): JsonObject {
        val c = linkedMapOf<String, JsonElement>()
        val s = runCatching { platform.screen() }.getOrDefault(intArrayOf(0, 0, 0, 0))
        url?.let { u ->
            c["url"] = JsonPrimitive(if (ads) u else u.stripParams(adParams(o.clickIdParams)))
        }
        screenName?.let { c["title"] = JsonPrimitive(it) }
        c["locale"] = JsonPrimitive(runCatching { platform.locale() }.getOrNull().orEmpty())
        c["timezone"] = JsonPrimitive(runCatching { platform.timezone() }.getOrNull().orEmpty())
        c["screen_width"] = JsonPrimitive(clampDimension(s.getOrElse(0) { 0 }))
        c["screen_height"] = JsonPrimitive(clampDimension(s.getOrElse(1) { 0 }))
        c["viewport_width"] = JsonPrimitive(clampDimension(s.getOrElse(2) { 0 }))
        c["viewport_height"] = JsonPrimitive(clampDimension(s.getOrElse(3) { 0 }))
        c["library"] = JsonPrimitive(Wire.LIB)
        c["library_version"] = JsonPrimitive(Wire.LIB_VERSION)
        c["platform"] = JsonPrimitive(platform.platform)
        c["app_version"] = JsonPrimitive(appVersion)
        // The click id is an ad identifier: it is sent only with ad consent.
        if (ads) lastTouch?.clickId?.let { c["click_id"] = JsonPrimitive(it) }
        return JsonObject(c)
    }

    private fun crumb(event: String, t: Long) {
        crumbs.addLast(
            JsonObject(
                linkedMapOf<String, JsonElement>(
                    "event" to JsonPrimitive(event),
                    "at" to JsonPrimitive(isoTime(t)),
                ).also { m -> screenName?.let { m["screen"] = JsonPrimitive(it) } },
            ),
        )
        while (crumbs.size > 20) crumbs.removeFirst()
    }

    private fun enqueue(r: Route, d: JsonObject, sync: Boolean = false) {
        // While consent is pending, hold events in memory, off the queue.
        if (pending) {
            // At most 200 events are held while pending. Later ones are dropped and never
            // replayed.
            if (buf.size < 200) buf.add(r to d)
            return
        }
        // With analytics storage refused, events are discarded here rather than queued.
        if (consent["analytics_storage"] != Grant.GRANTED) return
        if (r == Route.IDENTITY) {
            // Identity messages skip the consent stamp, the ad stripping and `beforeSend`.
            queue.push(r, str(d, "message_id") ?: uuidv7(), d, sync)
            return
        }
        // The consent stamp is added before `beforeSend`, so the hook sees it and can change it.
        var e = JsonObject(d + ("consent" to consentJson()))
        // Without ad consent, click ids and ad query params are stripped before the event is queued.
        if (consent["ad_storage"] != Grant.GRANTED) e = stripAds(e)
        // beforeSend may rewrite the event or drop it by returning null.
        val bs = o.beforeSend
        val outgoing = if (bs == null) e else try {
            bs(e)
        } catch (ex: Throwable) {
            e
        } // never drop on throw
        // The queue id comes from the event as it was before the hook. A hook that rewrites
        // `event_id` does not change how the queue identifies the entry.
        outgoing?.let { queue.push(r, str(e, "event_id") ?: uuidv7(), it, sync) }
    }

    // Drops the ad identifiers from an event: context.click_id, and the ad query params on
    // context.url and the touches.
    private fun stripAds(e: JsonObject): JsonObject {
        val ctx = linkedMapOf<String, JsonElement>(*(obj(e, "context") ?: JsonObject(emptyMap())).toList().toTypedArray())
        ctx.remove("click_id")
        (ctx["url"] as? JsonPrimitive)?.content?.let { u -> ctx["url"] = JsonPrimitive(u.stripParams(adParams(o.clickIdParams))) }
        val p = linkedMapOf<String, JsonElement>(*(obj(e, "properties") ?: JsonObject(emptyMap())).toList().toTypedArray())
        for (k in listOf(Wire.Props.FIRST, Wire.Props.LAST)) {
            val t = Touch.fromJson(p[k] as? JsonObject)
            if (t != null) p[k] = t.withoutAds(o.clickIdParams).toJson()
        }
        return JsonObject(e + mapOf("context" to JsonObject(ctx), "properties" to JsonObject(p)))
    }

    // The current consent signals, stamped on every event; a missing signal reads as granted.
    private fun consentJson() = JsonObject(
        Wire.CONSENT_KEYS.associateWith { JsonPrimitive((consent[it] ?: Grant.GRANTED).wire) },
    )

    /** Link this device's activity to a known account. */
    public fun identify(id: String, set: Map<String, Any?>? = null, setOnce: Map<String, Any?>? = null) {
        if (!loaded || badId(id)) return
        lock.withLock {
            if (optedOut) return
            // Identifying as a different account resets first, which also gives a new anonymous
            // id. The flag reload is left to the `first` branch below.
            if (user != null && user != id) resetLocked(false) // a different account: start its data clean
            // After a reset `user` is null, so switching accounts always counts as a first
            // identify.
            val first = user != id
            // Properties held from before identify go in first, so the values passed in this call
            // win on a clash.
            val s = linkedMapOf<String, JsonElement>().also { it.putAll(heldSet); it.putAll(jsonMap(set)) }
            val so = linkedMapOf<String, JsonElement>().also { it.putAll(heldOnce); it.putAll(jsonMap(setOnce)) }
            // Identifying again with the same id and no properties sends nothing.
            if (!first && s.isEmpty() && so.isEmpty()) return
            user = id
            mergePerson(s, so)
            heldSet.clear(); heldOnce.clear()
            val d = linkedMapOf<String, JsonElement>(
                "type" to JsonPrimitive("identify"),
                "user_id" to JsonPrimitive(id), "anonymous_id" to JsonPrimitive(anon),
            )
            if (s.isNotEmpty()) d["set"] = JsonObject(s)
            if (so.isNotEmpty()) d["set_once"] = JsonObject(so)
            identity(d)
            // The `$identify` event and the flag refresh happen only when the id changes, not on
            // repeat calls that only carry properties.
            if (first) {
                track(Events.IDENTIFY, mapOf(Wire.Props.ANON to JsonPrimitive(anon)))
                reloadFlags()
            }
        }
    }

    /** Merge another id into the current identity (e.g. link an email to a user id). */
    public fun alias(alias: String, original: String? = null) {
        if (!loaded || badId(alias)) return
        lock.withLock {
            if (optedOut) return
            val uid = original ?: user ?: anon
            if (badId(uid)) return
            identity(linkedMapOf("type" to JsonPrimitive("alias"),
                "user_id" to JsonPrimitive(uid), "previous_id" to JsonPrimitive(alias)))
        }
    }

    /** Associate this user with a group (a company, team or tenant). */
    public fun group(type: String, key: String, set: Map<String, Any?>? = null) {
        if (!loaded || type.isEmpty() || badId(key)) return
        lock.withLock {
            if (optedOut) return
            // A group type holds one key. A later call for the same type replaces it, while group
            // properties keep merging.
            groups[type] = key
            val s = jsonMap(set)
            if (s.isNotEmpty()) groupProps.getOrPut(type) { linkedMapOf() }.putAll(s)
            val d = linkedMapOf<String, JsonElement>(
                "type" to JsonPrimitive("group"),
                "group_type" to JsonPrimitive(type),
                "group_key" to JsonPrimitive(key),
                "distinct_id" to JsonPrimitive(user ?: anon),
            )
            if (s.isNotEmpty()) d["set"] = JsonObject(s)
            identity(d)
            reloadFlags()
        }
    }

    /** Set person-scoped properties that feature-flag targeting can match on (pre-identify). */
    public fun setPersonProperties(set: Map<String, Any?>, setOnce: Map<String, Any?>? = null) {
        person(jsonMap(set), jsonMap(setOnce))
    }

    /** Remove person-scoped properties. */
    public fun unsetPersonProperties(names: List<String>) {
        // Each name is sent as null. `mergePerson` treats null as a removal.
        person(linkedMapOf<String, JsonElement>().also { m -> names.forEach { m[it] = JsonNull } }, linkedMapOf())
    }

    private fun person(s: Map<String, JsonElement>, so: Map<String, JsonElement>) {
        // This reads as `!loaded || (s.isEmpty() && so.isEmpty())`, so an empty call does nothing.
        if (!loaded || s.isEmpty() && so.isEmpty()) return
        lock.withLock {
            if (optedOut) return
            mergePerson(s, so)
            val u = user
            if (u != null) {
                val d = linkedMapOf<String, JsonElement>(
                    "type" to JsonPrimitive("identify"),
                    "user_id" to JsonPrimitive(u), "anonymous_id" to JsonPrimitive(anon),
                )
                if (s.isNotEmpty()) d["set"] = JsonObject(s)
                if (so.isNotEmpty()) d["set_once"] = JsonObject(so)
                identity(d)
            } else {
                // While anonymous, the properties are held for the next identify. `set` overwrites
                // held values, while `setOnce` keeps the first value held.
                heldSet.putAll(s)
                for ((k, v) in so) if (k !in heldOnce) heldOnce[k] = v
                save()
            }
            reloadFlags()
        }
    }

    private fun mergePerson(s: Map<String, JsonElement>, so: Map<String, JsonElement>) {
        // `setOnce` is merged before `set`, so a key given in both ends with the `set` value. For
        // example, setOnce {plan: a} with set {plan: b} leaves b. A JsonNull in `set` removes the
        // key, which is how `unsetPersonProperties` works.
        for ((k, v) in so) if (k !in personProps) personProps[k] = v
        for ((k, v) in s) if (v is JsonNull) personProps.remove(k) else personProps[k] = v
    }

    private fun identity(d: MutableMap<String, JsonElement>) {
        // An identity call counts as activity, so it extends or rolls the session.
        session(false) // the identity call keeps the session alive before it is sent
        save()
        val now = clock()
        d["message_id"] = JsonPrimitive(uuidv7(now))
        d["timestamp"] = JsonPrimitive(isoTime(now))
        enqueue(Route.IDENTITY, JsonObject(d))
    }

    /** Clear all accumulated identity, super and person properties, flags and group membership. */
    public fun reset() {
        if (!loaded) return
        lock.withLock { resetLocked(true) }
    }

    private fun resetLocked(reload: Boolean) {
        // A reset gets a new anonymous id and deletes the cached flags, so the old identity's
        // flags cannot be reused.
        anon = uuidv7(clock())
        user = null; groups = linkedMapOf(); groupProps = linkedMapOf(); supers = linkedMapOf()
        sessionSupers.clear(); firstTouch = null; lastTouch = null; personProps = linkedMapOf()
        heldSet = linkedMapOf(); heldOnce = linkedMapOf()
        flagsFor = ""; flagValues = JsonObject(emptyMap()); flagPayloads = JsonObject(emptyMap()); called.clear()
        store.del(Wire.STORAGE_FLAGS + key)
        // Clearing the session forces a fresh one, which also sets `attach` and drops the session
        // super properties.
        session = null; session(false)
        save()
        if (reload) reloadFlags()
    }

    /** The current identity — your user id once identified, otherwise the stable anonymous id. */
    public fun getDistinctId(): String = lock.withLock { user ?: anon }

    /** The stable anonymous id for this device. */
    public fun getAnonymousId(): String = lock.withLock { anon }

    /** The id of the current session. */
    public fun getSessionId(): String = lock.withLock { sessionId }

    /** Attach properties to every subsequent event from this device. */
    public fun register(props: Map<String, Any?>) {
        lock.withLock { supers.putAll(jsonMap(props)); save() }
    }

    /** Attach properties only if not already set. */
    public fun registerOnce(props: Map<String, Any?>) {
        lock.withLock {
            for ((k, v) in jsonMap(props)) if (k !in supers) supers[k] = v
            save()
        }
    }

    /**
     * Attach super properties to every subsequent event for the rest of the current session only;
     * unlike [register], they are discarded when the session ends.
     */
    public fun registerForSession(props: Map<String, Any?>) {
        lock.withLock {
            session(false) // roll an expired session first so the properties land on the new one
            sessionSupers.putAll(jsonMap(props))
        }
    }

    /** Stop sending a stored super property. */
    public fun unregister(name: String) {
        lock.withLock { supers.remove(name); sessionSupers.remove(name); save() }
    }

    /**
     * Update every consent signal (GDPR). Moving to granted sends any events held while pending;
     * denying analytics storage purges everything captured so far.
     */
    public fun setConsent(grant: Grant) {
        setConsent(Wire.CONSENT_KEYS.associateWith { grant })
    }

    /**
     * Update one or more consent signals — keys absent from [signals] keep their current value.
     * Without ad storage, the stored touches lose their ad identifiers. Granting analytics storage
     * releases events held while pending.
     */
    public fun setConsent(signals: Map<String, Grant>) {
        lock.withLock {
            // Only the keys in `Wire.CONSENT_KEYS` are applied. Unknown keys are ignored, and
            // absent ones keep their value.
            for (k in Wire.CONSENT_KEYS) signals[k]?.let { consent[k] = it }
            // Any explicit consent decision ends the pending state, even one that denies
            // everything.
            pending = false
            // Persistence is re-evaluated before the purge, so a newly allowed store also takes
            // the in-memory queue.
            store.setPersist(canStore(), keys())
            if (store.persist) queue.persist()
            // Without analytics storage, drop everything stored, held and queued.
            if (consent["analytics_storage"] != Grant.GRANTED) { purge(); buf.clear(); queue.clear() }
            // Without ad storage, the stored touches lose their ad identifiers.
            if (consent["ad_storage"] != Grant.GRANTED) {
                firstTouch = firstTouch?.withoutAds(o.clickIdParams)
                lastTouch = lastTouch?.withoutAds(o.clickIdParams)
            }
            save()
            // The held events are copied and cleared before replay. Each one goes through
            // `enqueue` again under the new consent, so its stamp and ad stripping follow the
            // decision, while it keeps its original timestamp and session id.
            val held = buf.toList(); buf.clear()
            for ((r, d) in held) enqueue(r, d)
        }
    }

    /** Hold events until a consent decision is made — nothing persists and nothing is sent yet. */
    public fun setConsentPending() {
        lock.withLock {
            pending = true
            // Entering pending stops writing but does not purge. Existing stored data stays until
            // a decision is made.
            store.setPersist(false, keys())
        }
    }

    /** The current consent signals as wire values, or a pending status. */
    public fun getConsent(): Map<String, String> = lock.withLock {
        if (pending) mapOf("status" to "pending") else consent.mapValues { (_, g) -> g.wire }
    }

    /** Stop all tracking and stop storing on the device; the opt-out is remembered. */
    public fun optOut() {
        lock.withLock {
            optedOut = true
            // The opt-out is written with `force`, before persistence is switched off, so it is
            // remembered across runs.
            store.force(Wire.STORAGE_OPT, "out")
            buf.clear()
            queue.clear()
            store.setPersist(false, keys())
        }
    }

    /** Resume tracking after [optOut]. */
    public fun optIn() {
        lock.withLock {
            optedOut = false
            store.force(Wire.STORAGE_OPT, null)
            store.setPersist(canStore(), keys())
            // `save()` returns early while opted out, so the state changed in memory during the
            // opt-out is written only here.
            if (store.persist) { queue.persist(); save() }
        }
    }

    /** Whether this client is opted out. */
    public fun hasOptedOut(): Boolean = lock.withLock { optedOut }

    private fun canStore(): Boolean =
        o.persistence && !optedOut && !pending &&
                consent["analytics_storage"] == Grant.GRANTED

    // `mode_opt` is absent on purpose. Purges and persistence changes never touch the opt-out
    // record.
    private fun keys() = listOf(Wire.STORAGE_STATE, Wire.STORAGE_QUEUE + key, Wire.STORAGE_CONFIG + key, Wire.STORAGE_FLAGS + key, Wire.STORAGE_APP)

    private fun purge() {
        for (k in keys()) store.del(k)
    }

    private fun load() {
        // A pending client with persistence on still reads the previous run's identity. It just
        // does not write until consent is given.
        val read = store.persist || (pending && o.persistence)
        val s = if (read) parseObject(store.peek(Wire.STORAGE_STATE)) else null
        val stored = s?.let { str(it, "a") }?.takeIf { it.isNotEmpty() }
        val boot = o.bootstrapDistinctId?.takeIf { !badId(it) }
        // The anonymous id is resolved in this order: the stored id, then a bootstrapped id that
        // is not marked identified, then a new UUIDv7.
        anon = stored ?: (if (boot != null && !o.bootstrapIsIdentified) boot else null) ?: uuidv7(clock())
        // A stored user wins. A bootstrapped identified id is used only on a device with no stored
        // anonymous id.
        user = s?.let { str(it, "u") } ?: (if (boot != null && stored == null && o.bootstrapIsIdentified) boot else null)
        (s?.get("s") as? JsonArray)?.let { a ->
            val id = (a.getOrNull(0) as? JsonPrimitive)?.content
            val st = a.getOrNull(1)?.let { (it as? JsonPrimitive)?.content?.toLongOrNull() }
            val last = a.getOrNull(2)?.let { (it as? JsonPrimitive)?.content?.toLongOrNull() }
            // A session is restored only when id, start and last activity all parse. Otherwise the
            // next event starts a fresh one.
            if (id != null && st != null && last != null) { sessionId = id; session = longArrayOf(st, last) }
        }
        s?.let { o2 -> obj(o2, "g")?.forEach { (k, v) -> (v as? JsonPrimitive)?.content?.let { groups[k] = it } } }
        s?.let { o2 ->
            obj(o2, "gp")?.forEach { (k, v) -> (v as? JsonObject)?.let { groupProps[k] = LinkedHashMap(it) } }
        }
        s?.let { o2 -> obj(o2, "p")?.let { supers.putAll(it) } }
        firstTouch = Touch.fromJson(s?.let { obj(it, "ft") })
        lastTouch = Touch.fromJson(s?.let { obj(it, "lt") })
        s?.let { o2 -> obj(o2, "pp")?.let { personProps.putAll(it) } }
        s?.let { o2 -> obj(o2, "hs")?.let { heldSet.putAll(it) } }
        s?.let { o2 -> obj(o2, "ho")?.let { heldOnce.putAll(it) } }
    }

    private fun save() {
        if (optedOut) return
        val m = linkedMapOf<String, JsonElement>("a" to JsonPrimitive(anon))
        user?.let { m["u"] = JsonPrimitive(it) }
        // The session is stored as `[id, startMs, lastActivityMs]`, matching `load()`.
        session?.let { m["s"] = JsonArray(listOf(JsonPrimitive(sessionId), JsonPrimitive(it[0]), JsonPrimitive(it[1]))) }
        if (groups.isNotEmpty()) m["g"] = strings(groups)
        if (groupProps.isNotEmpty()) m["gp"] = JsonObject(groupProps.mapValues { JsonObject(it.value) })
        if (supers.isNotEmpty()) m["p"] = JsonObject(supers)
        firstTouch?.let { m["ft"] = it.toJson() }
        lastTouch?.let { m["lt"] = it.toJson() }
        if (personProps.isNotEmpty()) m["pp"] = JsonObject(personProps)
        if (heldSet.isNotEmpty()) m["hs"] = JsonObject(heldSet)
        if (heldOnce.isNotEmpty()) m["ho"] = JsonObject(heldOnce)
        store.set(Wire.STORAGE_STATE, JsonObject(m).toString())
    }

    // Returns this session's id, rolling it by the session-timeout rules (caller holds the lock).
    // A passive call keeps an existing session, even an expired one, without extending it.
    private fun session(passive: Boolean): String {
        val t = clock()
        val s = session
        // A session stays live only within both limits. For example, with a 30-minute idle limit
        // and a 24-hour maximum, an event 10 minutes after the last one still starts a new session
        // if the session began 25 hours ago.
        val live = s != null && t - s[1] <= o.sessionIdleMs && t - s[0] <= o.sessionMaxMs
        // A passive call with no session at all still creates one.
        if (s != null && (passive || live)) {
            if (!passive) s[1] = t
        } else {
            sessionId = uuidv7(t)
            session = longArrayOf(t, t)
            // A fresh session re-attaches the touches and device snapshot and drops the
            // session super properties.
            attach = true
            sessionSupers.clear()
        }
        return sessionId
    }

    /**
     * Record attribution from an inbound link: the first touch is set once, the last touch
     * whenever the link carries a source. Returns the cleaned URL, or null when it is unusable.
     */
    internal fun landing(rawUrl: String, referrer: String = ""): String? {
        val u = cleanLandingUrl(rawUrl) ?: return null
        // Click ids and ad params are kept on the touch only when ad storage is granted.
        val t = parseTouch(u, referrer, clock(), consent["ad_storage"] == Grant.GRANTED, o.subIdParams, o.clickIdParams)
        // The first touch is set once per identity. The last touch is replaced only by a link that
        // carries a source, or filled when empty.
        if (firstTouch == null) firstTouch = t
        if (lastTouch == null || t.hasSource()) lastTouch = t
        save()
        return u
    }

    /**
     * Handle an inbound deep link — [landing] for attribution, plus the `$deep_link_opened`
     * event. Does nothing while `deep_links` autocapture is off.
     */
    public fun openUrl(url: String, coldStart: Boolean = false) {
        if (!loaded || !autocaptureOn("deep_links")) return
        lock.withLock {
            val clean = landing(url) ?: return
            track(Events.DEEP_LINK_OPENED, linkProps(clean, coldStart), url = clean)
        }
    }

    private fun linkProps(clean: String, coldStart: Boolean): Map<String, JsonElement> {
        val u = AppUrl.parse(clean)
        return mapOf(
            "url" to JsonPrimitive(clean),
            "scheme" to JsonPrimitive(u?.scheme ?: ""),
            "host" to JsonPrimitive(u?.host ?: ""),
            "path" to JsonPrimitive(u?.path ?: ""),
            "cold_start" to JsonPrimitive(coldStart),
        )
    }

    /** The resolved app version (the override wins over the platform value). */
    internal val appVersion: String get() = o.appVersion ?: platform.appVersion

    /** The resolved app build (the override wins over the platform value). */
    internal val appBuild: String get() = o.appBuild ?: platform.appBuild

    /** The resolved app namespace — override wins over platform. */
    internal val appNamespace: String get() = o.appNamespace ?: platform.appNamespace

    /**
     * Write the current [appVersion]/[appBuild] to storage and report whether this is a first
     * run (`true`: no prior record). A changed version or build emits `$app_updated` while
     * `lifecycle` autocapture is on.
     */
    internal fun detectInstall(): Boolean {
        if (!loaded) return false
        return lock.withLock {
            // With no stored record, a bootstrapped previous version stands in, so an app that
            // already existed reports an update rather than a first run.
            // Read the way load() reads: while consent is pending, the record is on disk only.
            val prev = parseObject(if (pending && o.persistence) store.peek(Wire.STORAGE_APP) else store.get(Wire.STORAGE_APP))
                ?: o.bootstrapPreviousVersion?.let { bv ->
                    JsonObject(
                        mapOf(
                            "version" to JsonPrimitive(bv),
                            "build" to JsonPrimitive(o.bootstrapPreviousBuild.orEmpty()),
                        ),
                    )
                }
            // The current version is written before the comparison, so the next run compares
            // against this one.
            store.set(
                Wire.STORAGE_APP,
                JsonObject(
                    mapOf(
                        "version" to JsonPrimitive(appVersion),
                        "build" to JsonPrimitive(appBuild),
                    ),
                ).toString(),
            )
            // A first run returns true without emitting anything. `$app_installed` is sent
            // separately by `appInstalled`.
            if (prev == null) return true
            val pv = str(prev, "version").orEmpty()
            val pb = str(prev, "build").orEmpty()
            if (pv != appVersion || pb != appBuild) {
                if (autocaptureOn("lifecycle")) track(
                    Events.APP_UPDATED,
                    linkedMapOf(
                        "version" to JsonPrimitive(appVersion),
                        "build" to JsonPrimitive(appBuild),
                        "previous_version" to JsonPrimitive(pv),
                        "previous_build" to JsonPrimitive(pb),
                    ),
                )
            }
            false
        }
    }

    /**
     * `$app_installed` for a first run. When a [referrer] is given, it is first recorded as a
     * Play Store landing so the install carries its attribution.
     */
    internal fun appInstalled(extra: Map<String, Any?> = emptyMap(), referrer: String? = null, at: Long? = null) {
        if (!loaded || !autocaptureOn("lifecycle")) return
        lock.withLock {
            if (!referrer.isNullOrEmpty())
                // The install referrer is appended as the query string of a store URL, so
                // `landing` parses its attribution params like any inbound link.
                landing("https://play.google.com/store/apps/details?id=${encodeComponent(appNamespace)}&$referrer")
            val p = linkedMapOf<String, JsonElement>(
                "version" to JsonPrimitive(appVersion), "build" to JsonPrimitive(appBuild),
            )
            p.putAll(jsonMap(extra))
            // `touches` forces the touches onto the install event, even when it is not the
            // session's first.
            track(Events.APP_INSTALLED, p, at = at, touches = !referrer.isNullOrEmpty())
        }
    }

    /**
     * Mark the app foregrounded and start the foreground timer. Emits `$app_opened` (with
     * `from_background`, a launch [url] and a `push` marker), then `$deep_link_opened` for the
     * url and `$push_opened` for [push]. Refreshes the remote config afterwards.
     */
    public fun appForeground(url: String? = null, push: Map<String, Any?>? = null) {
        if (!loaded) return
        lock.withLock {
            // `launched` is false only on the first foreground of this client, so the first
            // `$app_opened` has `from_background` false and its deep link counts as a cold start.
            val fromBackground = launched
            launched = true
            foreground = true
            foregroundAt = clock()
            // With `deep_links` off, a launch URL is neither recorded nor reported.
            val clean = if (url != null && autocaptureOn("deep_links")) landing(url) else null
            if (autocaptureOn("lifecycle")) {
                val p = linkedMapOf<String, JsonElement>(
                    "version" to JsonPrimitive(appVersion), "build" to JsonPrimitive(appBuild),
                    "from_background" to JsonPrimitive(fromBackground),
                )
                clean?.let { p["url"] = JsonPrimitive(it) }
                push?.let { p["push"] = JsonPrimitive(true) }
                track(Events.APP_OPENED, p, url = clean)
            }
            if (clean != null)
                track(Events.DEEP_LINK_OPENED, linkProps(clean, !fromBackground), url = clean)
            push?.let { pushOpened(it) }
            // The screen timer restarts on foreground, so time spent in the background is not
            // counted as dwell.
            screenAt = clock()
        }
        // The config refresh runs after the lock is released.
        refreshConfig() // fire-and-forget
    }

    /** Emit `$app_backgrounded` with the time spent in the foreground, then flush. */
    public fun appBackground() {
        if (!loaded) return
        lock.withLock {
            // Repeated background calls emit nothing until the next foreground.
            if (!foreground) return
            foreground = false
            // `$app_backgrounded` is passive. It does not extend a live session or roll an expired
            // one.
            if (autocaptureOn("lifecycle")) track(
                Events.APP_BACKGROUNDED,
                mapOf("foreground_ms" to JsonPrimitive(clock() - foregroundAt)),
                passive = true,
            )
        }
        flush() // outside the lock
    }

    /** Emit `$app_quit` with the time since the last foreground. */
    internal fun appQuitEvent() {
        if (!loaded || !autocaptureOn("lifecycle")) return
        track(Events.APP_QUIT, mapOf("foreground_ms" to JsonPrimitive(clock() - foregroundAt)))
    }

    /**
     * Record a screen view. Carries `$previous_screen` and the previous screen's dwell time;
     * later events carry the screen as `context.title`.
     */
    public fun screen(name: String, properties: Map<String, Any?>? = null) {
        if (!loaded || name.isEmpty()) return
        lock.withLock {
            val now = clock()
            val p = linkedMapOf<String, JsonElement>("\$screen_name" to JsonPrimitive(name))
            screenName?.let {
                p["\$previous_screen"] = JsonPrimitive(it)
                // The dwell time runs from the previous screen view or the last foreground. For
                // example, a screen shown at 1000 ms and the next at 4500 ms gives 3500.
                p["previous_screen_ms"] = JsonPrimitive(now - screenAt)
            }
            p.putAll(jsonMap(properties))
            screenName = name
            screenAt = now
            // The screen is set first, so this event's breadcrumb carries it.
            track(Events.SCREEN, p)
        }
    }

    /** The currently active screen. */
    public fun currentScreen(): String? = lock.withLock { screenName }

    /**
     * Record a tap as `$click`; when 3 taps land within 30 units of each other inside 1s, a
     * follow-up `$rage_click`. Masking and scrubbing apply before the event is stored.
     */
    internal fun tap(el: Map<String, Any?>, x: Int, y: Int) {
        if (!loaded || !autocaptureOn("clicks")) return
        lock.withLock {
            val now = clock()
            val elem = el.toMutableMap()
            // With `maskText` on, the element text is removed entirely. Otherwise it is scrubbed.
            if (o.maskText) elem.remove("text")
            else elem["text"]?.let { elem["text"] = scrubText(it.toString()) }
            val p = linkedMapOf<String, JsonElement>(
                "el" to elem.toJson(),
                "x" to JsonPrimitive(x), "y" to JsonPrimitive(y),
                "pointer" to JsonPrimitive("touch"),
            )
            track(Events.CLICK, p)
            // A tap is kept only if it falls within 1000 ms of the new tap and within 30 on each
            // axis of it. For example, taps at (100,100) at 0 ms and (110,95) at 300 ms, then
            // (105,102) at 600 ms, make three and fire a rage click.
            taps.removeAll { now - it[0] > 1000 || abs(it[1] - x) > 30 || abs(it[2] - y) > 30 }
            taps += longArrayOf(now, x.toLong(), y.toLong())
            if (taps.size >= 3) {
                track(Events.RAGE_CLICK, p + ("clicks" to JsonPrimitive(taps.size)))
                // The list is cleared after a rage click, so a fourth quick tap starts a new
                // count.
                taps.clear()
            }
        }
    }

    /** Root window/scene opened. */
    public fun windowOpened(windowId: String, title: String? = null) = window(Events.WINDOW_OPENED, windowId, title)

    /** Root window/scene closed. */
    public fun windowClosed(windowId: String) = window(Events.WINDOW_CLOSED, windowId, null)

    /** Root window/scene focused. */
    public fun windowFocused(windowId: String) = window(Events.WINDOW_FOCUS, windowId, null)

    /** Root window/scene blurred. */
    public fun windowBlurred(windowId: String) = window(Events.WINDOW_BLUR, windowId, null)

    private fun window(event: String, id: String, title: String?) {
        if (!loaded || !autocaptureOn("windows")) return
        track(event, buildMap<String, JsonElement> {
            put("window_id", JsonPrimitive(id))
            title?.let { put("title", JsonPrimitive(Clean.text(scrubText(it)))) }
        })
    }

    /** A system power/session signal; only the four `$system_*` events are accepted. */
    public fun systemEvent(event: String) {
        if (event in setOf(Events.SYSTEM_SUSPEND, Events.SYSTEM_RESUME, Events.SYSTEM_LOCK, Events.SYSTEM_UNLOCK))
            track(event, emptyMap())
    }

    /** `$permission_change` with a permission type and its state. */
    public fun permissionChanged(permissionType: String, state: String) {
        track(
            Events.PERMISSION_CHANGE,
            linkedMapOf(
                "permission_type" to JsonPrimitive(permissionType),
                "state" to JsonPrimitive(state),
            ),
        )
    }

    /** A push arrived. Only allowlisted data keys (`message_id`, `campaign`) are kept. */
    public fun pushReceived(data: Map<String, Any?>, foreground: Boolean? = null) {
        if (!loaded || !autocaptureOn("push")) return
        val p = pushProps(data)
        // Without an explicit value, the client's own foreground state is used. It is read outside
        // the lock.
        p["foreground"] = JsonPrimitive(foreground ?: this.foreground)
        track(Events.PUSH_RECEIVED, p)
    }

    /** A push was tapped/opened; [action] comes from the notification's action button. */
    public fun pushOpened(data: Map<String, Any?>, action: String? = null) {
        if (!loaded || !autocaptureOn("push")) return
        val p = pushProps(data)
        (action ?: data["action"]?.toString())?.let { p["action"] = JsonPrimitive(it) }
        track(Events.PUSH_OPENED, p)
    }

    /** A device token was registered; the token itself is sent only with [ModeOptions.sendPushToken]. */
    public fun registerPushToken(token: String, provider: String) {
        if (!loaded || !autocaptureOn("push")) return
        val p = linkedMapOf<String, JsonElement>("provider" to JsonPrimitive(provider))
        if (o.sendPushToken) p["token"] = JsonPrimitive(token)
        track(Events.PUSH_REGISTERED, p)
    }

    private fun pushProps(data: Map<String, Any?>): LinkedHashMap<String, JsonElement> {
        // Allowlisted keys only — arbitrary data keys never ship.
        val p = linkedMapOf<String, JsonElement>()
        (data["message_id"] ?: data["google.message_id"] ?: data["gcm.message_id"])
            ?.let { p["message_id"] = JsonPrimitive(it.toString()) }
        (data["utm_campaign"] ?: data["campaign"])
            ?.let { p["campaign"] = JsonPrimitive(scrubText(it.toString(), 200)) }
        return p
    }

    /** Report a caught exception as `$exception` — scrubbing, breadcrumbs, dedup and the cap
     * apply; `release` tags it with the installed app or your own tag. */
    public fun captureException(error: Throwable, properties: Map<String, Any?>? = null) =
        exception(error, handled = true, fatal = false, mechanism = "manual", extra = properties)

    internal fun exception(
        error: Throwable, handled: Boolean, fatal: Boolean, mechanism: String,
        extra: Map<String, Any?>? = null,
    ) {
        // This reads as `!loaded || (!autocaptureOn && mechanism != "manual")`, so manual reports
        // ignore the `exceptions` autocapture setting.
        if (!loaded || !autocaptureOn("exceptions") && mechanism != "manual") return
        lock.withLock {
            val type = error::class.qualifiedName ?: error::class.simpleName ?: "Error"
            val rawMessage = error.message.orEmpty()
            val message = Clean.text(rawMessage)
            val stack = runCatching { error.stackTraceToString() }.getOrDefault("")
            val now = clock()
            // The signature uses only the first 500 characters of the stack, so errors that differ
            // deeper in the trace still dedupe together.
            val sig = type + "\n" + message + "\n" + stack.take(500)
            val last = lastErrors[sig]
            // The dedup check runs before the cap, so a duplicate does not use up the cap. Only
            // counted errors are recorded in `lastErrors`.
            if (last != null && now - last < 1000) return // the same error within a second counts once
            if (exceptions >= o.maxExceptions) return // a cap per client
            exceptions++
            lastErrors[sig] = now
            // The default release is `namespace@version+build`.
            val release = o.release ?: "$appNamespace@$appVersion+$appBuild"
            val p = linkedMapOf<String, JsonElement>(
                "type" to JsonPrimitive(type), "message" to JsonPrimitive(message.take(1000)),
                "stack" to JsonPrimitive(stack.take(8000)), "handled" to JsonPrimitive(handled),
                "fatal" to JsonPrimitive(fatal), "mechanism" to JsonPrimitive(mechanism),
                "release" to JsonPrimitive(release), "breadcrumbs" to JsonArray(crumbs.toList()),
            )
            p.putAll(jsonMap(extra))
            // A fatal error is pushed with `sync` set.
            track(Events.EXCEPTION, p, sync = fatal)
        }
    }

    /** Send a log record. */
    public fun log(level: String, message: String, attributes: Map<String, Any?>? = null) {
        logs.add(level, message, attributes, false)
    }

    /**
     * Whether the console mirror is on — config override, then the remote config's
     * `modules.telemetry.console`, otherwise off.
     */
    internal fun consoleOn(): Boolean {
        o.console?.let { return it }
        val t = obj(cfg, "modules")?.get("telemetry") as? JsonObject
        (t?.get("console") as? JsonPrimitive)?.booleanOrNull?.let { return it }
        return false
    }

    // Gates for the log pipeline.
    internal fun canSend(): Boolean = lock.withLock {
        loaded && !optedOut && !pending && consent["analytics_storage"] == Grant.GRANTED
    }

    internal fun ids(): Pair<String, String> = lock.withLock { (user ?: anon) to session(true) }

    public fun autocaptureOn(name: String): Boolean {
        // A local disable always wins. Remote config can only turn capture off, either all of it
        // with `false` or one name with `{name: false}`. Any other value leaves it on.
        if (!o.autocapture || name in o.disabledAutocapture) return false
        when (val r = cfg["autocapture"]) {
            is JsonPrimitive -> if (r.booleanOrNull == false) return false
            is JsonObject -> (r[name] as? JsonPrimitive)?.let { if (it.booleanOrNull == false) return false }
            else -> {}
        }
        return true
    }

    // Seed from the cached config, and fetch fresh when stale (a no-op unless remote config is on).
    private fun remote() {
        if (!o.remoteConfig) return
        parseObject(store.get(Wire.STORAGE_CONFIG + key))?.let { cached ->
            obj(cached, "c")?.let { apply(it) }
            // A cached config is applied even when stale. The fetch is skipped only while it is
            // fresh, and a missing timestamp counts as stale.
            if (clock() - (long(cached, "t") ?: 0L) < o.configTtlMs) return
        }
        // `configLoading` is checked and set under the lock, so concurrent calls start at most one
        // fetch.
        val start = lock.withLock {
            if (configLoading) false else { configLoading = true; true }
        }
        if (!start) return
        scope.launch { fetchConfig() }
    }

    /** Re-fetch the live remote config now (a no-op unless `remoteConfig` is enabled). */
    public fun refreshConfig() {
        if (loaded) remote()
    }

    internal fun apply(c: JsonObject) {
        lock.withLock {
            val had = (cfg["flags"] as? JsonPrimitive)?.booleanOrNull == true
            cfg = c
            // When remote config turns flags on, resolve them — unless they were forced on/off in code.
            if ((c["flags"] as? JsonPrimitive)?.booleanOrNull == true && !had && o.flags == null) reloadFlags()
        }
    }

    public fun reloadFlags() {
        if (!loaded) return
        val (d, body) = lock.withLock {
            // `flags == false` never fetches and `flags == true` always does. With `null`, the
            // remote config's `flags` decides.
            if (optedOut || o.flags == false) return
            if (o.flags != true && (cfg["flags"] as? JsonPrimitive)?.booleanOrNull != true) return
            val d = user ?: anon
            // The request body is built under the lock so the ids and properties form one
            // snapshot. The network call runs outside it.
            d to JsonObject(
                linkedMapOf<String, JsonElement>(
                    "key" to JsonPrimitive(key), "distinct_id" to JsonPrimitive(d),
                    "anonymous_id" to JsonPrimitive(anon), "groups" to strings(groups),
                    "person_properties" to JsonObject(personProps),
                    "group_properties" to JsonObject(groupProps.mapValues { JsonObject(it.value) }),
                ),
            ).toString()
        }
        scope.launch { fetchFlags(body, d) }
    }

    internal fun flagMap(): Map<String, Any?> = lock.withLock { flagValues.mapValues { (_, v) -> fromJson(v) } }

    /** The resolved value of a feature flag (Boolean, String variant, or null) from the cached snapshot; the first read of each flag emits `$feature_flag_called`. */
    public fun getFeatureFlag(key: String): Any? {
        val v = lock.withLock { flagValues[key] }
        // Reported once per flag until the identity resets.
        lock.withLock {
            // `called.add` is true only on the first read of a key, so `$feature_flag_called`
            // fires once per flag until a reset clears `called`.
            if (loaded && called.add(key))
                track(Events.FLAG_CALLED, linkedMapOf("flag" to JsonPrimitive(key), "value" to (v ?: JsonNull)))
        }
        return fromJson(v)
    }

    /** Whether a flag is on — true for a true-valued flag or any variant. */
    public fun isFeatureEnabled(key: String): Boolean = when (val v = getFeatureFlag(key)) {
        is Boolean -> v
        is String -> v.isNotEmpty()
        else -> false
    }

    /** The JSON payload attached to a flag (null = none) — from the same cached snapshot as [getFeatureFlag]. */
    public fun getFeatureFlagPayload(key: String): Any? = lock.withLock { fromJson(flagPayloads[key]) }

    /** A synchronous snapshot of every flag value as last resolved. */
    public fun getAllFlags(): Map<String, Any?> = flagMap()

    /** Run [callback] whenever the resolved flags update — on registration if flags are already resolved. */
    public fun onFeatureFlags(callback: (Map<String, Any?>) -> Unit) {
        // The callback runs outside the lock, and any exception it throws is swallowed.
        val known = lock.withLock { flagCallbacks.add(callback); flagsFor.isNotEmpty() }
        if (known) runCatching { callback(flagMap()) }
    }

    internal fun headers(): Map<String, String> = mapOf(
        "Content-Type" to "application/json",
        "User-Agent" to platform.userAgent,
    )

    internal suspend fun post(r: Route, items: List<JsonObject>): Reply {
        val body = JsonObject(
            linkedMapOf<String, JsonElement>(
                "key" to JsonPrimitive(key),
                "sent_at" to JsonPrimitive(isoTime(clock())),
                "batch" to JsonArray(items),
            ),
        ).toString()
        val res = send(host + r.path, body)
        return Reply(res.status, retryAfterMs(res))
    }

    /** Low-level send — a JSON POST over the injected transport, gzipped when large. */
    internal suspend fun send(url: String, json: String): HttpResponse {
        val bytes = json.encodeToByteArray()
        val h = headers().toMutableMap()
        var body = bytes
        // Bodies of 16,384 bytes or more are gzipped. If `gzip` returns null, the plain body is
        // sent without the encoding header.
        if (bytes.size >= Wire.COMPRESS_MIN_BYTES) { // only large bodies are gzipped
            val bs = gzip(bytes)
            if (bs != null) { body = bs; h["Content-Encoding"] = "gzip" }
        }
        return transport.send(HttpRequest("POST", url, h, body))
    }

    // The key is percent-encoded in the query string.
    internal val logsUrl: String get() = host + Wire.PATH_LOGS + "?key=" + encodeComponent(key)

    /** Try to deliver queued events now (e.g. while the app is backgrounded). */
    public fun flush() {
        if (!loaded) return
        scope.launch { flushNow() }
    }

    /** Flush the queued events and logs now, waiting for the result of the event queue's flush. */
    public suspend fun flushNow(): Boolean {
        if (!loaded) return false
        val sent = queue.flush()
        logs.flush()
        return sent
    }

    /** Register work to run when [shutdown] begins — after the final flush. */
    internal fun onShutdown(f: () -> Unit) {
        lock.withLock { shutdownHooks.add(f) }
    }

    /** Tear the client down: flush everything, run the shutdown hooks and cancel the background scope. */
    public suspend fun shutdown() {
        flushNow()
        // The hooks are copied and cleared, so a second shutdown does not run them again. A hook
        // that throws does not stop the rest.
        val hooks = lock.withLock { shutdownHooks.toList().also { shutdownHooks.clear() } }
        for (h in hooks) runCatching { h() }
        // The scope is cancelled last, so the final flush and the hooks run before background work
        // stops.
        scope.cancel()
    }

    private fun allConsent(g: Grant): MutableMap<String, Grant> =
        Wire.CONSENT_KEYS.associateWith { g }.toMutableMap()
}
