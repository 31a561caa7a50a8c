/*
 * Read-only snapshot of session, identity, consent, opt-out, sampling, cap, screen and link state,
 * as returned by the host's state().
 */
package com.cyrolin.metrics

class ModePartState(
    val sessionId: String?,
    val sessionStartMs: Long?,
    val distinctId: String,
    val anonymousId: String,
    val granted: Boolean,
    val optedOut: Boolean,
    val sampled: Boolean,
    val overCap: Boolean,
    val screen: String?,
    val link: String?
)
