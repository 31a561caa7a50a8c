/*
 * Loads an optional referrer reader by class name and runs it with a five-second fallback. read()
 * wraps the caller's callback in an atomic once-guard. The reader's callback, the main-thread
 * timeout and the failure path all share that guard, so whichever fires first delivers and the
 * rest do nothing.
 */
package com.cyrolin.metrics

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Optional install-referrer integration. The reader is resolved reflectively
 * from [READER], so an app without the optional library simply gets no
 * referrer data instead of a crash.
 */
internal object InstallReferrer {
    private const val READER = "com.cyrolin.metrics.installreferrer.PlayInstallReferrer"

    /** The Play reader, or null if the optional library isn't on the classpath. */
    fun reader(): InstallReferrerReader? =
        runCatching {
            // A missing class, no no-argument constructor or a wrong type all yield null.
            Class.forName(READER).getDeclaredConstructor().newInstance() as InstallReferrerReader
        }.getOrNull()

    /**
     * Reads the referrer and calls [done] exactly once. If the reader throws,
     * or doesn't answer within 5 seconds, [done] gets empty props and a null referrer.
     */
    fun read(
        context: Context,
        reader: InstallReferrerReader,
        done: (props: Map<String, Any?>, referrer: String?) -> Unit,
    ) {
        val once = AtomicBoolean(false)
        val finish = { props: Map<String, Any?>, referrer: String? ->
            if (once.compareAndSet(false, true)) done(props, referrer)
        }
        // The timeout is posted before the reader starts, so a reader that never answers still
        // finishes; it is never cancelled and does nothing once a result has arrived.
        Handler(Looper.getMainLooper()).postDelayed({ finish(emptyMap(), null) }, 5_000)
        // Only exceptions thrown synchronously by read() reach this failure path.
        runCatching { reader.read(context, finish) }
            .onFailure { finish(emptyMap(), null) }
    }
}
