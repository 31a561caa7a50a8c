/*
 * Exercises the core analytics client with no network. Every test builds a ModeClient through its
 * public constructor, with a MemoryStorage and an in-process Transport that records each
 * HttpRequest in sent once the current reply function has answered it. The helpers decode the
 * recorded bodies, gunzipping them when Content-Encoding says gzip, pick out the /batch or /i
 * items and filter them by event name. Each test then captures, calls flushNow through runBlocking
 * and asserts on the JSON that went out. A test can swap reply midway to script statuses such as
 * 429, 500 or 503, and every client made is shut down after the test.
 */
package com.cyrolin.metrics

import java.io.ByteArrayInputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Waits up to 10 s for [f]. */
fun until(f: () -> Boolean) {
    // The deadline is fixed once on entry, and the condition is polled every 10 ms against it.
    val end = System.currentTimeMillis() + 10_000
    while (!f()) {
        // check throws IllegalStateException("timed out") as soon as a poll still fails after the
        // deadline, so a condition that never holds ends the test instead of hanging it.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** A request body as JSON, unpacked when gzipped. */
fun json(body: ByteArray, gzip: Boolean): JsonObject =
    Json.parseToJsonElement((if (gzip) GZIPInputStream(ByteArrayInputStream(body)).readBytes() else body).decodeToString()).jsonObject

/**
 * Walks every key but the last as nested objects, starting from this object, and reads the last
 * key with str. The safe calls turn a null from any step into a null result. For example,
 * s1.path("properties", "$previous_screen") can be asserted null.
 */
fun JsonObject.path(vararg keys: String): String? =
    keys.dropLast(1).fold(this as JsonObject?) { o, k -> o?.obj(k) }?.str(keys.last())

/** The core client driven through its public constructor, a MemoryStorage and a recording Transport. */
class ModeClientTest {
    // The list is thread-safe because the client may send from its own timers and coroutines while
    // the test thread reads it. A request is appended only after reply returns, so a reply that
    // blocks keeps its request out of sent until it is released, and a reply that looks at sent
    // does not see the current request.
    private val sent = CopyOnWriteArrayList<HttpRequest>()
    // The default answers 200 with an empty JSON object. transport reads this var on every send,
    // so replacing it takes effect on the next request.
    private var reply: (HttpRequest) -> HttpResponse = { HttpResponse(200, body = "{}") }
    private val transport = object : Transport {
        override suspend fun send(request: HttpRequest): HttpResponse = reply(request).also { sent += request }
    }
    // Every client made through client() is kept here so that close() can shut each one down,
    // including clients built for a second run on the same storage.
    private val clients = mutableListOf<ModeClient>()

    // These defaults keep runs predictable. Remote config is off, so no config GET is made, and
    // the 60 s flush interval means sends come from a full batch or an explicit flushNow. f runs
    // last, so a test can override any of them.
    private fun options(f: ModeOptions.() -> Unit = {}) = ModeOptions().apply {
        apiHost = "https://mode.test/"; remoteConfig = false; flushMs = 60_000; appVersion = "1.2"; appBuild = "7"; f()
    }

    // Every client uses the api key "key 1", whose space appears URL-encoded as key%201 in the
    // config and logs URLs asserted below.
    private fun client(o: ModeOptions = options(), storage: Storage = MemoryStorage()) =
        ModeClient("key 1", o, DesktopPlatform("com.example.test", o), storage, transport).also { clients += it }

    @After
    fun close() = runBlocking { clients.forEach { it.shutdown() } }

    // Returns flushNow's Boolean. The tests expect true after a delivered batch, and false when
    // nothing went out: an empty queue, pending consent, a 500 or a Retry-After hold.
    private fun flush(c: ModeClient) = runBlocking { c.flushNow() }

    // Requires a body, so use it only on POSTs. The gzip flag follows the request's own
    // Content-Encoding header.
    private fun body(r: HttpRequest) = json(r.body!!, r.headers["Content-Encoding"] == "gzip")

    // Matches the full URL and flattens the batch arrays of all matching requests in send order.
    // Failed requests stay in sent, so their items are counted too.
    private fun items(path: String = "/batch") =
        sent.filter { it.url == "https://mode.test$path" }.flatMap { body(it)["batch"]!!.jsonArray.map { e -> e.jsonObject } }

    // A null name keeps every batch item.
    private fun events(name: String? = null) = items().filter { name == null || it.str("event") == name }

    // single() fails the test unless exactly one event of that name was sent.
    private fun props(name: String) = events(name).single().obj("properties")!!

    @Test
    fun captureAndScreen() {
        val c = client()
        // The mixed value types check serialization. An Int, a list, a nested map and an explicit
        // null must all come through, with the null kept as JSON null.
        c.capture("note_opened", mapOf("n" to 2, "tags" to listOf("a"), "meta" to mapOf("pinned" to true), "none" to null))
        c.screen("Editor")
        c.screen("Settings", mapOf("from" to "menu"))
        // One flush sends all three events in a single POST to /batch, so sent.single() holds.
        assertTrue(flush(c))
        val r = sent.single()
        assertEquals("POST" to "https://mode.test/batch", r.method to r.url)
        assertEquals("key 1", body(r).str("key"))
        // The destructuring relies on send order: the capture first, then the two screens.
        val (e, s1, s2) = events()
        assertEquals("note_opened", e.str("event"))
        assertEquals(c.getDistinctId() to c.getSessionId(), e.str("distinct_id") to e.str("session_id"))
        // event_id must be a version 7 UUID: a 7 opens the third group, and the fourth group
        // starts with 8, 9, a or b.
        assertTrue(e.str("event_id")!!.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")))
        // The timestamp must be ISO-8601 in UTC with exactly three fractional digits.
        assertTrue(e.str("timestamp")!!.matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z")))
        // Keys starting with $ are added by the client, so they are removed before the caller's
        // own properties are compared. The expected string also fixes their insertion order.
        assertEquals("""{"n":2,"tags":["a"],"meta":{"pinned":true},"none":null}""",
            JsonObject(e.obj("properties")!!.filterKeys { !it.startsWith("$") }).toString())
        // The device snapshot rides on the session's first event only.
        assertEquals("desktop", e.path("properties", "\$device", "device_type"))
        assertNull(s1.obj("properties")!!["\$device"])
        assertEquals("mode-kmp", e.path("context", "library"))
        // No consent option is set here, and ad_storage is then reported as granted.
        assertEquals("granted", e.path("consent", "ad_storage"))
        assertEquals("Editor", s1.path("properties", "\$screen_name"))
        // The first screen has no previous screen. The second gets the first as $previous_screen,
        // and its own name becomes the context title.
        assertNull(s1.path("properties", "\$previous_screen"))
        assertEquals("Editor", s2.path("properties", "\$previous_screen"))
        assertEquals("menu", s2.path("properties", "from"))
        assertEquals("Settings", s2.path("context", "title"))
        // The queue is empty after the first flush, so this flush sends nothing and sent keeps one
        // request.
        assertFalse(flush(c))
        assertEquals(1, sent.size)
    }

    @Test
    fun identityAliasGroupAndReset() {
        val c = client()
        val anon = c.getAnonymousId()
        assertEquals(anon, c.getDistinctId())
        c.setPersonProperties(mapOf("plan" to "free")) // held until identify
        c.identify("null") // a placeholder id is ignored
        // A blank id is ignored as well, so the distinct id is still the anonymous one.
        c.identify(" ")
        assertEquals(anon, c.getDistinctId())
        // The "plan" held from setPersonProperties is merged into this identify's set, ahead of
        // "email".
        c.identify("user-42", set = mapOf("email" to "a@b.co"), setOnce = mapOf("first" to "x"))
        c.identify("user-42") // same id, no properties: nothing more
        // alias links the current user id to previous_id "old-login".
        c.alias("old-login")
        c.group("company", "acme", mapOf("seats" to 5))
        c.capture("after")
        flush(c)
        // Identity calls go to /i and precede the /batch request in the same flush.
        assertEquals(listOf("/i", "/batch"), sent.map { it.url.removePrefix("https://mode.test") })
        // The /i items arrive in call order: identify, alias, group.
        val (id, alias, group) = items("/i")
        // message_id and timestamp vary per run, so they are removed before the exact payload is
        // compared.
        assertEquals("""{"type":"identify","user_id":"user-42","anonymous_id":"$anon","set":{"plan":"free","email":"a@b.co"},"set_once":{"first":"x"}}""",
            JsonObject(id - "message_id" - "timestamp").toString())
        assertEquals(listOf("alias", "user-42", "old-login"), listOf(alias.str("type"), alias.str("user_id"), alias.str("previous_id")))
        // The group item carries the distinct id at that moment, "user-42". The numeric 5 is read
        // back as "5".
        assertEquals(listOf("company", "acme", "user-42", "5"),
            listOf(group.str("group_type"), group.str("group_key"), group.str("distinct_id"), group.path("set", "seats")))
        // An $identify event also lands in /batch, carrying the anonymous id it replaced.
        assertEquals(anon, props("\$identify").str("\$anonymous_id"))
        val after = events("after").single()
        assertEquals("user-42", after.str("distinct_id"))
        assertEquals(anon, after.path("properties", "\$anonymous_id"))
        // Events captured after group() carry the group key under groups, keyed by group type.
        assertEquals("acme", after.path("groups", "company"))

        val session = c.getSessionId()
        // reset is expected to make a new anonymous id and session, and to make the distinct id
        // anonymous again.
        c.reset()
        assertNotEquals(anon, c.getAnonymousId())
        assertEquals(c.getAnonymousId(), c.getDistinctId())
        assertNotEquals(session, c.getSessionId())
        c.capture("anon again")
        flush(c)
        // After reset the groups field is absent, not empty.
        assertNull(events("anon again").single()["groups"])
    }

    @Test
    fun superPropertiesAndPersistedState() {
        val storage = MemoryStorage()
        val c = client(storage = storage)
        // tier is set three ways to show precedence. register sets 1, registerOnce cannot
        // overwrite it, registerForSession sets 3, and the capture's own 4 beats all of them.
        c.register(mapOf("theme" to "dark", "tier" to 1))
        // registerOnce still adds first_seen, because that key was not set before.
        c.registerOnce(mapOf("tier" to 2, "first_seen" to "today"))
        c.registerForSession(mapOf("campaign" to "spring", "tier" to 3))
        c.capture("a", mapOf("tier" to 4))
        // Unregistering affects only later events; event a keeps theme.
        c.unregister("theme")
        c.capture("b")
        c.identify("user-7")
        flush(c)
        assertEquals(listOf("dark", "4", "today", "spring"), listOf("theme", "tier", "first_seen", "campaign").map { props("a").str(it) })
        // With no capture property, the session value 3 wins over the stored 1.
        assertEquals(listOf(null, "3"), listOf("theme", "tier").map { props("b").str(it) })
        // The next run on the same storage keeps ids and stored super properties, not session ones.
        val next = client(storage = storage)
        // The second client reads both the identified id and the anonymous id from the shared
        // storage.
        assertEquals("user-7" to c.getAnonymousId(), next.getDistinctId() to next.getAnonymousId())
        // The session id is restored from storage rather than regenerated.
        assertEquals(c.getSessionId(), next.getSessionId())
        next.capture("c")
        flush(next)
        // The stored super property brings tier back to 1, and the session-only campaign is gone.
        assertEquals(listOf("1", null), listOf("tier", "campaign").map { props("c").str(it) })
    }

    @Test
    fun consentAndOptOut() {
        val storage = MemoryStorage()
        // With PENDING consent the event is held: getConsent reports pending, flush sends nothing,
        // and mode_s is not written to storage.
        val c = client(options { consent = ConsentMode.PENDING }, storage)
        c.capture("held")
        assertEquals(mapOf("status" to "pending"), c.getConsent())
        assertFalse(flush(c))
        assertTrue(sent.isEmpty())
        assertNull(storage.get("mode_s"))
        // Granting consent releases the held event. The unknown "other" key does not appear, and
        // the unmentioned ad_user_data and ad_personalization come out granted.
        c.setConsent(mapOf("analytics_storage" to Grant.GRANTED, "ad_storage" to Grant.DENIED, "other" to Grant.DENIED))
        flush(c)
        assertEquals("""{"analytics_storage":"granted","ad_storage":"denied","ad_user_data":"granted","ad_personalization":"granted"}""",
            events("held").single().obj("consent").toString())
        // Storage is written once consent is granted.
        assertTrue(storage.get("mode_s") != null)
        c.setConsent(Grant.DENIED) // purges what was stored and drops new events
        c.capture("dropped")
        flush(c)
        assertTrue(events("dropped").isEmpty())
        assertNull(storage.get("mode_s"))

        val optStorage = MemoryStorage()
        // Opt-out gets its own storage, so the state of the consent client above cannot leak in.
        val o = client(storage = optStorage)
        o.capture("queued")
        // Events queued before optOut are not sent either: the final flush shows only "back".
        o.optOut()
        o.capture("ignored")
        assertTrue(o.hasOptedOut())
        val again = client(storage = optStorage) // the opt-out is remembered
        assertTrue(again.hasOptedOut())
        again.optIn()
        again.capture("back")
        // Clearing sent first limits the check to what these two flushes deliver.
        sent.clear()
        flush(o); flush(again)
        assertEquals(listOf("back"), events().map { it.str("event") })
    }

    @Test
    fun featureFlags() {
        // This is a var because the reply lambda reads it on each call, which lets the test switch
        // to a 500 later.
        var flagsReply = HttpResponse(200, body = """{"flags":{"new-checkout":true,"pricing":"test","off":false},"payloads":{"pricing":{"discount":10}}}""")
        reply = { if (it.url.endsWith("/flags")) flagsReply else HttpResponse(200) }
        val seen = CopyOnWriteArrayList<Map<String, Any?>>()
        val storage = MemoryStorage()
        val c = client(options { flags = true }, storage)
        // The list is thread-safe because the callback may run off the test thread.
        c.onFeatureFlags { seen += it }
        // With flags on, the client fetches /flags by itself, and the test waits for that first
        // load.
        until { seen.size == 1 }
        val expected = mapOf("new-checkout" to true, "pricing" to "test", "off" to false)
        assertEquals(expected, seen[0])
        assertEquals(expected, c.getAllFlags())
        val req = sent.single { it.url == "https://mode.test/flags" }
        // The flags request body is plain JSON, never gzipped, and it names the current distinct
        // id.
        assertEquals(c.getAnonymousId(), json(req.body!!, false).str("distinct_id"))
        assertEquals("test", c.getFeatureFlag("pricing"))
        // Reading the same flag twice must still yield only one $feature_flag_called event for it,
        // as checked after the flush.
        assertEquals("test", c.getFeatureFlag("pricing"))
        assertTrue(c.isFeatureEnabled("new-checkout"))
        assertFalse(c.isFeatureEnabled("off") || c.isFeatureEnabled("missing"))
        // Payload numbers come back as Long.
        assertEquals(mapOf("discount" to 10L), c.getFeatureFlagPayload("pricing"))
        // A flag with no payload gives null.
        assertNull(c.getFeatureFlagPayload("off"))
        c.identify("user-42") // reloads for the new id and calls back again
        until { seen.size == 2 }
        assertEquals("user-42", json(sent.last { it.url.endsWith("/flags") }.body!!, false).str("distinct_id"))
        flagsReply = HttpResponse(500) // a failed reload keeps the flags
        // The request count is noted so the wait below knows when the reload has gone out.
        val n = sent.size
        c.reloadFlags()
        until { sent.size > n }
        // The grace period lets the failed response be handled before the test checks that both
        // the flags and the callback count are unchanged.
        Thread.sleep(50)
        assertEquals(expected, c.getAllFlags())
        assertEquals(2, seen.size)
        flush(c)
        // $feature_flag_called once per flag, with its value.
        assertEquals(listOf("pricing" to "test", "new-checkout" to "true", "off" to "false", "missing" to null),
            events("\$feature_flag_called").map { it.path("properties", "flag") to it.path("properties", "value") })
        // The next run reads the flags cached for the same id; a fetch is not needed.
        assertEquals(expected, client(options { flags = false }, storage).getAllFlags())
    }

    @Test
    fun remoteConfigGates() {
        reply = {
            when {
                // The config turns flags on even though options leave them off, and it turns off
                // only the windows autocapture kind.
                it.url.endsWith("/config") -> HttpResponse(200, body = """{"flags":true,"autocapture":{"windows":false}}""")
                it.url.endsWith("/flags") -> HttpResponse(200, body = """{"flags":{"f":"on"}}""")
                else -> HttpResponse(200)
            }
        }
        val storage = MemoryStorage()
        val c = client(options { remoteConfig = true }, storage)
        until { c.getAllFlags().isNotEmpty() } // the config turned flags on
        // The config is the first request: a GET whose path holds the URL-encoded key.
        assertEquals("GET", sent[0].method)
        assertEquals("https://mode.test/array/key%201/config", sent[0].url)
        assertFalse(c.autocaptureOn("windows"))
        // Kinds the config does not name stay on.
        assertTrue(c.autocaptureOn("push"))
        // windowOpened produces nothing because windows capture is off, and an unknown system
        // event name is dropped. Only $system_lock gets through.
        c.windowOpened("main")
        c.systemEvent("\$system_lock")
        c.systemEvent("\$not_a_system_event")
        flush(c)
        assertEquals(listOf("\$system_lock"), events().map { it.str("event") })
        // Within the TTL the next run uses the cached config without fetching it.
        val n = sent.count { it.method == "GET" }
        val next = client(options { remoteConfig = true }, storage)
        assertFalse(next.autocaptureOn("windows"))
        assertEquals(n, sent.count { it.method == "GET" })
        // A local disable wins over the config; remote config can only switch capture off.
        assertFalse(client(options { disabledAutocapture = setOf("push") }).autocaptureOn("push"))
        // With sampling 0 and autocapture false, the new client turns capture off once the config
        // arrives. Its events are then sampled out, so flush has nothing to send.
        reply = { if (it.method == "GET") HttpResponse(200, body = """{"sampling":0,"autocapture":false}""") else HttpResponse(200) }
        val sampled = client(options { remoteConfig = true })
        // Waiting on autocaptureOn tells the test that the config has been applied before it
        // captures.
        until { !sampled.autocaptureOn("push") }
        sampled.capture("sampled out")
        assertFalse(flush(sampled))
    }

    @Test
    fun exceptions() {
        // The cap of 2 counts distinct exceptions. The duplicate does not use up a slot, so "two"
        // is sent and "three" is dropped.
        val c = client(options { maxExceptions = 2 })
        c.capture("before")
        // The e-mail address in the message is expected to come out as [email].
        val e = IllegalStateException("failed for bob@example.com")
        c.captureException(e, mapOf("screen" to "editor"))
        c.captureException(e) // the same error within a second counts once
        c.captureException(RuntimeException("two"))
        c.captureException(RuntimeException("three")) // over the cap of 2
        flush(c)
        val (first, second) = events("\$exception").also { assertEquals(2, it.size) }
        val p = first.obj("properties")!!
        assertEquals(listOf("java.lang.IllegalStateException", "failed for [email]", "true", "false", "manual", "com.example.test@1.2+7", "editor"),
            listOf("type", "message", "handled", "fatal", "mechanism", "release", "screen").map { p.str(it) })
        // The stack text must include this test method's frame.
        assertTrue(p.str("stack")!!.contains("ModeClientTest.exceptions"))
        // Breadcrumbs hold the events captured earlier, here only "before".
        assertEquals(listOf("before"), p["breadcrumbs"]!!.jsonArray.map { it.jsonObject.str("event") })
        assertEquals("two", second.path("properties", "message"))
    }

    @Test
    fun logs() {
        // The first /v1/logs request gets 503 and every later one 200. This works because sent
        // does not yet contain the current request while reply runs.
        reply = { HttpResponse(if (it.url.contains("/v1/logs") && sent.none { s -> s.url.contains("/v1/logs") }) 503 else 200) }
        val c = client()
        // The message has repeated spaces and an e-mail address. Both are normalized, and the
        // api_token attribute is expected to be left out.
        c.log("warn", "disk   full for bob@example.com", mapOf("disk" to "sda", "api_token" to "s3cret"))
        c.log("warn", "disk   full for bob@example.com") // repeated within a second: dropped
        c.log("error", "second")
        flush(c) // 503: the records are kept for the next flush
        flush(c)
        // There are exactly two sends: the 503 and its retry, which carries the same body.
        val (failed, ok) = sent.also { assertEquals(2, it.size) }
        // The key goes in the query string with its space encoded.
        assertEquals("https://mode.test/v1/logs?key=key%201", ok.url)
        assertEquals(body(failed), body(ok))
        val rl = body(ok)["resourceLogs"]!!.jsonArray[0].jsonObject
        val records = rl["scopeLogs"]!!.jsonArray[0].jsonObject["logRecords"]!!.jsonArray.map { it.jsonObject }
        // The severity numbers follow OpenTelemetry: 13 for WARN and 17 for ERROR.
        assertEquals(listOf("13/WARN/disk full for [email]", "17/ERROR/second"),
            records.map { "${it.str("severityNumber")}/${it.str("severityText")}/${it.path("body", "stringValue")}" })
        val attrs = records[0]["attributes"]!!.jsonArray.associate { it.jsonObject.str("key") to it.jsonObject.path("value", "stringValue") }
        // The map is compared exactly. The client adds the distinct id, the session id and
        // log.level, the caller's disk attribute stays, and api_token is absent.
        assertEquals(mapOf("mode.distinct_id" to c.getDistinctId(), "mode.session_id" to c.getSessionId(), "log.level" to "warn", "disk" to "sda"), attrs)
        // The resource names the service after the platform's app id.
        assertTrue(rl.toString().contains("""{"key":"service.name","value":{"stringValue":"com.example.test"}}"""))

        // A record added while the timer's batch is being sent is sent by a timer of its own.
        sent.clear()
        // The first log send opens sending, and release holds that send until the second record
        // has been logged.
        val sending = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Only the first /v1/logs send blocks; later ones return at once.
        reply = { if (it.url.contains("/v1/logs") && sending.count > 0) { sending.countDown(); release.await() }; HttpResponse(200) }
        // The 50 ms flush interval means the timer sends, not flushNow.
        val timed = client(options { flushMs = 50 })
        timed.log("info", "first")
        sending.await()
        timed.log("info", "during the send")
        release.countDown()
        // Two log requests show that the record logged during the blocked send went out in a send
        // of its own.
        until { sent.count { it.url.contains("/v1/logs") } == 2 }
    }

    @Test
    fun deepLinksPushAndPermissions() {
        val c = client()
        // The recorded url keeps id, utm_source, gclid and the fragment but drops token, and the
        // host is expected in lower case as "open". cold_start is false.
        c.openUrl("notes://Open/note?id=7&utm_source=news&gclid=G1&token=abc#top")
        // Denying ad storage before the second link makes its gclid drop out of the context URL,
        // while utm_campaign stays.
        c.setConsent(mapOf("ad_storage" to Grant.DENIED))
        c.openUrl("notes://open/x?gclid=G2&utm_campaign=c")
        // Only known push fields are kept. body is dropped, the campaign text is normalized, and
        // the foreground flag is added.
        c.pushReceived(mapOf("message_id" to "m1", "campaign" to "promo  for bob@example.com", "body" to "private"), foreground = true)
        // The google.message_id key is reported as message_id, together with the action.
        c.pushOpened(mapOf("google.message_id" to "m2"), action = "reply")
        // The token itself never appears in the event, only the provider.
        c.registerPushToken("tok", "fcm")
        c.permissionChanged("notifications", "granted")
        flush(c)
        val (link, link2) = events("\$deep_link_opened")
        val p = link.obj("properties")!!
        assertEquals(listOf("notes://Open/note?id=7&utm_source=news&gclid=G1#top", "notes", "open", "/note", "false"),
            listOf("url", "scheme", "host", "path", "cold_start").map { p.str(it) })
        assertEquals("news", p.path("\$first_touch", "utm", "utm_source"))
        assertEquals("G1", p.path("\$first_touch", "click_ids", "gclid"))
        // Without ad consent the ad click ids leave the context URL.
        assertEquals("notes://open/x?utm_campaign=c", link2.path("context", "url"))
        assertEquals("""{"message_id":"m1","campaign":"promo for [email]","foreground":true}""", props("\$push_received").toJson())
        assertEquals("""{"message_id":"m2","action":"reply"}""", props("\$push_opened").toJson())
        assertEquals("""{"provider":"fcm"}""", props("\$push_registered").toJson())
        assertEquals("""{"permission_type":"notifications","state":"granted"}""", props("\$permission_change").toJson())
    }

    // Keeps only the caller-facing properties, dropping keys the client prefixes with $.
    private fun JsonObject.toJson() = JsonObject(filterKeys { !it.startsWith("$") }).toString()

    @Test
    fun queueDelivery() {
        // The status is read on each send, so changing it between flushes scripts the next
        // response. Every reply carries Retry-After 30.
        var status = 200
        reply = { HttpResponse(status, mapOf("Retry-After" to "30")) }
        val c = client(options { batchSize = 2; backoffMs = 1 })
        // With batchSize 2, the second capture fills a batch that is sent without any flush. The
        // third waits for flushNow, giving batch sizes 2 and 1.
        repeat(3) { c.capture("e$it") } // a full batch goes at once
        until { sent.isNotEmpty() }
        flush(c)
        until { events().size == 3 }
        assertEquals(listOf(2, 1), sent.map { body(it)["batch"]!!.jsonArray.size })
        // 20,000 characters push the body past 16 KiB, so only this third request is gzipped.
        c.capture("big", mapOf("text" to "x".repeat(20_000)))
        flush(c)
        until { sent.size == 3 }
        // Bodies from 16 KiB on are gzipped.
        assertEquals(listOf(null, null, "gzip"), sent.map { it.headers["Content-Encoding"] })

        status = 500 // retried after the back-off
        c.capture("retried")
        // The failed send returns false and keeps the event. sent records the failed request too,
        // so the delivered retry makes two recorded copies.
        assertFalse(flush(c))
        status = 200
        flush(c)
        until { events("retried").size == 2 }

        status = 400 // final: dropped
        c.capture("rejected")
        flush(c)
        status = 200
        // Nothing is left to retry after a 400.
        assertFalse(flush(c))

        status = 429 // holds every send for Retry-After
        c.capture("held")
        flush(c)
        status = 200
        val n = sent.size
        // During the Retry-After hold flushNow sends nothing, so sent does not grow.
        assertFalse(flush(c))
        assertEquals(n, sent.size)

        status = 402 // over the cap: dropped, and new events are dropped while paused
        // A fresh client is used, since c is still held by Retry-After.
        val capped = client(options { backoffMs = 1 })
        capped.capture("capped")
        flush(capped)
        status = 200
        capped.capture("during pause")
        assertFalse(flush(capped))
        // Only "capped" reaches the transport; the event captured during the pause never does.
        assertEquals(listOf("capped"), events().map { it.str("event") }.filter { it!!.startsWith("cap") || it.startsWith("during") })

        val q = client(options {
            // The expected outcome is "renamed", then "boom". The hook renames both oldest and
            // keep, removes drop, and leaves boom unchanged when it throws. With maxQueue 2, only
            // one renamed event remains beside boom.
            maxQueue = 2
            beforeSend = { e -> if (e.str("event") == "drop") null else if (e.str("event") == "boom") error("x") else JsonObject(e + ("event" to JsonPrimitive("renamed"))) }
        })
        listOf("oldest", "keep", "drop", "boom").forEach { q.capture(it) }
        val before = sent.size
        flush(q)
        assertEquals(listOf("renamed", "boom"), sent.drop(before).flatMap { body(it)["batch"]!!.jsonArray.map { e -> e.jsonObject.str("event") } })

        status = 500 // a timer send that fails goes again by itself after its back-off
        // Each reply resets status to 200, so only the first send fails, and both it and the
        // automatic retry are recorded.
        reply = { HttpResponse(status, emptyMap()).also { status = 200 } }
        // flushMs 10 makes the timer send without any flushNow.
        client(options { flushMs = 10; backoffMs = 1 }).capture("unattended")
        until { events("unattended").size == 2 }
    }

    @Test
    fun inertWithoutKeyOrOrigin() {
        // An apiHost with a path is not accepted. The client is still built but sends nothing.
        val c = client(options { apiHost = "https://mode.test/path" })
        c.capture("x")
        assertFalse(flush(c))
        assertTrue(sent.isEmpty())
        // An ftp scheme with debug on makes construction throw.
        assertTrue(runCatching { client(options { apiHost = "ftp://x"; debug = true }) }.isFailure)
    }
}
