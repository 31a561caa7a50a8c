/*
 * Stand-in for Google Play Billing's Purchase (com.android.billingclient:billing): a purchase as
 * the Play service hands it over, its JSON receipt and signature, with the fields read from it.
 */
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, signature: String) {
    private val json = JSONObject(originalJson)

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    val orderId: String? get() = json.optString("orderId").ifEmpty { null }

    val purchaseToken: String get() = json.optString("token", json.optString("purchaseToken"))

    /** The receipt lists "productIds", or a single "productId" in older receipts. */
    val products: List<String>
        get() {
            val ids = json.optJSONArray("productIds")
                ?: return listOfNotNull(json.optString("productId").ifEmpty { null })
            return List(ids.length()) { ids.getString(it) }
        }

    val quantity: Int get() = json.optInt("quantity", 1)

    val purchaseTime: Long get() = json.optLong("purchaseTime")

    /** The receipt's purchaseState is 0 when bought and 4 while payment is pending. */
    val purchaseState: Int
        get() = when (json.optInt("purchaseState", 1)) {
            4 -> PurchaseState.PENDING
            0 -> PurchaseState.PURCHASED
            else -> PurchaseState.UNSPECIFIED_STATE
        }
}
