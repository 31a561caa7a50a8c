/*
 * The Play Install Referrer reader that InstallReferrer loads by name. It connects to the Play
 * Store's referrer service, reads the referrer with its click and install-begin timestamps, ends
 * the connection and hands the props and the raw referrer to done. A connection that fails or
 * holds no referrer hands empty props and no referrer, so the install is reported without them.
 */
package com.cyrolin.metrics.installreferrer

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.cyrolin.metrics.InstallReferrerReader
import com.cyrolin.metrics.installReferrerProps

/**
 * Reads the install referrer through `com.android.installreferrer:installreferrer`, which the app
 * adds when it wants install attribution.
 */
class PlayInstallReferrer : InstallReferrerReader {
    override fun read(context: Context, done: (props: Map<String, Any?>, referrer: String?) -> Unit) {
        val rc = InstallReferrerClient.newBuilder(context).build()
        rc.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                // Any response other than OK, or a read that throws, gives no details.
                val d: ReferrerDetails? = if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK)
                    runCatching { rc.getInstallReferrer() }.getOrNull() else null
                runCatching { rc.endConnection() }
                val raw = d?.installReferrer
                if (d == null || raw == null) done(emptyMap(), null)
                else done(installReferrerProps(raw, d.referrerClickTimestampSeconds, d.installBeginTimestampSeconds), raw)
            }

            // A service lost after the answer needs nothing; one that never answers is covered by
            // InstallReferrer's timeout.
            override fun onInstallReferrerServiceDisconnected() {}
        })
    }
}
