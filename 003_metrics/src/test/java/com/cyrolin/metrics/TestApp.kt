/*
 * Provides the shared test setup: TestApp stands in for an app that registers a property and calls
 * Mode.setup in onCreate, and Server runs an in-process HTTP server on a loopback port that
 * records each request and answers flags and config. The top-level helpers step Robolectric's main
 * looper and flush until the server shows the expected events. Server.origin is lazy, so the
 * server starts the first time config() is built, and hits is cleared on each onCreate. The
 * activities, the fragment and ComposeScreen supply views with known text, tags and bounds.
 */
@file:Suppress("UNCHECKED_CAST")

package com.cyrolin.metrics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

/** The app under test: like an app, it registers a property and sets Mode up in onCreate. */
class TestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // hits lives on a JVM-wide object, so it is cleared here so that each test sees only its
        // own requests.
        Server.hits.clear()
        // the app's own crash handler, which Mode's handler hands each crash on to
        if (Thread.getDefaultUncaughtExceptionHandler() == null) Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        // Registered before setup; ModeTest expects the value to reach the client that setup
        // creates.
        Mode.register(mapOf("app_flavor" to "test"))
        Mode.setup(this, config().build())
    }

    companion object {
        fun config(key: String = "test-key"): ModeConfig.Builder =
            ModeConfig.builder(key, Server.origin).flushIntervalMs(60_000).backoffMs(1)
    }
}

/** The analytics service: records what arrives and answers remote config and flags. */
object Server {
    class Hit(val path: String, val body: Any?)

    val hits = CopyOnWriteArrayList<Hit>()
    /**
     * off (false) and empty ("") are there so that ModeTest can check both count as disabled;
     * beta-x is the single early-access feature.
     */
    const val FLAGS = """{"flags":{"new-ui":true,"variant":"b","off":false,"empty":""},
        "payloads":{"new-ui":{"color":"red"}},"early_access":[{"flag":"beta-x","name":"Beta X"}]}"""

    /**
     * Port 0 lets the OS pick a free port; the returned origin uses the port actually bound.
     */
    val origin: String by lazy {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A single context on "/" receives every path.
        s.createContext("/") { ex ->
            val path = ex.requestURI.path
            val body = decode(ex.requestBody.readBytes(), ex.requestHeaders.getFirst("Content-Encoding") == "gzip")
            hits.add(Hit(path, body))
            // /flags must match exactly, while any path ending in /config gets the config reply.
            val reply = when {
                path == "/flags" -> FLAGS
                path.endsWith("/config") -> """{"flags":true}"""
                else -> "{}"
            }.toByteArray()
            // The exact length is declared before the body is written.
            ex.sendResponseHeaders(200, reply.size.toLong())
            ex.responseBody.use { it.write(reply) }
        }
        s.start()
        "http://127.0.0.1:${s.address.port}"
    }

    fun decode(bytes: ByteArray, gzip: Boolean): Any? =
        Json.parse(String(if (gzip) GZIPInputStream(bytes.inputStream()).readBytes() else bytes))

    /**
     * Flattens the batch lists of every hit on the path, so each of those bodies must be a map
     * holding a batch list or the cast throws.
     */
    fun records(path: String): List<Map<String, Any?>> =
        hits.filter { it.path == path }.flatMap { (it.body as Map<String, Any?>)["batch"] as List<Map<String, Any?>> }

    fun events(name: String): List<Map<String, Any?>> = records("/batch").filter { it["event"] == name }
}

fun props(e: Map<String, Any?>) = e["properties"] as Map<String, Any?>

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds; fails after 30 s. */
fun await(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        idle()
        // The short sleep gives background threads time to progress between checks.
        Thread.sleep(10)
    }
}

/** Flushes until the server holds an event [name] that passes [where]. */
fun sent(name: String, where: (Map<String, Any?>) -> Boolean = { true }): Map<String, Any?> {
    var found: Map<String, Any?>? = null
    await(name) {
        found = Server.events(name).firstOrNull(where)
        // Flushes only while the event is missing, so each poll pushes out whatever is queued.
        if (found == null) Mode.flush()
        found != null
    }
    return found!!
}

/** Flushes and waits until the client has sent all it may send now. */
fun flushed() {
    // Runs work already posted to the main looper, such as screen calls, before the flush begins.
    idle()
    var done = false
    // await keeps idling the main looper, so the callback still runs if it is posted there.
    Mode.flush { done = true }
    await("flush") { done }
}

/**
 * Only proves an absence after flushed or sent has run.
 */
fun assertNone(name: String) = assertTrue("$name was sent", Server.events(name).isEmpty())

class MainActivity : Activity()

/** An activity with a fragment container, a button, a view that must not be captured and a Compose screen. */
class ShopActivity : FragmentActivity() {
    lateinit var buy: Button
    lateinit var hidden: Button
    lateinit var compose: ComposeScreen

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fixed id lets tests add fragments to this container.
        val root = FrameLayout(this).apply { id = CONTAINER }
        buy = Button(this).apply { text = "Buy now"; setOnClickListener {} }
        // The NO_CAPTURE tag marks this button as the view that must not be captured.
        hidden = Button(this).apply { text = "Card 4242"; tag = Target.NO_CAPTURE; setOnClickListener {} }
        compose = ComposeScreen(this)
        root.addView(buy, FrameLayout.LayoutParams(200, 100))
        // The margins stack the views without overlap: buy spans 0 to 100, hidden 120 to 220 and
        // compose 240 to 440 in y.
        root.addView(hidden, FrameLayout.LayoutParams(200, 100).apply { topMargin = 120 })
        root.addView(compose, FrameLayout.LayoutParams(300, 200).apply { topMargin = 240 })
        setContentView(root)
    }

    companion object { const val CONTAINER = 0x1001 }
}

class DetailFragment : Fragment() {
    /**
     * Requires a container view, so the fragment must be added to one, such as CONTAINER.
     */
    override fun onCreateView(inflater: android.view.LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(container!!.context).apply { text = "detail" }
}

/** Stands for a Compose screen: a clickable "Subscribe" button (merging its text) in its top-left corner. */
class ComposeScreen(context: Context) : View(context), RootForTest {
    override val semanticsOwner: SemanticsOwner
        get() {
            // Bounds are in window coordinates and are recomputed on every read, so they follow
            // the view wherever it is laid out.
            val at = IntArray(2).also { getLocationInWindow(it) }
            val x = at[0].toFloat()
            val y = at[1].toFloat()
            val label = SemanticsNode(3, Rect(x + 10, y + 10, x + 90, y + 40),
                Modifier.semantics { this[SemanticsProperties.Text] = listOf(AnnotatedString("Subscribe")) })
            // The button is 100 by 50 at the view's origin and merges its descendants, so the
            // Subscribe text of its child joins its click action, role and test tag.
            val button = SemanticsNode(2, Rect(x, y, x + 100, y + 50), Modifier.semantics(mergeDescendants = true) {
                this[SemanticsActions.OnClick] = AccessibilityAction<() -> Boolean>(null) { true }
                this[SemanticsProperties.Role] = Role.Button
                this[SemanticsProperties.TestTag] = "subscribe"
            }, listOf(label))
            // The root node covers the whole view and holds the button as its only child.
            return SemanticsOwner(SemanticsNode(1, Rect(x, y, x + width, y + height), Modifier, listOf(button)))
        }
}
