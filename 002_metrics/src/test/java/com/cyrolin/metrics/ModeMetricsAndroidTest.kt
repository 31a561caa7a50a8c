/*
 * Drives the Android entry end to end under Robolectric: each test launches MainActivity or calls
 * ModeMetrics directly, then reads back what the local Server received over HTTP. delivered is the
 * only way results are read; it captures a marker and waits for it, so every event queued before
 * the call has reached Server once it returns. launch records each controller so tearDown can send
 * it to the background, then shut down and clear the client and reset the referrer stub, so the
 * next test begins with no client.
 */
package com.cyrolin.metrics

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.android.installreferrer.api.PlayStoreReferrer
import com.android.installreferrer.api.ReferrerDetails
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The Android entry through TestApp, whose Application calls ModeMetrics.setup against [Server]. */
@RunWith(RobolectricTestRunner::class)
class ModeMetricsAndroidTest {
    /**
     * Every controller that launch made, so tearDown can move each one to the background.
     */
    private val launched = ArrayList<ActivityController<MainActivity>>()

    private fun launch(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it }

    /** Stops the activity; the process lifecycle reports the stop 700 ms later. */
    private fun background(c: ActivityController<MainActivity>) {
        c.pause().stop()
        // Advances the main looper's clock by 700 ms and runs what falls due, so the delayed stop
        // is reported without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
    }

    /** Everything delivered so far: a marker event goes last through the same queue. */
    private fun delivered(): List<JsonObject> {
        ModeMetrics.capture("end")
        val until = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s; if the marker never arrives, the partial list is
        // returned and the test's assertions fail instead of hanging.
        while (Server.events.none { it.name == "end" } && System.currentTimeMillis() < until) Thread.sleep(20)
        return Server.events.filter { it.name != "end" }
    }

    /**
     * Server keeps raw JSON, so these helpers read the event name and properties as text: a number
     * 2 reads back as "2", a boolean as "true", and a missing property as null.
     */
    private val JsonObject.name get() = this["event"]!!.jsonPrimitive.content
    private fun JsonObject.prop(k: String) = this["properties"]!!.jsonObject[k]?.jsonPrimitive?.content
    private fun List<JsonObject>.named(n: String) = filter { it.name == n }

    /** Every test leaves its activities resumed; the app goes to the background and the client is shut down. */
    @After
    fun tearDown() {
        launched.forEach { background(it) }
        // Runs inside runBlocking, so tearDown waits for the shutdown before clearing the client.
        runBlocking { ModeMetrics.client?.shutdown() }
        // ModeMetrics is an object, so its client outlives the test unless it is cleared here.
        ModeMetrics.client = null
        // The stub referrer is shared state, so it goes back to none;
        // lifecycleReportsOpenScreensAndBackground expects no referrer.
        PlayStoreReferrer.details = null
    }

    /**
     * Expects two opens and two screens: the first launch and the return after background each
     * count, while the pause and resume between them add neither.
     */
    @Test
    fun lifecycleReportsOpenScreensAndBackground() {
        val c = launch()
        c.pause().resume() // the same activity again, no background between: no new screen
        background(c)
        c.start().resume()
        val events = delivered()
        // single fails if the install was reported zero times or more than once.
        val installed = events.named("\$app_installed").single()
        assertEquals("com.cyrolin.metrics", installed.prop("app_id"))
        assertNull(installed.prop("referrer")) // the Play Store holds none
        // The launch opens with from_background false, and the restart after the background trip
        // opens with true.
        assertEquals(listOf("false", "true"), events.named("\$app_opened").map { it.prop("from_background") })
        assertEquals(listOf("MainActivity", "MainActivity"), events.named("\$screen").map { it.prop("\$screen_name") })
        assertEquals(1, events.named("\$app_backgrounded").size)
    }

    @Test
    fun installCarriesThePlayReferrer() {
        // Set before the main looper is idled, so the referrer answer delivered then carries these
        // values.
        PlayStoreReferrer.details = ReferrerDetails(Bundle().apply {
            putString(ReferrerDetails.KEY_INSTALL_REFERRER, "utm_source=google&utm_campaign=spring")
            putLong(ReferrerDetails.KEY_REFERRER_CLICK_TIMESTAMP, 1_700_000_000)
            putLong(ReferrerDetails.KEY_INSTALL_BEGIN_TIMESTAMP, 1_700_000_100)
        })
        shadowOf(Looper.getMainLooper()).idle() // the referrer service answers on the main thread
        val installed = delivered().named("\$app_installed").single()
        assertEquals("utm_source=google&utm_campaign=spring", installed.prop("referrer"))
        // Timestamps pass through in seconds and read back as text.
        assertEquals("1700000000", installed.prop("referrer_click_ts"))
        assertEquals("1700000100", installed.prop("install_begin_ts"))
        assertEquals("com.cyrolin.metrics", installed.prop("app_id"))
        // $first_touch holds the parsed UTM fields of the referrer, so utm_campaign=spring appears
        // as utm.utm_campaign.
        val touch = installed["properties"]!!.jsonObject["\$first_touch"]!!.jsonObject
        assertEquals("spring", touch["utm"]!!.jsonObject["utm_campaign"]!!.jsonPrimitive.content)
    }

