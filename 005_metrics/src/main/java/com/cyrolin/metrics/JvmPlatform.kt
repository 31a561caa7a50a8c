/*
 * JVM helpers for the client: secure random bytes, wall-clock time, gzip that returns null on
 * failure, the IO dispatcher and the default HTTP transport. Two installers replace global JVM
 * state, the default uncaught handler and System.out/err, and register client shutdown hooks that
 * restore what was there before.
 */
package com.cyrolin.metrics

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.security.SecureRandom
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

// Small JVM-shared platform helpers.

private val RANDOM = SecureRandom()

internal fun randomBytes(n: Int): ByteArray = ByteArray(n).also { RANDOM.nextBytes(it) }

internal fun systemTimeMs(): Long = System.currentTimeMillis()

internal fun gzip(data: ByteArray): ByteArray? = runCatching {
    // Starting size is a guess: 1000 input bytes give 314, and the buffer grows as needed.
    val out = ByteArrayOutputStream(data.size / 4 + 64)
    // use closes the gzip stream, which writes the trailer before toByteArray reads the bytes.
    GZIPOutputStream(out).use { it.write(data) }
    out.toByteArray()
}.getOrNull()

internal val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

internal fun platformTransport(): Transport = HttpUrlTransport()

internal fun installUncaughtHandler(client: ModeClient) {
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    // Kept so shutdown can check that the installed handler is still ours.
    val handler = Thread.UncaughtExceptionHandler { t, e ->
        runCatching { client.exception(e, false, true, "uncaught") }
        // Runs after recording, and runCatching keeps a recording failure from skipping the
        // earlier handler.
        previous?.uncaughtException(t, e)
    }
    Thread.setDefaultUncaughtExceptionHandler(handler)
    // Restore on shutdown only if still ours — never clobber a handler that
    // was installed after us.
    client.onShutdown {
        if (Thread.getDefaultUncaughtExceptionHandler() === handler) {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}

internal fun installConsoleCapture(client: ModeClient) {
    // Captured before replacing so pass-through and restore-on-shutdown target
    // exactly what was active at install time.
    val out = System.out
    val err = System.err
    // Output still reaches the original stream through LineTee, which also hands text to
    // client.logs at info level. Autoflush is on. Unlike the exception handler, both streams are
    // restored on shutdown even if replaced later.
    System.setOut(PrintStream(LineTee(out) { client.logs.add("info", it, null, true) }, true))
    System.setErr(PrintStream(LineTee(err) { client.logs.add("error", it, null, true) }, true))
    client.onShutdown {
        System.setOut(out)
        System.setErr(err)
    }
}
