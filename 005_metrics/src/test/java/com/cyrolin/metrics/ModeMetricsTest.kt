/*
 * Drives the ModeMetrics desktop singleton against a real HttpServer on a loopback port. user.home
 * is redirected to a temporary folder, so the default PreferencesStorage and the data folder start
 * empty. The server decodes /batch, /i and /v1/logs bodies into received in arrival order, answers
 * /flags with a single flag and answers everything else with {}. Each test sets up, acts, shuts
 * down and often sets up again on the same storage to check what a second run sees. stop() shuts
 * down the singleton, restores user.home and deletes the app's data folders.
 */
package com.cyrolin.metrics

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The desktop entry against a local HTTP server, with its default PreferencesStorage in a temporary home. */
class ModeMetricsTest {
    private val received = CopyOnWriteArrayList<JsonObject>() // batch items and log records, in arrival order
    private lateinit var server: HttpServer
    private val home = Files.createTempDirectory("mode-home").toFile()
    private val userHome = System.getProperty("user.home")
    /**
     * The nanoTime suffix gives each test instance its own app id, so data folders from earlier
     * runs are never picked up.
     */
    private val appId = "com.example.notes.t${System.nanoTime()}"

    @Before
    fun start() {
        // This is set before any setup call, so the folders that derive from user.home land in the
        // temporary home.
        System.setProperty("user.home", home.path)
        // Port 0 lets the system pick a free port; options() reads it back.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { x ->
            val body = x.requestBody.readBytes()
            val path = x.requestURI.path
            // Batch and identify items both go into received, and the gzip header decides how the
            // body is decoded.
            if (path == "/batch" || path == "/i") received += json(body, x.requestHeaders.getFirst("Content-Encoding") == "gzip")["batch"]!!.jsonArray.map { it.jsonObject }
            // Log bodies are parsed without unpacking, and the records are flattened across
            // resources and scopes.
            if (path == "/v1/logs") received += json(body, false)["resourceLogs"]!!.jsonArray.flatMap { it.jsonObject["scopeLogs"]!!.jsonArray }
                .flatMap { it.jsonObject["logRecords"]!!.jsonArray.map { r -> r.jsonObject } }
            // Only /flags gets a non-empty answer.
            val out = (if (path == "/flags") """{"flags":{"pricing":"test"}}""" else "{}").toByteArray()
            x.sendResponseHeaders(200, out.size.toLong())
            x.responseBody.use { it.write(out) }
        }
        server.start()
    }

    @After
    fun stop() {
        // ModeMetrics is process-wide, and setup returns the running client, so it must be shut
        // down before the next test can build a new one.
        ModeMetrics.shutdown()
        server.stop(0)
        System.setProperty("user.home", userHome)
        home.deleteRecursively()
        // When XDG_DATA_HOME is set, the app folder there is removed as well.
        System.getenv("XDG_DATA_HOME")?.let { File(it, appId).deleteRecursively() }
    }

    private fun options(f: ModeOptions.() -> Unit = {}) = ModeOptions().apply {
        apiHost = "http://127.0.0.1:${server.address.port}"; flushMs = 100; f()
    }

    private fun events(name: String) = received.filter { it.str("event") == name }

    /**
     * Mirrors where the data folder is expected: under an absolute XDG_DATA_HOME, or else under
     * .local/share in the temporary home.
     */
    private fun dataDir() = File(System.getenv("XDG_DATA_HOME")?.takeIf { File(it).isAbsolute } ?: "${home.path}/.local/share", appId)

    @Test
    fun setupWindowsQuitAndNextRun() {
        val c = ModeMetrics.setup(appId, "desk-key", options { flags = true })!!
        // A second setup while a client is running returns that same client and ignores the new
        // arguments.
        assertSame(c, ModeMetrics.setup(appId, "other", ModeOptions()))
        ModeMetrics.capture("note_saved", mapOf("length" to 3))
        until { ModeMetrics.getAllFlags().isNotEmpty() }
        assertEquals("test", ModeMetrics.getFeatureFlag("pricing"))
        lateinit var frame: JFrame
        SwingUtilities.invokeAndWait {
            frame = JFrame("Notes").apply { name = "notes"; setSize(200, 100) }
            ModeMetrics.trackWindow(frame)
            frame.isVisible = true
        }
        until { events("\$window_opened").isNotEmpty() }
        SwingUtilities.invokeAndWait { frame.dispose() }
        until { events("\$window_closed").isNotEmpty() }
        ModeMetrics.quit()
        assertEquals(1, events("\$app_quit").size) // sent before quit() returns
        // A first launch is reported as not coming from the background.
        assertEquals("false", events("\$app_opened").single().path("properties", "from_background"))
        assertEquals(listOf("notes", "Notes"), events("\$window_opened").single().obj("properties")!!.let { listOf(it.str("window_id"), it.str("title")) })
        assertEquals("3", events("note_saved").single().path("properties", "length"))
        assertEquals("test", events("\$feature_flag_called").single().path("properties", "value"))
        ModeMetrics.shutdown()
        assertNull(ModeMetrics.client)
        // The persisted state file is still on disk after shutdown.
        assertTrue(File(dataDir(), "mode_s").isFile)

        // The next run in the same storage folder is no install.
        ModeMetrics.setup(appId, "desk-key", options())!!
        // flushBlocking delivers the second run's launch events before the counts are checked: a
        // second $app_opened, but no second $app_installed.
        ModeMetrics.flushBlocking()
        assertEquals(2, events("\$app_opened").size)
        assertEquals(1, events("\$app_installed").size)
    }

    @Test
    fun offlineRunIsDeliveredByTheNextOne() {
        // Binding port 0 and closing the socket yields a port with no listener, so every send in
        // this run fails.
        val dead = ServerSocket(0).use { it.localPort }
        ModeMetrics.setup(appId, "desk-key", options { apiHost = "http://127.0.0.1:$dead"; backoffMs = 1 })!!
        ModeMetrics.capture("offline_note")
        // An uncaught exception is recorded and written to disk at once.
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        // The queue file is named after the api key, and it must already hold the exception before
        // shutdown.
        assertTrue(File(dataDir(), "mode_q_desk-key").readText().contains("boom"))
        ModeMetrics.shutdown()
        assertTrue(received.isEmpty())

        // With console on, standard output is captured as log records, so the println below
        // arrives as a log body.
        ModeMetrics.setup(appId, "desk-key", options { console = true })!!
        println("hello from the console")
        ModeMetrics.flushBlocking()
        until { received.any { it.path("body", "stringValue") == "hello from the console" } }
        // The first four items are the offline run's events in capture order, delivered from disk
        // by this run.
        assertEquals(listOf("\$app_installed", "\$app_opened", "offline_note", "\$exception"),
            received.take(4).map { it.str("event") })
        assertEquals(listOf("boom", "false", "true", "uncaught"),
            events("\$exception").single().obj("properties")!!.let { p -> listOf("message", "handled", "fatal", "mechanism").map { p.str(it) } })
        assertEquals(2, events("\$app_opened").size)
    }

    @Test
    fun pendingConsentDoesNotReinstall() {
        val storage = MemoryStorage()
        ModeMetrics.setup(appId, "k", options { this.storage = storage })!!
        ModeMetrics.shutdown()
        // The same MemoryStorage carries the first run's state. Granting the pending consent later
        // yields a second $app_opened but still only one $app_installed.
        ModeMetrics.setup(appId, "k", options { this.storage = storage; consent = ConsentMode.PENDING })!!
        ModeMetrics.setConsent(Grant.GRANTED)
        ModeMetrics.flushBlocking()
        assertEquals(2, events("\$app_opened").size)
        assertEquals(1, events("\$app_installed").size)
    }
}
