/*
 * Checks session replay end to end against a local HTTP server that unzips posted bodies, keeps
 * each chunk sent to "/s" while the reply status is 200, and answers any "/config" path with
 * recording switched on. One test records through the Mode SDK: view and Compose masking rules,
 * the first meta, a click, then stop, start, opt-out and shutdown. The other drives
 * ModeReplayBridge by itself: state updates gate recording, and a 402 reply ends it. The helpers
 * advance the Robolectric main looper and read events back out of the kept chunks.
 */
package com.cyrolin.metrics.replay

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import com.cyrolin.metrics.Mode
import com.cyrolin.metrics.ModeConfig
import com.cyrolin.metrics.ModeReplay
import com.cyrolin.metrics.ModeReplayBridge
import com.cyrolin.metrics.ModeReplayRule
import com.cyrolin.metrics.modeMask
import com.cyrolin.metrics.modeReplay
import com.cyrolin.metrics.modeUnmask
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

class CheckoutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE) // no action bar title among the texts
        super.onCreate(savedInstanceState)
    }
}

/**
 * A plain View that also acts as a Compose test root, so a hand-built SemanticsOwner can sit
 * inside an ordinary view tree and its text nodes show up in the recorded wireframes.
 */
class ComposeRoot(context: Context, override val semanticsOwner: SemanticsOwner) : View(context), RootForTest

@RunWith(RobolectricTestRunner::class)
class ReplayTest {
    /**
     * The server thread appends and the test thread reads, so the list must tolerate concurrent
     * access.
     */
    private val chunks = CopyOnWriteArrayList<JSONObject>()
    /**
     * Set by the test thread and read by the server thread; it becomes the reply code for "/s"
     * posts.
     */
    @Volatile private var status = 200
    private lateinit var server: HttpServer
    private lateinit var origin: String

    @Before
    fun serve() {
        // Port 0 binds any free port; the origin is built from the real port once the server has
        // started.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val raw = ex.requestBody.readBytes()
            val body = if (ex.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(raw.inputStream()).readBytes() else raw
            val path = ex.requestURI.path
            var code = 200
            if (path == "/s") {
                code = status
                // A chunk answered with any status but 200 is not kept, so the 402 test can see
                // that nothing arrived for its session.
                if (code == 200) chunks += JSONObject(String(body))
            }
            val answer = (if (path.endsWith("/config")) """{"modules":{"recording":true}}""" else "{}").toByteArray()
            ex.sendResponseHeaders(code, answer.size.toLong())
            ex.responseBody.use { it.write(answer) }
        }
        server.start()
        origin = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun close() {
        // Both entry points are shut down and the main looper is drained, so posted stop and flush
        // work runs before the server goes away.
        Mode.shutdown()
        ModeReplayBridge.shutdown()
        shadowOf(Looper.getMainLooper()).idle()
        server.stop(0)
    }

    /**
     * Flattens the events of every kept chunk in arrival order, then keeps those of one type.
     */
    private fun events(type: Int): List<JSONObject> = chunks.flatMap { c ->
        val a = c.getJSONArray("events")
        (0 until a.length()).map { a.getJSONObject(it) }
    }.filter { it.getInt("type") == type }

    private fun wireframes(): List<JSONObject> {
        // Only the latest snapshot counts; with no snapshot yet the result is empty.
        val a = events(Recording.SNAPSHOT).lastOrNull()?.getJSONObject("data")?.getJSONArray("wireframes") ?: return emptyList()
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    /**
     * The type codes of touch interactions, in the order they were recorded.
     */
    private fun touches(): List<Int> = events(Recording.INCREMENTAL).map { it.getJSONObject("data") }
        .filter { it.getInt("source") == Recording.INTERACTION }.map { it.getInt("type") }

    // Runs the main looper on in half seconds (replay ticks every second, flushes every five)
    // while the uploads go on their own threads; gives up after 30 s.
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            if (what()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(100)
        }
        // A last check after the deadline, whose failure message prints every chunk received.
        assertTrue("timed out; chunks: $chunks", what())
    }

    private fun text(parent: LinearLayout, s: String) = TextView(parent.context).also { it.text = s; parent.addView(it) }

    @Test
    fun recordsThroughModeWithMaskingRules() {
        Mode.setup(RuntimeEnvironment.getApplication(), ModeConfig.Builder("k1", origin).build())
        val activity = Robolectric.buildActivity(CheckoutActivity::class.java).setup().get()
        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        text(root, "Jane Doe") // masked by default
        ModeReplay.setRule(text(root, "Order 42"), ModeReplayRule.UNMASK)
        val open = LinearLayout(activity).apply { modeReplay = ModeReplayRule.UNMASK }
        root.addView(open)
        text(open, "Hello") // inherits unmask
        text(open, "Card 4242").tag = "mode-mask"
        val blocked = FrameLayout(activity).apply { tag = "mode-block mode-unmask" }
        blocked.addView(TextView(activity).apply { text = "Secret"; modeReplay = ModeReplayRule.UNMASK })
        root.addView(blocked)
        fun node(id: Int, top: Float, modifier: Modifier, s: String) =
            SemanticsNode(id, Rect(0f, top, 200f, top + 20f), modifier.semantics { set(SemanticsProperties.Text, listOf(AnnotatedString(s))) })
        val compose = SemanticsNode(0, Rect(0f, 300f, 200f, 360f), children = listOf(
            node(1, 300f, Modifier.modeUnmask(), "Compose open"),
            node(2, 320f, Modifier, "Compose hidden"),
            node(3, 340f, Modifier.modeMask(), "Compose masked"),
        ))
        root.addView(ComposeRoot(activity, SemanticsOwner(compose)), LinearLayout.LayoutParams(200, 60))
        activity.setContentView(root)

        // Both conditions are needed: the unmasked "Hello" wireframe and a meta for this screen,
        // which is only sent after layout.
        waitFor { wireframes().any { it.optString("text") == "Hello" } && events(Recording.META).any { it.getJSONObject("data").getString("href") == "app://Checkout" } }
        val meta = events(Recording.META).first().getJSONObject("data") // the screen's first, after layout
        assertEquals("app://Checkout", meta.getString("href"))
        assertTrue(meta.getInt("width") > 0 && meta.getInt("height") > 0)
        val frames = wireframes()
        val texts = frames.filter { it.getString("type") == "text" }
        // Only unmasked texts carry their text, in tree order: the views first, then the Compose
        // node marked unmask.
        assertEquals(listOf("Order 42", "Hello", "Compose open"), texts.filter { it.has("text") }.map { it.getString("text") })
        // Four texts end up masked: one by the default, one by its own mask tag, and two Compose
        // nodes, one unmarked and one marked mask.
        assertEquals(texts.toString(), 4, texts.count { it.optBoolean("masked") }) // Jane Doe, Card 4242, Compose hidden and masked
        // The block tag wins over the unmask tag beside it and over its child's unmask rule,
        // leaving one placeholder and no "Secret".
        assertEquals(1, frames.count { it.getString("type") == "placeholder" && it.getString("label") == "Hidden" })
        assertFalse(chunks.toString().contains("Secret") || chunks.toString().contains("Jane"))
        val chunk = chunks.last()
        assertEquals("k1", chunk.getString("key"))
        assertEquals(Mode.sessionId, chunk.getString("session_id"))

        // down and up within the slop and 500 ms: 7, 9 and a click 2, in dp at the touched view
        val decor = activity.window.decorView
        val t = SystemClock.uptimeMillis()
        // Down and up at the same point 50 ms apart; x stays 30 after the division into dp only
        // when the density is 1.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30f, 40f, 0))
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 30f, 40f, 0))
        // Pushes the touches out without waiting for the five-second flush timer.
        Mode.flush()
        waitFor { touches() == listOf(7, 9, 2) }
        val click = events(Recording.INCREMENTAL).last().getJSONObject("data")
        assertEquals(30, click.getInt("x"))
        // The click points at a view id that was also present in the earlier snapshot.
        assertTrue(frames.any { it.getInt("id") == click.getInt("id") })

