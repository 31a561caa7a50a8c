/*
 * Runs the Android surveys feature under Robolectric the way an app would use it. Mode.setup
 * points at a local HttpServer that answers remote config with surveys enabled, flags with beta on
 * and beta-off off, and /surveys with three definitions. Each request path is logged in paths, and
 * /batch events are decoded into events. Robolectric's main looper only runs when the test idles
 * it, so await advances it 50 ms per round while polling; this lets main-thread callbacks, survey
 * cards and their timed closing run. The card is taken to be the last decor-view child tagged
 * SurveyView.NO_CAPTURE.
 */
package com.cyrolin.metrics.surveys

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import com.cyrolin.metrics.Mode
import com.cyrolin.metrics.ModeConfig
import com.cyrolin.metrics.ModeSurvey
import com.cyrolin.metrics.ModeSurveys
import com.cyrolin.metrics.getSurveys
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

/**
 * The screen the tests resume. Its class name contains "Checkout", and the test expects it to
 * satisfy both the checkout survey's contains condition and the later survey's starts_with "Check"
 * condition.
 */
class CheckoutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
    }
}

/** The surveys part as an app gets it: Mode.setup against a local analytics server. */
@RunWith(RobolectricTestRunner::class)
class SurveysTest {
    /**
     * Port 0 lets the system choose the port, which each setup call reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** Every event that reached /batch: name to properties. */
    private val events = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    /**
     * Every request path in arrival order, used to wait for the startup fetches.
     */
    private val paths = CopyOnWriteArrayList<String>()

    /**
     * Three surveys. checkout needs the beta flag and a screen containing Checkout. hidden depends
     * on beta-off, which the server reports as false. later matches screens starting with Check
     * and allows up to 3 shows.
     */
    private val surveys = """{"surveys": [
      {"id": "checkout", "name": "Checkout", "type": "popover", "button_text": "Send", "thank_you": "Thanks!",
       "url": {"op": "contains", "value": "Checkout"}, "flag": {"key": "beta"},
       "questions": [{"id": "q1", "type": "single_choice", "text": "Easy?", "choices": ["Yes", "No"]}]},
      {"id": "hidden", "name": "Hidden", "type": "popover", "flag": {"key": "beta-off"},
       "questions": [{"id": "q2", "type": "nps", "text": "Recommend us?"}]},
      {"id": "later", "type": "popover", "url": {"op": "starts_with", "value": "Check"},
       "frequency": {"max_times": 3},
       "questions": [{"id": "q3", "type": "open", "text": "Anything else?", "optional": true}]}
    ]}"""

    @Before
    fun start() {
        // HttpServer contexts match by path prefix, so /array/ serves any config path under it.
        fun serve(path: String, answer: String) = server.createContext(path) { ex ->
            paths.add(ex.requestURI.path)
            var body = ex.requestBody.readBytes()
            // Gzipped bodies are unpacked before JSON parsing.
            if (ex.requestHeaders.getFirst("Content-Encoding") == "gzip") body = GZIPInputStream(body.inputStream()).readBytes()
            if (path == "/batch") {
                val batch = JSONObject(String(body)).getJSONArray("batch")
                for (i in 0 until batch.length()) batch.getJSONObject(i).let { events.add(it.getString("event") to it.getJSONObject("properties")) }
            }
            val out = answer.toByteArray()
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        serve("/array/", """{"modules": {"surveys": true}}""")
        serve("/flags", """{"flags": {"beta": true, "beta-off": false}}""")
        serve("/surveys", surveys)
        serve("/batch", "{}")
        serve("/i", "{}")
        server.start()
    }

    @After
    fun stop() {
        Mode.shutdown()
        // Runs what shutdown posted to the main looper before the server is stopped.
        shadowOf(Looper.getMainLooper()).idle()
        server.stop(0)
    }

    /** Runs the main looper (its clock moves 50 ms a round) until [cond] holds; fails after 30 s. */
    private fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            // idleFor moves the looper's own clock, so delayed posts such as the thank-you's
            // closing fire while little real time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun fetch(matching: Boolean): List<String> {
        var got: List<ModeSurvey>? = null
        // getMatchingSurveys returns only the surveys whose conditions hold now, while getSurveys
        // returns every fetched one.
        if (matching) ModeSurveys.getMatchingSurveys { got = it } else Mode.getSurveys { got = it }
        await("surveys") { got != null }
        return got!!.map { it.id }
    }

    /**
     * The top-most decor child tagged NO_CAPTURE is taken as the survey card; the result is null
     * when none is attached.
     */
    private fun overlay(activity: Activity): ViewGroup? =
        (activity.window.decorView as ViewGroup).let { d ->
            (0 until d.childCount).map { d.getChildAt(it) }.lastOrNull { it.tag == SurveyView.NO_CAPTURE } as? ViewGroup
        }

    /**
     * Depth-first in child order: each view is tested before its descendants, and the first match
     * is returned.
     */
    private fun ViewGroup.find(match: (View) -> Boolean): View? {
        for (i in 0 until childCount) {
            val v = getChildAt(i)
            if (match(v)) return v
            (v as? ViewGroup)?.find(match)?.let { return it }
        }
        return null
    }

