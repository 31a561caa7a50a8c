/*
 * Turns one Play purchase, plus an optional price and storefront, into one or two commerce events,
 * using only string, regex and arithmetic work. The events() method builds a shared property map
 * and copies it into a $purchase event. For a subscription's first charge it also builds a
 * $subscription_started event. The id helpers tie each event to the order id when it is present
 * and to a token hash otherwise. The period parser and the month converter work together to derive
 * a monthly amount from the price's billing period.
 */
package com.cyrolin.metrics

import kotlin.math.max
import kotlin.math.roundToLong

/** Maps a Google Play purchase to commerce events. PURE (no Android).
 *
 *  Ids are deterministic so a replayed purchase yields the same event ids. `events()` is total:
 *  a price-less/odd tier yields events without monetary value and never throws. */
object Commerce {

    /** Months one period is worth. */
    fun months(unit: String, value: Int): Double {
        // A zero or negative count is treated as 1, so the result is never zero and the later
        // division in events() cannot divide by zero. For example, months("week", 2) gives 14 /
        // 30.436875, about 0.46.
        val v = max(1, value)
        return when (unit) {
            "day" -> v / 30.436875
            "week" -> v * 7 / 30.436875
            "year" -> v * 12.0
            else -> v.toDouble()                          // 'month' and anything unknown
        }
    }

    /** ISO-8601 subscription period → (unit, value), or null if not a day/week/month/year period. */
    fun period(iso: String?): Pair<String, Int>? {
        // The input is trimmed and upper-cased before matching, so " p1m " matches as "P1M". A
        // null input returns null immediately, and so do compound forms such as "P1Y2M".
        val m = Regex("^P(\\d+)([DWMY])\$").matchEntire(iso?.trim()?.uppercase() ?: return null) ?: return null
        // A digit run too long for an Int yields null instead of throwing. "P0D" still parses with
        // a count of 0.
        val n = m.groupValues[1].toIntOrNull() ?: return null
        // The regex admits only D, W, M or Y, so the else branch only ever receives "M".
        val unit = when (m.groupValues[2]) { "D" -> "day"; "W" -> "week"; "Y" -> "year"; else -> "month" }
        return unit to n
    }

    /** First 32 hex chars of the token's SHA-256. */
    fun tokenHash(token: String): String = Wire.sha256Hex(token).substring(0, 32)

    /** Unique id of THIS charge: the Play order id, or a token hash. */
    fun transactionId(p: PlayPurchase): String = p.orderId?.trim()?.takeIf { it.isNotBlank() } ?: tokenHash(p.token)

    /** Stable id of the subscription across renewals: the base Play order id, or token hashed. */
    fun originalOrder(p: PlayPurchase): String {
        val o = p.orderId?.trim()
        // The part before the first ".." is kept, so a renewal id "ABC..2" and its first charge
        // "ABC" map to the same "ABC".
        return if (!o.isNullOrEmpty()) o.substringBefore("..") else tokenHash(p.token)
    }

    /** Dedupe key: order id, else token hash. */
    fun dedupeKey(p: PlayPurchase): String {
        val o = p.orderId?.trim()
        // The source prefix and the kind of id keep order-based keys and token-based keys from
        // ever colliding.
        return if (!o.isNullOrEmpty()) "google_play:order:$o" else "google_play:token:${tokenHash(p.token)}"
    }

    /** Round to 2 decimals. */
    private fun Double.round2(): Double = (this * 100).roundToLong() / 100.0

    /** Build the event(s) for one purchase: `$purchase`, plus `$subscription_started` for a
     *  non-renewal subscription (timestamped at purchaseTime). */
    fun events(p: PlayPurchase, price: PlayPrice?, storefront: String?): List<CommerceEvent> {
        // A purchase with no products gets an empty product id instead of failing.
        val plan = p.products.firstOrNull() ?: ""
        val qty = max(1, p.quantity)
        // A renewal's orderId carries a ".." renewal separator ("order..N"); a first charge's is
        // a plain orderId. No orderId → treated as a first charge.
        val isRenewal = p.subscription && (p.orderId ?: "").contains("..")

        // This map holds only the properties the two events share. Each event copies it, so keys
        // added for one event never appear in the other.
        val base = linkedMapOf<String, Any>(
            "source" to "google_play",
            "transaction_id" to transactionId(p),
            "original_transaction_id" to originalOrder(p),
            "product_id" to plan,
            "quantity" to qty,
            "product_type" to if (p.subscription) "subscription" else "one_time",
            "server_confirmed" to false,
        )
        // Empty currency or storefront strings are left out rather than sent as blank values.
        price?.currency?.takeIf { it.isNotEmpty() }?.let { base["currency"] = it }
        storefront?.takeIf { it.isNotEmpty() }?.let { base["storefront"] = it }
        if (p.subscription) {
            base["subscription_id"] = tokenHash(p.token)
            base["plan"] = plan
        }

        val amount = price?.amount                         // per-unit price; null → omit monetary value
        val out = mutableListOf<CommerceEvent>()
        // The total is the per-unit price times the quantity, rounded to 2 decimals. For example,
        // 4.99 × 3 gives 14.97.
        out.add(event("\$purchase", LinkedHashMap<String, Any>(base).apply {
            if (amount != null) put("value", (amount * qty).round2())
            put("dedupe_key", dedupeKey(p))
            put("is_renewal", isRenewal)
            put("items", listOf(buildMap<String, Any> { put("product_id", plan); put("quantity", qty); if (amount != null) put("price", amount) }))
        }, p.purchaseTime))

        // Renewals get no start event, so each subscription is started only once.
        if (p.subscription && !isRenewal) {
            out.add(event("\$subscription_started", LinkedHashMap<String, Any>(base).apply {
                // This key uses the base order, so a repeat of the same first charge maps to the
                // same key.
                put("dedupe_key", "google_play:subscription:" + originalOrder(p))
                // Here the value is the per-unit price and is not multiplied by the quantity.
                if (amount != null) put("value", amount)
                period(price?.period)?.let { (unit, value) ->
                    if (amount != null) {
                        // The monthly amount is the price spread over the period's months. For
                        // example, 9.99 for "P1Y" gives 9.99 / 12 = 0.8325, which rounds to 0.83.
                        // The monthly amount and the period are added only when both the price
                        // amount and the period are known.
                        put("mrr", (amount / months(unit, value)).round2())
                        put("period", "$value $unit")
                    }
                }
            }, p.purchaseTime))
        }
        return out
    }

    /**
     * The key fed to the id combines the event name with the dedupe key. Both events of one
     * purchase share a timestamp, but their keys still differ.
     */
    private fun event(name: String, props: Map<String, Any>, at: Long): CommerceEvent =
        CommerceEvent(name, props, at, Wire.keyedUUIDv7(at, name + "\n" + (props["dedupe_key"] as? String ?: "")))
}
