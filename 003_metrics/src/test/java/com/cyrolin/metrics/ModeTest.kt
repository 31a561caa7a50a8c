/*
 * Exercises the Mode facade end to end under Robolectric, where TestApp has already registered a
 * property and set up a client before each test. Each test drives Mode calls and then reads back
 * what the local Server recorded, through the helpers sent, flushed, events and records. sent
 * keeps flushing until an event arrives, while flushed waits for one flush to finish, so
 * assertNone only proves an absence after flushed. The @After shutdown clears the shared client,
 * and tests that need another config call shutdown and setup themselves.
 */
@file:Suppress("UNCHECKED_CAST")

package com.cyrolin.metrics

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/** The calls an app makes on Mode, each reaching the local server through the SDK's own transport. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class ModeTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Shuts down after every test so the next test starts from the client its own TestApp.onCreate
     * creates.
     */
    @After fun shutdown() = Mode.shutdown()

    @Test fun setupShutdownAndEarlyRegister() {
        val first = Mode.shared
        assertNotNull(first)
        // The test expects setup on a live client to return that same client and ignore the new
        // config, which is why the envelope key checked below is still test-key.
        assertSame(first, Mode.setup(app, TestApp.config("other").build()))
        val id = Mode.distinctId
        Mode.capture("started")
        // app_flavor comes from the register call that TestApp.onCreate makes before setup.
        assertEquals("test", props(sent("started"))["app_flavor"])
        // Finds the batch envelope that carried "started", so the key sent beside the batch can be
        // checked.
        val envelope = Server.hits.mapNotNull { it.body as? Map<String, Any?> }
            .first { b -> (b["batch"] as? List<Map<String, Any?>>).orEmpty().any { it["event"] == "started" } }
        assertEquals("test-key", envelope["key"])

        Mode.shutdown()
        assertNull(Mode.shared)
        Mode.capture("after_shutdown")
        assertNull(Mode.distinctId)
        // before setup register is kept for the client to come, registerOnce is dropped
        Mode.register(mapOf("early" to 1))
        Mode.registerOnce(mapOf("once" to 1))
        // The test expects setup to return null for a blank key and for an origin that carries a
        // path.
        assertNull(Mode.setup(app, ModeConfig.builder(" ", Server.origin).build()))
        assertNull(Mode.setup(app, ModeConfig.builder("k", Server.origin + "/api").build()))
        assertNotNull(Mode.setup(app, TestApp.config().build()))
        // The distinct id is expected to survive shutdown and a fresh setup.
        assertEquals(id, Mode.distinctId)
        Mode.capture("again")
        val p = props(sent("again"))
        // Numbers read back from the server are compared as Long, so the Int 1 arrives as 1L.
        assertEquals(1L, p["early"])
        assertEquals("test", p["app_flavor"])
        assertFalse("once" in p)
        assertNone("after_shutdown")
    }

    @Test fun captureScreenAndFlush() {
        // The test expects the password key to be dropped, the email in note to be masked, the
        // Date to be sent as a UTC ISO string and 3 to come back as 3L.
        Mode.capture("checkout", mapOf("plan" to "pro", "password" to "hunter2", "note" to "mail a.b@example.com",
            "at" to Date(0), "n" to 3))
        Mode.screen("Home")
        // A repeated screen name is expected to produce no second event, so only Home and Cart
        // arrive.
        Mode.screen("Home")
        Mode.screen("Cart", mapOf("step" to 2))
        flushed()
        val e = Server.events("checkout").single()
        val p = props(e)
        assertEquals("pro", p["plan"])
        assertFalse("password" in p)
        assertEquals("mail [email]", p["note"])
        assertEquals("1970-01-01T00:00:00.000Z", p["at"])
        assertEquals(3L, p["n"])
        assertEquals(Mode.distinctId, e["distinct_id"])
        assertEquals(Mode.sessionId, e["session_id"])
        assertEquals("mode-android", (e["context"] as Map<String, Any?>)["library"])
        val screens = Server.events("\$screen")
        assertEquals(listOf("Home", "Cart"), screens.map { props(it)["\$screen_name"] })
        assertEquals("Home", props(screens[1])["\$previous_screen"])
        assertEquals(2L, props(screens[1])["step"])
        // The current screen name is expected as the context title of its event.
        assertEquals("Cart", (screens[1]["context"] as Map<String, Any?>)["title"])
    }

    @Test fun identityAndGetters() {
        val anon = Mode.distinctId!!
        Mode.identify("user-42", mapOf("email" to "u@example.com"), mapOf("first_seen" to "today"))
        // The literal "null" is expected to be ignored: distinctId stays user-42 and no identify
        // record is sent for it.
        Mode.identify("null")
        assertEquals("user-42", Mode.distinctId)
        assertTrue(Mode.isIdentified)
        assertEquals(anon, Mode.anonymousId)
        assertNotNull(Mode.sessionId)
        Mode.alias("legacy-7")
        Mode.group("company", "acme", mapOf("size" to 10))
        Mode.setPersonProperties(mapOf("plan" to "pro"))
        Mode.unsetPersonProperties(listOf("plan"))
        Mode.capture("in_group")
        flushed()
        val calls = Server.records("/i")
        // Five records come from six calls: identify, alias and group, then setPersonProperties
        // and unsetPersonProperties, which both go out with type identify.
        assertEquals(listOf("identify", "alias", "group", "identify", "identify"), calls.map { it["type"] })
        assertEquals(anon, calls[0]["anonymous_id"])
        assertEquals("u@example.com", (calls[0]["set"] as Map<String, Any?>)["email"])
        assertEquals("legacy-7", calls[1]["previous_id"])
        assertEquals("acme", calls[2]["group_key"])
        assertEquals(listOf("plan"), calls[4]["unset"])
        assertEquals(anon, props(sent("\$identify"))["\$anonymous_id"])
        val e = sent("in_group")
        assertEquals("user-42", e["distinct_id"])
        // After group, each event carries the group type-to-key map.
        assertEquals(mapOf("company" to "acme"), e["groups"])

        // reset is expected to clear identification and make a new anonymous id, which then
        // becomes the distinct id.
        Mode.reset()
        assertFalse(Mode.isIdentified)
        assertNotEquals(anon, Mode.anonymousId)
        assertEquals(Mode.anonymousId, Mode.distinctId)
    }

    @Test fun superProperties() {
        // register overrides the app_flavor set in onCreate, while registerOnce keeps the
        // registered tier and only adds source.
        Mode.register(mapOf("tier" to "gold", "app_flavor" to "override"))
        Mode.registerOnce(mapOf("tier" to "silver", "source" to "ad"))
        Mode.registerForSession(mapOf("campaign" to "spring"))
        Mode.capture("one")
        Mode.unregister("tier")
        Mode.unregisterForSession("campaign")
        // Properties passed to capture win over super properties, so source is "caller" and not
        // "ad".
        Mode.capture("two", mapOf("source" to "caller"))
        flushed()
        val one = props(Server.events("one").single())
        assertEquals(listOf("gold", "override", "ad", "spring"), listOf(one["tier"], one["app_flavor"], one["source"], one["campaign"]))
        val two = props(Server.events("two").single())
        assertFalse("tier" in two || "campaign" in two)
        assertEquals("caller", two["source"])
    }

    @Test fun consentAndOptOut() {
        Mode.shutdown()
        // Under Pending, events are held rather than sent, and they are delivered once consent
        // becomes Granted.
        Mode.setup(app, TestApp.config().consent(ModeConsent.Pending).build())
        Mode.capture("held")
        flushed()
        assertNone("held")
        Mode.setConsent(ModeConsent.Granted)
        sent("held")
        // A signal set to false is expected to show as "denied" in the event's consent map.
        Mode.setConsent(ModeConsent.signals(mapOf("ad_storage" to false)))
        Mode.capture("no_ads")
        assertEquals("denied", (sent("no_ads")["consent"] as Map<String, Any?>)["ad_storage"])

        // While opted out, capture is dropped and identify leaves the distinct id unchanged.
        Mode.optOut()
        assertTrue(Mode.isOptedOut())
        Mode.capture("while_out")
        Mode.identify("someone")
        flushed()
        assertNone("while_out")
        assertNotEquals("someone", Mode.distinctId)
        // the choice outlives a restart
        Mode.shutdown()
        Mode.setup(app, TestApp.config().build())
        assertTrue(Mode.isOptedOut())
        Mode.optIn()
        Mode.capture("back_in")
        sent("back_in")

        // Denied consent drops events even though the user has opted in.
        Mode.setConsent(ModeConsent.Denied)
        Mode.capture("denied")
        flushed()
        assertNone("denied")
    }

    @Test fun flagsEarlyAccessAndEnrollment() {
        val got = CopyOnWriteArrayList<Map<String, Any?>>()
        // The listener receives the flag map each time flags load; await keeps the main looper
        // running until it fires.
        Mode.onFeatureFlags { got.add(it) }
        await("flags") { got.isNotEmpty() }
        assertEquals(true, got[0]["new-ui"])
        assertEquals(true, Mode.getFeatureFlag("new-ui"))
        assertEquals(true, Mode.getFeatureFlag("new-ui"))
        assertTrue(Mode.isFeatureEnabled("variant"))
        // false, an empty string and a missing flag all count as disabled, while the variant "b"
        // counts as enabled.
        assertFalse(Mode.isFeatureEnabled("off") || Mode.isFeatureEnabled("empty") || Mode.isFeatureEnabled("missing"))
        assertEquals(mapOf("color" to "red"), Mode.getFeatureFlagPayload("new-ui"))
        assertEquals("Beta X", Mode.getEarlyAccessFeatures().single()["name"])

        // Enrollment is expected to reload the flags, which gives a second callback, to send an
        // enrollment event, and to pass the choice as a person property in the next /flags
        // request.
        Mode.setFeatureEnrollment("beta-x", true)
        await("reload") { got.size >= 2 }
        flushed()
        assertEquals(1, Server.events("\$feature_flag_called").count { props(it)["flag"] == "new-ui" })
        assertEquals(true, props(sent("\$feature_enrollment_update"))["enrolled"])
        val asked = Server.hits.filter { it.path == "/flags" }.map { it.body as Map<String, Any?> }
        assertEquals(true, (asked.last()["person_properties"] as Map<String, Any?>)["\$feature_enrollment/beta-x"])
    }

    @Test fun customTransportBeforeSendAndBootstrap() {
        Mode.shutdown()
        val requests = CopyOnWriteArrayList<ModeRequest>()
        // Flipped by the first batch, so only that first batch meets a 503.
        var failNext = true
        val transport = object : ModeTransport {
            override fun send(request: ModeRequest, handler: ModeResponseHandler) {
                requests.add(request)
                // the first batch meets a server error and is sent again
                val status = if (request.url.endsWith("/batch") && failNext) 503.also { failNext = false } else 200
                // Only /config gets a body; every other request is answered with no body.
                handler.onResponse(status, emptyMap(), if (request.url.endsWith("/config")) "{}".toByteArray() else null)
            }
        }
        val config = TestApp.config("bootstrapped")
            .bootstrap(ModeBootstrap(distinctId = "boot-user", isIdentified = true, flags = mapOf("beta" to true)))
            .beforeSend { e ->
                if (e["event"] == "drop_me") null
                else e.also { (it["properties"] as MutableMap<String, Any?>)["hooked"] = true }
            }
            .build()
        Mode.setup(app, config, transport)
        assertEquals("boot-user", Mode.distinctId)
        assertTrue(Mode.isIdentified)
        assertTrue(Mode.isFeatureEnabled("beta"))
        Mode.capture("drop_me")
        Mode.capture("keep_me")
        // The first flush meets the 503 and the second sends the batch again, so keep_me appears
        // in two batch requests.
        flushed()
        flushed()
        val batches = requests.filter { it.url.endsWith("/batch") }
            .map { r -> (Server.decode(r.body!!, r.headers["Content-Encoding"] == "gzip") as Map<String, Any?>)["batch"] as List<Map<String, Any?>> }
        assertEquals(2, batches.count { b -> b.any { it["event"] == "keep_me" } })
        val kept = batches.last().single { it["event"] == "keep_me" }
        assertEquals("boot-user", kept["distinct_id"])
        assertEquals(true, props(kept)["hooked"])
        assertTrue(batches.none { b -> b.any { it["event"] == "drop_me" } })
        // Every request went through the custom transport, so no hit on the local server carries
        // this config's key.
        assertTrue(Server.hits.none { (it.body as? Map<String, Any?>)?.get("key") == "bootstrapped" })
    }
}
