package com.cyrolin.metrics

import java.security.SecureRandom
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

private val RANDOM = SecureRandom()

actual fun randomBytes(n: Int): ByteArray = ByteArray(n).also { RANDOM.nextBytes(it) }

actual fun systemTimeMs(): Long = System.currentTimeMillis()

/**
 * Any failure yields null instead of an exception.
 */
actual fun gzip(data: ByteArray): ByteArray? = try {
    // The starting buffer is a quarter of the input plus header room; it grows as needed.
    val out = java.io.ByteArrayOutputStream(data.size / 4 + 64)
    // Closing the gzip stream writes its trailer, so the bytes are read only after use returns.
    java.util.zip.GZIPOutputStream(out).use { it.write(data) }
    out.toByteArray()
} catch (_: Throwable) {
    null
}

actual val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

actual fun platformTransport(): Transport = HttpUrlTransport()

actual fun installUncaughtHandler(client: ModeClient) {
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    val handler = Thread.UncaughtExceptionHandler { t, e ->
        try {
            // Errors while recording are swallowed so the previous handler still runs.
            client.exception(e, false, true, "uncaught")
        } catch (_: Throwable) {
        }
        previous?.uncaughtException(t, e)
    }
    Thread.setDefaultUncaughtExceptionHandler(handler)
    client.onShutdown {
        // Restores only if no later code replaced this handler, so a newer install is not undone.
        if (Thread.getDefaultUncaughtExceptionHandler() === handler) {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}

actual fun installConsoleCapture(client: ModeClient) {
    val origOut = System.out
    val origErr = System.err
    // Tee (still prints to the original streams) + record the complete line.
    val outTee = LineTee(origOut) { client.logs.add("info", it, null, true) }
    val errTee = LineTee(origErr) { client.logs.add("error", it, null, true) }
    // Autoflush pushes each println through to the tee at once.
    System.setOut(java.io.PrintStream(outTee, true))
    System.setErr(java.io.PrintStream(errTee, true))
    client.onShutdown {
        System.setOut(origOut)
        System.setErr(origErr)
    }
}
