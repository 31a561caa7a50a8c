/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing), whose
 * service lives in the Play Store app and can't be had here. The client it builds talks to
 * PlayStore, the stand-in for that service on the device: a connection opens on the main thread,
 * queries answer from what PlayStore holds (nothing, unless a test puts a purchase there), and
 * every answer arrives on the main thread as it does from the real service.
 */
package com.android.billingclient.api

import android.content.Context
import android.os.Handler
import android.os.Looper

abstract class BillingClient {

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val ERROR = 6
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    abstract val isReady: Boolean

    abstract fun startConnection(listener: BillingClientStateListener)

    abstract fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener)

    abstract fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener)

    abstract fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener)

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        private var pending: PendingPurchasesParams? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun enablePendingPurchases(params: PendingPurchasesParams) = apply { pending = params }

        fun build(): BillingClient {
            val l = requireNotNull(listener) { "Please provide a valid listener for purchases updates." }
            requireNotNull(pending) { "Pending purchases for one-time products must be supported." }
            return StoreClient(context.applicationContext ?: context, l)
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}

/** The client PlayStore serves. */
private class StoreClient(val context: Context, val listener: PurchasesUpdatedListener) : BillingClient() {
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    override var isReady = false
        private set

    override fun startConnection(listener: BillingClientStateListener) {
        main.post {
            isReady = true
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    override fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener) {
        answer {
            val country = PlayStore.country
            if (country == null) listener.onBillingConfigResponse(BillingResult(BillingResponseCode.ERROR), null)
            else listener.onBillingConfigResponse(BillingResult(BillingResponseCode.OK), BillingConfig(country))
        } ?: listener.onBillingConfigResponse(disconnected(), null)
    }

    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        answer {
            val owned = PlayStore.owned[params.productType].orEmpty().toList()
            listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), owned)
        } ?: listener.onQueryPurchasesResponse(disconnected(), emptyList())
    }

    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        answer {
            val found = PlayStore.catalogue.filter { d ->
                params.productList.any { it.productId == d.productId && it.productType == d.productType }
            }
            listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), found)
        } ?: listener.onProductDetailsResponse(disconnected(), emptyList())
    }

    /** Posts the answer to the main thread when connected; null when not. */
    private fun answer(work: () -> Unit): Unit? = if (isReady) { main.post(work); Unit } else null

    private fun disconnected() = BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)
}