    /**
     * Mixes deep links, a non-link intent, extras that are not a push and two push opens around
     * one trip to the background, then checks what each one became.
     */
    @Test
    fun handleIntentRoutesDeepLinksAndPushOpens() {
        // The launch intent arrives before the app is in the foreground, so it waits for it.
        val c = launch(Intent(Intent.ACTION_VIEW, Uri.parse("shop://sale?utm_source=mail")))
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/p/1"))
        ModeMetrics.handleIntent(link)
        ModeMetrics.handleIntent(link) // the same intent is routed once
        // A file url gives no $deep_link_opened: only the launch link and the https link are
        // listed below.
        ModeMetrics.handleIntent(Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/a.txt")))
        ModeMetrics.handleIntent(Intent().putExtra("campaign", "x")) // no message id: not a push
        ModeMetrics.handleIntent(Intent().putExtra("google.message_id", "m1").putExtra("campaign", "spring"))
        background(c)
        ModeMetrics.handleIntent(Intent().putExtra("google.message_id", "m2")) // held until foreground
        c.start().resume()
        val events = delivered()
        val opened = events.named("\$app_opened")
        // The first open carries the launch intent's url; the second, on return from the
        // background, carries push true, matching the held m2.
        assertEquals("shop://sale?utm_source=mail", opened[0].prop("url"))
        assertEquals("true", opened[1].prop("push"))
        val links = events.named("\$deep_link_opened")
        assertEquals(listOf("shop://sale?utm_source=mail", "https://shop.example/p/1"), links.map { it.prop("url") })
        // Only the link that launched the app is a cold start.
        assertEquals(listOf("true", "false"), links.map { it.prop("cold_start") })
        val pushes = events.named("\$push_opened")
        // The intent without google.message_id is not a push, so only m1 and m2 appear, in the
        // order they were handled.
        assertEquals(listOf("m1", "m2"), pushes.map { it.prop("message_id") })
        assertEquals("spring", pushes[0].prop("campaign"))
    }

    /**
     * xhdpi sets density 2, so the 10 dp tap radius is 20 px and pixel positions halve into dp.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    fun tapsOnAButtonAreClicksAndRageClicks() {
        val activity = launch().get()
        val loc = IntArray(2).also { activity.button.getLocationInWindow(it) }
        // The centre of the 200 by 100 px button, so the tap lands inside it rather than only on
        // the FrameLayout around it.
        val x = loc[0] + 100f
        val y = loc[1] + 50f
        fun touch(action: Int, x: Float, y: Float) {
            // Down and up take the same current uptime, so each pair is about 0 ms apart, well
            // under the 500 ms limit.
            val t = SystemClock.uptimeMillis()
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        }
        touch(MotionEvent.ACTION_DOWN, x, y)
        // A move of 200 px is far beyond the 20 px radius, so this pair gives no $click.
        touch(MotionEvent.ACTION_UP, x + 200, y) // a swipe, not a tap
        repeat(3) {
            touch(MotionEvent.ACTION_DOWN, x, y)
            touch(MotionEvent.ACTION_UP, x, y)
        }
        val events = delivered()
        val clicks = events.named("\$click")
        assertEquals(3, clicks.size)
        val el = clicks[0]["properties"]!!.jsonObject["el"]!!.jsonObject
        assertEquals("Button", el["tag"]!!.jsonPrimitive.content)
        assertEquals("Buy now", el["text"]!!.jsonPrimitive.content)
        // Worked example: with the button at window x 0, the tap is at 100 px and is reported as
        // 50 dp.
        assertEquals(((loc[0] + 100) / 2).toString(), clicks[0].prop("x")) // dp at density 2
        assertEquals(((loc[1] + 50) / 2).toString(), clicks[0].prop("y"))
        // The three quick taps on the same button give one $rage_click counting 3, on top of the
        // three $click events.
        assertEquals("3", events.named("\$rage_click").single().prop("clicks"))
    }

    /**
     * Screens named by hand need no activity; each one records the screen before it as
     * $previous_screen and keeps its extra properties, with 2 reading back as "2".
     */
    @Test
    fun trackScreenRecordsNamedScreens() {
        ModeMetrics.trackScreen("Home")
        ModeMetrics.trackScreen("Checkout", mapOf("step" to 2))
        val screens = delivered().named("\$screen")
        assertEquals(listOf("Home", "Checkout"), screens.map { it.prop("\$screen_name") })
        assertEquals("Home", screens[1].prop("\$previous_screen"))
        assertEquals("2", screens[1].prop("step"))
    }
}
