/*
 * Replay settings; enabled defaults to true, and null mask options leave each choice unset.
 */
package com.cyrolin.metrics

class ModeReplayOptions @JvmOverloads constructor(
    val enabled: Boolean = true,
    val maskAllText: Boolean? = null,
    val maskAllImages: Boolean? = null,
    val maskAllInputs: Boolean? = null
)
