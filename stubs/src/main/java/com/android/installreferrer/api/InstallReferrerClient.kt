/*
 * Stand-in for Play Install Referrer's InstallReferrerClient (com.android.installreferrer:
 * installreferrer), whose service lives in the Play Store app and can't be had here. Its client
 * connects to PlayStoreReferrer, the stand-in for that service on the device: the connection
 * answers OK when the device holds a referrer for the app and SERVICE_UNAVAILABLE when it holds
 * none; answers arrive on the main thread.
 */
package com.android.installreferrer.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.RemoteException

abstract class InstallReferrerClient {

    object InstallReferrerResponse {
        const val OK = 0
        const val SERVICE_UNAVAILABLE = 1
    }

    abstract fun startConnection(listener: InstallReferrerStateListener)

    @Throws(RemoteException::class)
    abstract fun getInstallReferrer(): ReferrerDetails

    abstract fun endConnection()

    class Builder internal constructor(private val context: Context) {
        fun build(): InstallReferrerClient = DeviceClient()
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}

/** The client PlayStoreReferrer serves. */
private class DeviceClient : InstallReferrerClient() {
    @Volatile
    private var isReady = false

    override fun startConnection(listener: InstallReferrerStateListener) {
        Handler(Looper.getMainLooper()).post {
            val held = PlayStoreReferrer.details != null
            isReady = held
            listener.onInstallReferrerSetupFinished(
                if (held) InstallReferrerResponse.OK else InstallReferrerResponse.SERVICE_UNAVAILABLE,
            )
        }
    }

    override fun getInstallReferrer(): ReferrerDetails {
        check(isReady) { "Service not connected. Please start a connection before using the service." }
        return PlayStoreReferrer.details ?: throw RemoteException("The referrer is gone")
    }

    override fun endConnection() {
        isReady = false
    }
}
