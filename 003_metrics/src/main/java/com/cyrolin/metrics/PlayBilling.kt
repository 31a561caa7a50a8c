/*
 * Keeps one BillingClient and a queue of pending work, and routes every billing call through
 * ready. ready runs work at once when the client is connected; otherwise it queues the work behind
 * a single connection attempt. start builds the client and runs a first scan. scan and capture
 * both end in report, which looks up product details so that each purchase goes to the ModeClient
 * with a price and the cached storefront country.
 */
package com.cyrolin.metrics

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

// Google Play Billing purchase capture. Work waits for a connected client and
// reports each purchase once, together with its price and the storefront country.
internal object PlayBilling {

    /**
     * The lock guards billing, connecting and waiting. storefront is volatile instead, because the
     * billing callback writes it and report reads it without the lock.
     */
    private val lock = Any()
    private var billing: BillingClient? = null
    /**
     * While true, later callers only add their work to waiting, so at most one startConnection is
     * in flight.
     */
    private var connecting = false
    private val waiting = ArrayList<(BillingClient) -> Unit>()

    @Volatile private var storefront: String? = null

    fun start(client: ModeClient, app: Context) {
        synchronized(lock) {
            // A second start returns here and exits the whole function, so it neither replaces the
            // client nor scans again.
            if (billing != null) return
            // The update listener discards its arguments, so purchases reach this object only
            // through scan and capture.
            billing = BillingClient.newBuilder(app)
                .setListener { _, _ -> }
                .enablePendingPurchases(
                    PendingPurchasesParams.newBuilder().enableOneTimeProducts().build(),
                )
                .build()
        }
        scan(client)
    }

    private fun ready(work: (BillingClient) -> Unit) {
        val b = synchronized(lock) { billing } ?: return
        // isReady is checked outside the lock, and connected work runs on the calling thread
        // without being queued.
        if (b.isReady) { work(b); return }
        synchronized(lock) {
            waiting.add(work)
            if (connecting) return
            connecting = true
        }
        b.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // The queue is copied and cleared under the lock and then run outside it. Work
                // added after this point waits for the next connection attempt.
                val w = synchronized(lock) {
                    connecting = false
                    ArrayList(waiting).also { waiting.clear() }
                }
                // If setup fails, the drained work is dropped and not retried; only a later call
                // to ready tries to connect again.
                if (result.responseCode != BillingClient.BillingResponseCode.OK) return
                readStorefront(b)
                w.forEach { it(b) }
            }
            // A disconnect only clears the flag. Queued work stays until some later setup
            // finishes.
            override fun onBillingServiceDisconnected() { synchronized(lock) { connecting = false } }
        })
    }

    private fun readStorefront(b: BillingClient) {
        // The country is fetched only until one succeeds. An error, or a throw that is swallowed,
        // leaves it null for the next connection to retry.
        if (storefront != null) return
        try {
            b.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build()) { r, config ->
                if (r.responseCode == BillingClient.BillingResponseCode.OK) storefront = config?.countryCode
            }
        } catch (_: Throwable) {}
    }

    private fun query(b: BillingClient, type: String, done: (List<Purchase>?) -> Unit) {
        b.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build()) { r, list ->
            done(if (r.responseCode == BillingClient.BillingResponseCode.OK) list else null)
        }
    }

    fun scan(client: ModeClient) {
        ready { b ->
            query(b, BillingClient.ProductType.INAPP) { inapp ->
                if (inapp == null) return@query
                // Subscriptions are queried only after the in-app query succeeds. If either query
                // fails, the whole scan is abandoned, so a partial list is never baselined or
                // reported.
                query(b, BillingClient.ProductType.SUBS) { subs ->
                    if (subs == null) return@query
                    val all = inapp.map { play(it, false) } + subs.map { play(it, true) }
                    // Purchased state only.
                    val bought = all.filter { it.second.purchaseState == Purchase.PurchaseState.PURCHASED }.map { it.first }
                    client.async {
                        if (!client.purchasesBaselined()) {
                            // First scan: existing purchases are marked as seen
                            // without being reported; only later ones are reported.
                            client.markPurchasesSeen(bought.map { Commerce.transactionId(it) })
                            return@async
                        }
                        val seen = client.seenPurchases()
                        for (p in bought) if (!seen.contains(Commerce.transactionId(p))) report(client, b, p)
                    }
                }
            }
        }
    }

    // A single delivered purchase. `subscription` is inferred from the raw
    // receipt ("autoRenewing" only exists for subs).
    fun capture(client: ModeClient, purchase: Any) {
        val p = purchase as? Purchase ?: return
        if (p.purchaseState != Purchase.PurchaseState.PURCHASED) return
        val subscription = p.originalJson.contains("\"autoRenewing\"")
        val play = play(p, subscription).first
        ready { b ->
            client.async {
                if (!client.seenPurchases().contains(Commerce.transactionId(play))) report(client, b, play)
            }
        }
    }

    /**
     * Pairs the extracted fields with the source Purchase so that scan can still filter on
     * purchaseState after mapping.
     */
    private fun play(p: Purchase, subscription: Boolean) =
        PlayPurchase(p.orderId, p.purchaseToken, p.products, p.quantity, p.purchaseTime, subscription) to p

    private fun report(client: ModeClient, b: BillingClient, p: PlayPurchase) {
        // Only the first product id is priced. A purchase with an empty product list is never
        // reported.
        val product = p.products.firstOrNull() ?: return
        val type = if (p.subscription) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP
        b.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(listOf(
                QueryProductDetailsParams.Product.newBuilder().setProductId(product).setProductType(type).build(),
            )).build(),
        ) { r, details ->
            if (r.responseCode != BillingClient.BillingResponseCode.OK) return@queryProductDetailsAsync
            // If no details match, price stays null and the purchase is still reported. A non-OK
            // response reports nothing.
            val price = details.firstOrNull { it.productId == product }?.let { price(it) }
            // Read when the callback runs, so this can be null if the billing config has not
            // arrived yet.
            val country = storefront
            client.async { client.reportPurchase(p, price, country) }
        }
    }

    private fun price(d: ProductDetails): PlayPrice? {
        d.oneTimePurchaseOfferDetails?.let {
            // Micros convert to units, for example 4990000 becomes 4.99. One-time products have no
            // billing period.
            return PlayPrice(it.priceAmountMicros / 1_000_000.0, it.priceCurrencyCode, null)
        }
        val offers = d.subscriptionOfferDetails ?: return null
        // Prefers the base plan, which has no offerId, and falls back to the first offer.
        val base = offers.firstOrNull { it.offerId == null } ?: offers.firstOrNull() ?: return null
        // The last phase is the recurring price. For a free trial followed by 9.99 monthly, this
        // gives 9.99 with period P1M.
        val phase = base.pricingPhases.pricingPhaseList.lastOrNull() ?: return null
        return PlayPrice(phase.priceAmountMicros / 1_000_000.0, phase.priceCurrencyCode, phase.billingPeriod)
    }
}
