/*
 * Exposes a ModeClient to parts through ModePartHost. Most properties read the client's config or
 * the hooks on every access, so they reflect current values. state and flag run synchronously on
 * the client and fall back to defaults on any exception, while capture is queued asynchronously.
 * post serializes the body, may gzip it and sends it through the client's transport. Stored values
 * are namespaced with a "part-" prefix, and notify fans events out to listeners on the main
 * thread.
 */
package com.cyrolin.metrics

import android.app.Activity
import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

/** Adapts a [ModeClient] to the [ModePartHost] interface. */
internal class ClientPartHost(
    private val client: ModeClient,
    override val context: Context,
    private val hooks: () -> AppHooks?,
) : ModePartHost {

    /**
     * Copy-on-write lets notify iterate while listeners are added or removed from other threads;
     * addIfAbsent keeps duplicates out.
     */
    private val listeners = CopyOnWriteArrayList<ModePartListener>()

    override val key: String get() = client.config.key
    override val origin: String get() = client.host
    override val replayOptions: ModeReplayOptions get() = client.config.sessionReplay
    override val surveysEnabled: Boolean get() = client.config.surveys
    override val remoteConfigEnabled: Boolean get() = client.config.remoteConfig
    override val debug: Boolean get() = client.config.debug
    /**
     * hooks is called again on every access; a null result gives null here and false for
     * foreground.
     */
    override val currentActivity: Activity? get() = hooks()?.screens?.currentActivity
    override val foreground: Boolean get() = hooks()?.foreground == true

    /**
     * Any exception from sync yields a fallback state with nulls, empty strings and fixed flags.
     */
    override fun state(): ModePartState =
        try { client.sync { client.partState() } }
        catch (_: Exception) { ModePartState(null, null, "", "", false, true, false, false, null, null) }

    override fun remoteConfig(): Map<String, Any?>? = client.remote
    override fun flag(key: String): Any? = try { client.sync { client.flag(key) } } catch (_: Exception) { null }

    override fun capture(event: String, properties: Map<String, Any?>) {
        // The timestamp is taken before the async hop, so the event records when capture was
        // called, not when the queued work runs.
        val now = client.now()
        val p = Wire.jsonSafe(properties)
        client.async { client.capture(event, p, ModeClient.Options(date = now)) }
    }

    override fun post(path: String, body: Map<String, Any?>, gzip: Boolean, done: (status: Int?, body: ByteArray?) -> Unit) {
        val json = Wire.serialize(body)
        val headers = linkedMapOf("Content-Type" to "application/json")
        var data = json
        // Compresses when asked to or when the JSON is 16,384 bytes or more, so a 20,000-byte body
        // is gzipped even with gzip false. If Wire.gzip returns null, the plain JSON is sent
        // without Content-Encoding.
        if (gzip || json.size >= Wire.COMPRESS_MIN_BYTES) {
            Wire.gzip(json)?.let { data = it; headers["Content-Encoding"] = "gzip" }
        }
        // The response headers are ignored; done receives only the status and the body.
        client.transport.send(ModeRequest("POST", "${client.host}/$path", headers, data)) { status, _, answer ->
            done(status, answer)
        }
    }

    /**
     * The prefix keeps part entries apart from other keys in the same store; writing null deletes
     * the entry.
     */
    override fun read(name: String): String? = client.store.read("part-$name")
    override fun write(name: String, value: String?) {
        if (value == null) client.store.delete("part-$name") else client.store.write("part-$name", value)
    }

    override fun encodeJson(value: Any?): String = Json.write(value)
    override fun decodeJson(text: String): Any? = Json.parse(text)

    override fun addListener(listener: ModePartListener) { listeners.addIfAbsent(listener) }
    override fun removeListener(listener: ModePartListener) { listeners.remove(listener) }

    override fun log(message: String) { client.log { message } }

    /** Delivers [event] to every listener on the main thread, isolating failures. */
    fun notify(event: (ModePartListener) -> Unit) {
        // Skips the main-thread hop when nothing is listening.
        if (listeners.isEmpty()) return
        Mode.onMain {
            for (l in listeners) {
                // A throwing listener is ignored, so the remaining listeners still run.
                try { event(l) } catch (_: Throwable) {}
            }
        }
    }
}
