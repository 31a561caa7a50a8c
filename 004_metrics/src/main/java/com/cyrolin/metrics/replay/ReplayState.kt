/*
 * The session, identity and gating state a replay source reports: Recorder records only for a
 * granted, opted-in, sampled session with an id and a valid distinct id.
 */
package com.cyrolin.metrics.replay

/** One read of the live analytics state, as [ReplaySource.state] gives it. */
data class ReplayState(
    val sessionId: String?,
    val sessionStartMs: Long?,
    val distinctId: String,
    val granted: Boolean,
    val optedOut: Boolean,
    val sampled: Boolean,
    val screen: String?,
)
