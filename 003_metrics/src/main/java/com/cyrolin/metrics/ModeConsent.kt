/*
 * Consent as a closed set: three singleton states plus Signals, which carries named boolean
 * signals. The companion exposes them as static fields and a factory so Java callers can reach
 * them.
 */
package com.cyrolin.metrics

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

sealed class ModeConsent {
    object Granted : ModeConsent()
    object Denied : ModeConsent()
    object Pending : ModeConsent()
    class Signals(val signals: Map<String, Boolean>) : ModeConsent()

    companion object {
        @JvmField
        val GRANTED: ModeConsent = Granted

        @JvmField
        val DENIED: ModeConsent = Denied

        @JvmField
        val PENDING: ModeConsent = Pending

        @JvmStatic
        fun signals(signals: Map<String, Boolean>): ModeConsent = Signals(signals)
    }
}
