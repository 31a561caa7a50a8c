/*
 * Holds a decimal price amount, its currency code and an optional billing period.
 */
package com.cyrolin.metrics

class PlayPrice(
    val amount: Double?,
    val currency: String?,
    val period: String?,
)
