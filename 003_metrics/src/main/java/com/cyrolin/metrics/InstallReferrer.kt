/*
 * Gathers install attribution and hands it to done together with an optional Play Store landing
 * URL. Every result starts from app_id; when capture is off it returns at once. Otherwise a
 * 10-second timer from client.asyncAfter races the referrer service callback, and a locked flag
 * lets only the first finisher call done. A successful read adds the cleaned referrer, click and
 * install-begin timestamps, and the instant flag.
 */
package com.cyrolin.metrics

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

/**
 * Reads the Play Install Referrer (install attribution). Never throws and
 * calls `done` at most once; a timeout, disabled capture or a failing
 * service just returns the bare app_id.
 */
internal object InstallReferrer {

    fun read(
        client: ModeClient,
        app: Context,
        done: (Map<String, Any?>, String?) -> Unit,
    ) {
        val pkg = app.packageName
        val base: MutableMap<String, Any?> = mutableMapOf("app_id" to pkg)

        if (!client.config.captureInstallAttribution) {
            done(base, null)
            return
        }

        // finished is shared by the timer and the service thread, so the check-and-set runs under
        // lock while done itself runs outside it.
        val lock = Any()
        var finished = false
        fun finish(props: Map<String, Any?>, landing: String?) {
            val first = synchronized(lock) { if (finished) false else { finished = true; true } }
            if (first) done(props, landing)
        }

        // The timer is never cancelled; after a result has been delivered, its finish call finds
        // finished set and does nothing.
        client.asyncAfter(10_000L) { finish(base, null) }

        try {
            val rc = InstallReferrerClient.newBuilder(app).build()
            rc.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(code: Int) {
                    // Any response other than OK finishes with only app_id.
                    if (code != InstallReferrerClient.InstallReferrerResponse.OK) {
                        finish(base, null)
                        return
                    }
                    try {
                        val d = rc.getInstallReferrer()
                        val referrer = Clean.text(d.installReferrer.orEmpty())
                        // Copies base so the map used by the timeout and fallback paths keeps only
                        // app_id.
                        val props = base.toMutableMap().apply {
                            this["referrer"] = referrer
                            this["referrer_click_ts"] = d.referrerClickTimestampSeconds
                            this["install_begin_ts"] = d.installBeginTimestampSeconds
                            this["google_play_instant"] = d.googlePlayInstantParam
                        }
                        // An empty referrer gives no landing; otherwise the referrer string is
                        // appended after the id parameter with '&', so its key=value pairs become
                        // extra query parameters.
                        val landing = if (referrer.isEmpty()) null
                        else "https://play.google.com/store/apps/details?id=$pkg&$referrer"
                        finish(props, landing)
                    } catch (_: Throwable) {
                        finish(base, null)
                    } finally {
                        // Runs after finish whether the read succeeded or threw, and runCatching
                        // keeps a failing close from escaping the callback.
                        runCatching { rc.endConnection() }
                    }
                }

                override fun onInstallReferrerServiceDisconnected() {
                    // The finish-timeout covers a service that never responds.
                }
            })
        } catch (_: Throwable) {
            finish(base, null) // a startup error is swallowed, never a crash
        }
    }
}
