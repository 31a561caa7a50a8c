/*
 * Reads the remote recording settings: the remote config's `modules.recording`, or what
 * ModeReplayBridge.configure handed in. true or a map turns recording on, anything else (null,
 * false) leaves it off. A map may carry `sample_rate` (0 to 1, by session id) and
 * `min_duration_ms` (sessions shorter than this are not sent). Each masking choice comes from
 * ModeReplayOptions when it is set there, and masks when it is not.
 */
package com.cyrolin.metrics.replay

import com.cyrolin.metrics.ModeReplayOptions

/** What to record of a session, or, as null from [from], that recording is off. */
class RecordingSettings(
    val sampleRate: Double?,
    val minDurationMs: Long,
    val masking: ReplayMasking,
) {
    /** Whether this session is in the sample; one session id always gives the same answer. */
    fun samples(sessionId: String): Boolean {
        val rate = sampleRate ?: return true
        return fraction(sessionId) < rate
    }

    companion object {
        fun from(remote: Any?, options: ModeReplayOptions): RecordingSettings? {
            val m: Map<*, *> = when (remote) {
                true -> emptyMap<String, Any?>()
                is Map<*, *> -> remote
                else -> return null
            }
            return RecordingSettings(
                (m["sample_rate"] as? Number)?.toDouble(),
                (m["min_duration_ms"] as? Number)?.toLong() ?: 0L,
                ReplayMasking(
                    options.maskAllText ?: true,
                    options.maskAllImages ?: true,
                    options.maskAllInputs ?: true,
                ),
            )
        }

        // 32-bit FNV-1a of the id over 2^32, so it lies in [0, 1).
        private fun fraction(s: String): Double {
            var h = 0x811C9DC5L.toInt()
            for (ch in s) {
                h = h xor ch.code
                h *= 16777619
            }
            return (h.toLong() and 0xFFFFFFFFL) / 4294967296.0
        }
    }
}