        assertTrue(ModeReplay.isActive)
        ModeReplay.stop()
        assertFalse(ModeReplay.isActive)
        ModeReplay.start()
        assertTrue(ModeReplay.isActive)
        // Opting out takes effect asynchronously, hence the waits in both directions.
        Mode.optOut()
        waitFor { !ModeReplay.isActive }
        Mode.optIn()
        waitFor { ModeReplay.isActive }
        Mode.shutdown()
        // Shutdown's stop runs on the main looper, so it is drained before the last check.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ModeReplay.isActive)
    }

    @Test
    fun bridgeRecordsOnItsOwnAndStopsOn402() {
        // No Mode setup here: the bridge records with its own key and endpoint.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = LinearLayout(activity)
        text(root, "Hi").modeReplay = ModeReplayRule.UNMASK
        activity.setContentView(root)
        ModeReplayBridge.start(activity, "k2", "$origin/")
        ModeReplayBridge.configure(mapOf("min_duration_ms" to 0))
        ModeReplayBridge.update("s-1", null, "user-1", granted = true, optedOut = false, screen = "Home")
        waitFor { wireframes().any { it.optString("text") == "Hi" } }
        assertEquals("app://Home", events(Recording.META).first().getJSONObject("data").getString("href"))
        val chunk = chunks.first()
        assertEquals(listOf("k2", "s-1", "user-1"), listOf("key", "session_id", "distinct_id").map { chunk.getString(it) })
        assertTrue(ModeReplayBridge.isActive)

        // not granted: nothing is recorded
        ModeReplayBridge.update("s-1", null, "user-1", granted = false, optedOut = false, screen = "Home")
        // Withdrawing consent ends activity at once, with no looper work needed.
        assertFalse(ModeReplayBridge.isActive)

        // a 402 answer stops the recording for good
        status = 402
        // The new session's chunks are answered with 402 and so never kept.
        ModeReplayBridge.update("s-2", null, "user-1", granted = true, optedOut = false, screen = "Cart")
        waitFor { !ModeReplayBridge.isActive }
        status = 200
        // Six seconds spans more than one flush interval after the status is back to 200; a
        // stopped recording still posts nothing for s-2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(chunks.none { it.getString("session_id") == "s-2" })
    }
}
