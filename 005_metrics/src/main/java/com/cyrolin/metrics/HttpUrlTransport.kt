/*
 * Sends one HttpRequest over HttpURLConnection on the IO dispatcher and turns the reply into an
 * HttpResponse. The connection is disconnected on success and on failure alike.
 */
package com.cyrolin.metrics

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Default [Transport] over [HttpURLConnection]. The blocking call runs on `Dispatchers.IO`.
 */
public class HttpUrlTransport(
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 15_000,
) : Transport {
    override suspend fun send(request: HttpRequest): HttpResponse = withContext(Dispatchers.IO) {
        val conn = URL(request.url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = request.method
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            conn.useCaches = false
            // Redirects are not followed, so a 3xx comes back as its own status with its headers.
            conn.instanceFollowRedirects = false
            for ((k, v) in request.headers) conn.setRequestProperty(k, v)
            request.body?.let {
                conn.doOutput = true
                // Fixed-length streaming sends the body size as the length instead of buffering
                // the whole body in the connection.
                conn.setFixedLengthStreamingMode(it.size)
                conn.outputStream.use { os -> os.write(it) }
            }
            val status = conn.responseCode
            // Statuses of 400 and up are read from the error stream; if that stream is null, the
            // body is null.
            val text = (if (status >= 400) conn.errorStream else conn.inputStream)
                ?.use { it.readBytes().decodeToString() }
            val headers = LinkedHashMap<String, String>()
            for ((k, v) in conn.headerFields) {
                // The status line sits under a null key and is skipped. Repeated headers are
                // joined with commas, so two Set-Cookie values become one entry.
                if (k != null && v != null) headers[k] = v.joinToString(",")
            }
            HttpResponse(status, headers, text)
        } finally {
            conn.disconnect()
        }
    }
}
