/*
 * Adapts the host object to the replay source interface: key and options are read from the host on
 * each access, state() copies the host snapshot, and post() sends chunks through the host.
 */
package com.cyrolin.metrics.replay

import com.cyrolin.metrics.ModePartHost
import com.cyrolin.metrics.ModeReplayOptions

/**
 * [ReplaySource] over a [ModePartHost].
 */
internal class SdkSource(private val host: ModePartHost) : ReplaySource {

    override val key: String get() = host.key
    override val options: ModeReplayOptions get() = host.replayOptions

    @Volatile var screen: String? = null
        private set

    override fun state(): ReplayState {
        val s = host.state()
        // Side effect: screen stays null until state() first runs.
        screen = s.screen
        return ReplayState(s.sessionId, s.sessionStartMs, s.distinctId,
            s.granted, s.optedOut, s.sampled, s.screen)
    }

    /** The remote-config `modules.recording` value, or null when absent. */
    override fun recordingRemote(): Any? {
        val c = host.remoteConfig() ?: return null
        // Also null when modules is missing or is not a map.
        return (c["modules"] as? Map<*, *>)?.get("recording")
    }

    /** Posts a chunk through [ModePartHost]; [done] receives the response status. */
    override fun post(chunk: Map<String, Any?>, done: (Int) -> Unit) {
        host.post(Recording.PATH, chunk, true) { status, _ -> done(status ?: 0) }
    }
}
