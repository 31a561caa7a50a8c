/*
 * Starting values for identity, session, flags, opt-out and previous version and build. Every
 * field is optional through JvmOverloads defaults.
 */
package com.cyrolin.metrics

class ModeBootstrap @JvmOverloads constructor(
    val distinctId: String? = null,
    val isIdentified: Boolean = false,
    val sessionId: String? = null,
    val flags: Map<String, Any?> = emptyMap(),
    val optedOut: Boolean? = null,
    val previousVersion: String? = null,
    val previousBuild: String? = null
)