    private fun ViewGroup.text(s: String) = find { it is TextView && it.text.toString() == s }

    @Test
    fun surveysAreFetchedShownAnsweredAndCaptured() {
        val app = RuntimeEnvironment.getApplication()
        // Flags are turned on so that the beta flag can be resolved for the checkout survey.
        Mode.setup(app, ModeConfig.builder("key-1", "http://127.0.0.1:${server.address.port}").flags(true).build())
        // Remote config is requested under /array/, and flags come from /flags.
        await("flags and remote config") { paths.contains("/flags") && paths.any { it.startsWith("/array/") } }
        await("flag values") { Mode.isFeatureEnabled("beta") }

        // All three come back; none fits yet, as no screen has been seen.
        assertEquals(listOf("checkout", "hidden", "later"), fetch(false))
        assertEquals(emptyList<String>(), fetch(true))

        // The Checkout screen makes the first survey appear over the activity.
        val controller = Robolectric.buildActivity(CheckoutActivity::class.java).setup()
        val activity = controller.get()
        await("the first survey") { overlay(activity)?.text("Easy?") != null }
        // Shown once, it no longer matches; "hidden" never does (its flag is off).
        assertEquals(listOf("later"), fetch(true))

        val first = overlay(activity)!!
        val send = first.text("Send")!!
        // Send starts disabled for the required single-choice question and becomes enabled once a
        // choice is clicked.
        assertFalse(send.isEnabled)
        (first.find { it is RadioButton && it.text == "Yes" } as RadioButton).performClick()
        assertTrue(send.isEnabled)
        send.performClick()
        assertTrue(first.text("Thanks!") != null)
        // The thank-you closes by itself after a delay, driven by the looper clock that await
        // advances.
        await("the thank-you to close") { overlay(activity) == null }

        // The next resume shows the next survey; closing it dismisses it.
        controller.pause().resume()
        await("the second survey") { overlay(activity)?.text("Anything else?") != null }
        // Close is found by its content description, and the card is gone as soon as it is
        // clicked.
        overlay(activity)!!.find { it.contentDescription == "Close" }!!.performClick()
        assertTrue(overlay(activity) == null)

        // The capture calls for a survey the app shows itself.
        var all: List<ModeSurvey> = emptyList()
        Mode.getSurveys { all = it }
        await("surveys") { all.isNotEmpty() }
        // hidden never shows on its own, so these app-driven calls produce its only events.
        val own = all.first { it.id == "hidden" }
        ModeSurveys.captureSurveyShown(own)
        // The NPS answer 9.0 is expected as "9" under $survey_response_q2.
        ModeSurveys.captureSurveyResponse(own, mapOf("q2" to 9.0, "other" to "x"))
        ModeSurveys.captureSurveyDismissed(own)

        Mode.flush()
        // Seven survey events are expected: shown and response for checkout, shown and dismissed
        // for later, and shown, response and dismissed for hidden.
        await("the survey events") { events.count { it.first.startsWith("\$survey_") } >= 7 }
        val seen = events.filter { it.first.startsWith("\$survey_") }
            .map { (e, p) -> "$e ${p.getString("\$survey_id")} ${p.optString("\$survey_response_q1")}${p.optString("\$survey_response_q2")}${p.optString("\$survey_iteration")}" }
        assertEquals(listOf(
            "\$survey_shown checkout ",
            "\$survey_response checkout Yes",
            "\$survey_shown later 1",
            "\$survey_dismissed later 1",
            "\$survey_shown hidden ",
            "\$survey_response hidden 9",
            "\$survey_dismissed hidden ",
        ), seen)
        // Event properties carry the survey name as well as its id.
        assertEquals("Checkout", events.first { it.first == "\$survey_shown" }.second.getString("\$survey_name"))

        // The next run remembers the shows: "later" was shown once, so its next show is the second.
        Mode.shutdown()
        Mode.setup(app, ModeConfig.builder("key-1", "http://127.0.0.1:${server.address.port}").build())
        val later = all.first { it.id == "later" }
        ModeSurveys.captureSurveyShown(later)
        Mode.flush()
        // Four shows in total: three from the first run and this one, which should report
        // iteration 2.
        await("the next run's event") { events.count { it.first == "\$survey_shown" } >= 4 }
        assertEquals("2", events.last { it.first == "\$survey_shown" }.second.optString("\$survey_iteration"))
    }

    @Test
    fun aRunWithNothingToShowLeavesNoCard() {
        val activity = Robolectric.buildActivity(CheckoutActivity::class.java).setup().get()
        val captured = mutableListOf<String>()
        // The sink records only event names, so the test can see what a run reports without any
        // server.
        val sink = object : SurveySink {
            override fun capture(event: String, properties: Map<String, Any?>) { captured += event }
        }
        // A survey with an empty questions list still parses. show has nothing to display, so it
        // returns null, attaches no card and reports $survey_dismissed through the sink.
        val run = SurveyRun(SurveyLogic.parse(mapOf("id" to "empty", "questions" to emptyList<Any>()))!!, sink, 1L) {}
        assertNull(SurveyView.show(activity, run))
        assertNull(overlay(activity))
        assertEquals(listOf("\$survey_dismissed"), captured)
    }
}
