/*
 * Stand-in for Play Install Referrer's InstallReferrerStateListener and ReferrerDetails
 * (com.android.installreferrer:installreferrer). ReferrerDetails reads the Bundle the referrer
 * service hands over.
 */
package com.android.installreferrer.api

import android.os.Bundle

interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(responseCode: Int)
    fun onInstallReferrerServiceDisconnected()
}

/**
 * Unlike the library's ReferrerDetails, this stub has no server-side click and install-begin
 * timestamps and no install version.
 */
class ReferrerDetails(private val bundle: Bundle) {
    val installReferrer: String? get() = bundle.getString(KEY_INSTALL_REFERRER)
    val referrerClickTimestampSeconds: Long get() = bundle.getLong(KEY_REFERRER_CLICK_TIMESTAMP)
    val installBeginTimestampSeconds: Long get() = bundle.getLong(KEY_INSTALL_BEGIN_TIMESTAMP)
    val googlePlayInstantParam: Boolean get() = bundle.getBoolean(KEY_GOOGLE_PLAY_INSTANT)

    companion object {
        const val KEY_INSTALL_REFERRER = "install_referrer"
        const val KEY_REFERRER_CLICK_TIMESTAMP = "referrer_click_timestamp_seconds"
        const val KEY_INSTALL_BEGIN_TIMESTAMP = "install_begin_timestamp_seconds"
        const val KEY_GOOGLE_PLAY_INSTANT = "google_play_instant"
    }
}
