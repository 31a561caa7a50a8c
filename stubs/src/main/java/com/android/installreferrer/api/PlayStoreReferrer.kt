/*
 * Stand-in for the Google Play Store's install-referrer service on the device, which the
 * stand-in InstallReferrerClient asks. It holds the referrer the store recorded for this app's
 * install, which a test or an example sets; null means the store holds none.
 */
package com.android.installreferrer.api

object PlayStoreReferrer {
    @JvmStatic
    @Volatile
    var details: ReferrerDetails? = null
}
