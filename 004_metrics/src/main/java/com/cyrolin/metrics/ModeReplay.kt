/*
 * Provides the public on/off switch and per-view rules for session replay. start, stop and
 * isActive act on the driver from ReplayDriver.forSdk(): they do nothing, or report false, when it
 * returns null. Rules live in a view tag, and the View.modeReplay property reads and writes it
 * under the same key. The Mode extensions simply forward to these calls.
 */
package com.cyrolin.metrics

import android.view.View
import com.cyrolin.metrics.replay.R
import com.cyrolin.metrics.replay.ReplayDriver

/**
 * Entry points for Mode Session Replay on Android.
 */
public object ModeReplay {

    /**
     * Start replay. A no-op when the SDK has no replay driver.
     */
    @JvmStatic
    public fun start() {
        ReplayDriver.forSdk()?.enabled = true
    }

    /** Pause replay; does not tear the driver down. */
    @JvmStatic
    public fun stop() {
        ReplayDriver.forSdk()?.enabled = false
    }

    /** Whether replay is currently recording. */
    @JvmStatic
    public val isActive: Boolean
        get() = ReplayDriver.forSdk()?.active ?: false

    /**
     * Set this view's replay rule, or clear it with null.
     */
    @JvmStatic
    public fun setRule(view: View, rule: ModeReplayRule?) {
        // Storing null here makes the modeReplay getter return null.
        view.setTag(R.id.mode_replay_rule, rule)
    }
}

/**
 * This view's replay rule, stored under the same view tag as [ModeReplay.setRule].
 */
public var View.modeReplay: ModeReplayRule?
    get() = getTag(R.id.mode_replay_rule) as? ModeReplayRule
    set(value) = setTag(R.id.mode_replay_rule, value)

/** Start Mode Session Replay. See [ModeReplay.start]. */
public fun Mode.startSessionReplay(): Unit = ModeReplay.start()

/** Stop Mode Session Replay. See [ModeReplay.stop]. */
public fun Mode.stopSessionReplay(): Unit = ModeReplay.stop()

/** Whether Mode Session Replay is currently recording. */
public fun Mode.isSessionReplayActive(): Boolean = ModeReplay.isActive
