/*
 * Stand-in for the Google Play Store's billing service on the device, which the stand-in
 * BillingClient asks. It holds what this user owns (nothing: the user has not paid), the
 * products on sale and the storefront country. Only a test or an example fills it.
 */
package com.android.billingclient.api

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object PlayStore {
    /** The user's purchases by product type (BillingClient.ProductType). */
    @JvmField
    val owned: MutableMap<String, MutableList<Purchase>> = ConcurrentHashMap()

    /** The products on sale. */
    @JvmField
    val catalogue: MutableList<ProductDetails> = CopyOnWriteArrayList()

    /** The storefront country (ISO 3166-1 alpha-2); null while unknown. */
    @JvmStatic
    @Volatile
    var country: String? = null
}
