package com.cyrolin.metrics

// Fields taken from a Google Play purchase.
// <subscription> is decided by the caller.
class PlayPurchase(
    val orderId: String?,
    val token: String,
    val products: List<String>,
    val quantity: Int,
    val purchaseTime: Long,
    val subscription: Boolean,
)
