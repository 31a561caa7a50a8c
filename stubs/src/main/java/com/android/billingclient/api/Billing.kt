/*
 * Stand-in for the Google Play Billing library's listeners, parameters and results
 * (com.android.billingclient:billing), used with the stand-in BillingClient.
 */
package com.android.billingclient.api

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface BillingConfigResponseListener {
    fun onBillingConfigResponse(result: BillingResult, config: BillingConfig?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(result: BillingResult, details: List<ProductDetails>)
}

/**
 * Has only a response code and a public constructor in this stub, unlike Play Billing, whose
 * BillingResult also carries a debug message and is made through newBuilder.
 */
class BillingResult(val responseCode: Int)

class BillingConfig(val countryCode: String)

class GetBillingConfigParams private constructor() {
    class Builder internal constructor() {
        fun build() = GetBillingConfigParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class PendingPurchasesParams private constructor() {
    class Builder internal constructor() {
        /**
         * Records nothing in this stub, unlike Play Billing, where it turns on pending purchases
         * for one-time products.
         */
        fun enableOneTimeProducts() = this

        fun build() = PendingPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var type: String? = null

        fun setProductType(type: String) = apply { this.type = type }

        fun build() = QueryPurchasesParams(requireNotNull(type) { "Product type must be set" })
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Builder internal constructor() {
        private var list: List<Product> = emptyList()

        fun setProductList(list: List<Product>) = apply { this.list = list.toList() }

        fun build() = QueryProductDetailsParams(list)
    }

    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var id: String? = null
            private var type: String? = null

            fun setProductId(id: String) = apply { this.id = id }

            fun setProductType(type: String) = apply { this.type = type }

            fun build() = Product(requireNotNull(id) { "Product id must be provided." },
                requireNotNull(type) { "Product type must be provided." })
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
