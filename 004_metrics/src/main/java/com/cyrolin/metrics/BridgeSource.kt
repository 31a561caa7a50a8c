/*
 * Holds the replay key, upload origin and options, plus two volatile slots that other threads
 * write: the latest ReplayState and an opaque remote value. post serializes a chunk to JSON, gzips
 * it, and POSTs it to the origin's /s path. All uploads from every instance go through one shared
 * daemon thread, so they run one at a time in submission order. The callback always receives the
 * HTTP status, or 0 if any step fails.
 */
package com.cyrolin.metrics

import com.cyrolin.metrics.replay.Recording
import com.cyrolin.metrics.replay.ReplayJson
import com.cyrolin.metrics.replay.ReplaySource
import com.cyrolin.metrics.replay.ReplayState
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream

/**
 * ReplaySource used by [ModeReplayBridge]: it carries the replay key and
 * origin, receives identity and the live session through `update`, and
 * uploads recording chunks gzip-compressed over HTTP to `<origin>/s`.
 */
internal class BridgeSource(
    override val key: String,
    private val origin: String,
    override val options: ModeReplayOptions,
) : ReplaySource {

    /**
     * Each set call replaces this whole; it stays null until the first set.
     */
    @Volatile private var state: ReplayState? = null

    /**
     * Opaque metadata source for the recording, set through
     * [ModeReplayBridge.configure]. Null when none was handed in.
     */
    @Volatile var remote: Any? = null

    fun set(s: ReplayState) { state = s }

    override fun state(): ReplayState? = state

    override fun recordingRemote(): Any? = remote

    override fun post(chunk: Map<String, Any?>, done: (Int) -> Unit) {
        pool.execute {
            var status = 0
            var c: HttpURLConnection? = null
            try {
                val body = ReplayJson.write(chunk).toByteArray(Charsets.UTF_8)
                // The buffer starts at a quarter of the JSON size plus 64 bytes and grows if
                // needed. use closes the gzip stream, which writes its trailer before toByteArray
                // copies the bytes.
                val gz = ByteArrayOutputStream(body.size / 4 + 64).also { bos ->
                    GZIPOutputStream(bos).use { it.write(body) }
                }.toByteArray()
                c = URL("$origin/${Recording.PATH}").openConnection() as HttpURLConnection
                c.requestMethod = "POST"
                c.connectTimeout = 15000
                c.readTimeout = 15000
                c.useCaches = false
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.setRequestProperty("Content-Encoding", "gzip")
                // Fixed-length mode sends a Content-Length equal to the compressed size instead of
                // chunking the body.
                c.setFixedLengthStreamingMode(gz.size)
                c.outputStream.use { it.write(gz) }
                status = c.responseCode
            } catch (_: Exception) {
                // A bad URL, a refused connection or a timeout all end here, so done still runs
                // with status 0.
                status = 0
            } finally {
                c?.disconnect()
            }
            // done runs on the upload thread, not the main looper.
            done(status)
        }
    }

    private companion object {
        /**
         * It is a daemon thread, so a pending upload does not keep the process alive.
         */
        val pool: ExecutorService =
            Executors.newSingleThreadExecutor { r -> Thread(r, "mode-replay-http").apply { isDaemon = true } }
    }
}
