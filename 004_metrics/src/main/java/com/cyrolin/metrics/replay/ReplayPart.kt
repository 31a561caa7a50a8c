/*
 * Plugs session replay into the Mode SDK: Parts.load() creates it by name and Mode starts it with
 * its host. It runs the SDK's ReplayDriver (the one ReplayDriver.forSdk(), and so ModeReplay, act
 * on) over an SdkSource, whose screen the driver follows, moves it to each resumed activity and
 * stops it with the part.
 */
package com.cyrolin.metrics.replay

import android.app.Activity
import com.cyrolin.metrics.ModePart
import com.cyrolin.metrics.ModePartHost
import com.cyrolin.metrics.ModePartListener

/** The session replay part of the Mode SDK. */
class ReplayPart : ModePart, ModePartListener {
    private var host: ModePartHost? = null
    private var driver: ReplayDriver? = null

    override fun start(host: ModePartHost) {
        val source = SdkSource(host)
        val d = ReplayDriver(host.context, source) { source.screen }
        this.host = host
        driver = d
        ReplayDriver.sdk = d
        host.addListener(this)
        d.start(host.currentActivity)
    }

    override fun onActivityResumed(activity: Activity) {
        driver?.start(activity)
    }

    override fun flush(done: () -> Unit) {
        val d = driver
        if (d == null) done() else d.flush(done)
    }

    override fun stop() {
        host?.removeListener(this)
        driver?.stop()
        if (ReplayDriver.sdk === driver) ReplayDriver.sdk = null
        host = null
        driver = null
    }
}
