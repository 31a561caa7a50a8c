/*
 * What Recorder needs from whoever feeds it: the replay key and options, the live state, the
 * remote recording settings and a way to post a chunk. SdkSource serves it from the Mode SDK and
 * BridgeSource from an app that drives replay itself.
 */
package com.cyrolin.metrics.replay

import com.cyrolin.metrics.ModeReplayOptions

/** Feeds a [Recorder] and carries its chunks away. */
interface ReplaySource {
    val key: String
    val options: ModeReplayOptions

    /** The current state, or null while there is none. */
    fun state(): ReplayState?

    /** The remote recording settings as handed in, read by [RecordingSettings.from]. */
    fun recordingRemote(): Any?

    /** Posts one chunk to the replay endpoint; [done] receives the HTTP status, or 0 on failure. */
    fun post(chunk: Map<String, Any?>, done: (Int) -> Unit)
}
