/*
 * Sends ModeRequests through HttpURLConnection on a two-thread daemon pool and passes the outcome
 * to the handler on that pool thread. Each send sets method, timeouts and User-Agent, then request
 * headers, writes any body, and reads status, lowercased headers (first value only) and at most
 * about 1 MiB of body. Any exception reports status 0, and the handler runs after the connection
 * is closed.
 */
package com.cyrolin.metrics

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.Executors

class HttpTransport(private val userAgent: String) : ModeTransport {
    /**
     * Daemon threads, so pending sends do not keep the process from exiting.
     */
    private val pool = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "mode-metrics-http").apply { isDaemon = true }
    }

    override fun send(request: ModeRequest, handler: ModeResponseHandler) {
        pool.execute {
            var status = 0
            var body: ByteArray? = null
            val headers = HashMap<String, String>()
            var c: HttpURLConnection? = null
            try {
                c = URL(request.url).openConnection() as HttpURLConnection
                c.requestMethod = request.method
                c.connectTimeout = 15_000
                c.readTimeout = 15_000
                c.useCaches = false
                // Redirects are not followed, so a 3xx status and its headers reach the handler as
                // they are.
                c.instanceFollowRedirects = false
                c.setRequestProperty("User-Agent", userAgent)
                // Set after User-Agent, so a request header with that name replaces it.
                for ((k, v) in request.headers) c.setRequestProperty(k, v)
                val b = request.body
                if (b != null) {
                    c.doOutput = true
                    // Fixed-length mode sends Content-Length and streams the body instead of
                    // buffering it in the connection.
                    c.setFixedLengthStreamingMode(b.size)
                    c.outputStream.use { it.write(b) }
                }
                status = c.responseCode
                for ((k, v) in c.headerFields) {
                    if (k != null && !v.isNullOrEmpty()) headers[k.lowercase(Locale.ROOT)] = v[0]
                }
                // Error statuses are read from errorStream, which can be null and then gives a
                // null body.
                val stream = if (status >= 400) c.errorStream else c.inputStream
                body = stream?.use { it.read(1024 * 1024) }
            } catch (_: Exception) {
                // Headers already gathered are still passed with status 0.
                status = 0
            } finally {
                c?.disconnect()
            }
            handler.onResponse(status, headers, body)
        }
    }

    private fun InputStream.read(limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        // The limit is checked before each read, so the result can pass it by up to 8191 bytes: at
        // 1,048,575 bytes one more full read yields 1,056,767; read(buf) here is the stream's own
        // method, not this extension.
        while (out.size() < limit) {
            val n = read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }
}
