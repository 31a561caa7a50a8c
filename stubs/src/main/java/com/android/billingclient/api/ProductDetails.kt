/*
 * Stand-in for Google Play Billing's ProductDetails (com.android.billingclient:billing): a product
 * of the Play catalogue as its JSON arrives from the Play service, with the prices read from it.
 */
package com.android.billingclient.api

import org.json.JSONArray
import org.json.JSONObject

class ProductDetails(val originalJson: String) {
    private val json = JSONObject(originalJson)

    val productId: String get() = json.getString("productId")

    val productType: String get() = json.getString("type")

    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?
        get() = json.optJSONObject("oneTimePurchaseOfferDetails")?.let { OneTimePurchaseOfferDetails(it) }

    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?
        get() = json.optJSONArray("subscriptionOfferDetails")?.let { a ->
            List(a.length()) { SubscriptionOfferDetails(a.getJSONObject(it)) }
        }

    class OneTimePurchaseOfferDetails internal constructor(json: JSONObject) {
        val priceAmountMicros: Long = json.getLong("priceAmountMicros")
        val priceCurrencyCode: String = json.getString("priceCurrencyCode")
    }

    class SubscriptionOfferDetails internal constructor(json: JSONObject) {
        /** Null for a base plan, which has no offer. */
        val offerId: String? = json.optString("offerId").ifEmpty { null }
        val pricingPhases = PricingPhases(json.optJSONArray("pricingPhases") ?: JSONArray())
    }

    class PricingPhases internal constructor(a: JSONArray) {
        val pricingPhaseList: List<PricingPhase> = List(a.length()) { PricingPhase(a.getJSONObject(it)) }
    }

    class PricingPhase internal constructor(json: JSONObject) {
        val priceAmountMicros: Long = json.getLong("priceAmountMicros")
        val priceCurrencyCode: String = json.getString("priceCurrencyCode")
        /** ISO 8601 period, such as P1M. */
        val billingPeriod: String = json.getString("billingPeriod")
    }
}
