@file:JvmName("TransportKt")

package com.cyrolin.metrics

/** Retry-After in milliseconds when given as whole seconds, otherwise 0. */
fun retryAfterMs(r: HttpResponse): Long {
    val v = r.header("retry-after").orEmpty().trim()
    // At most nine digits keeps seconds times 1000 within a Long; date forms yield 0.
    return if (v.matches(Regex("^\\d{1,9}$"))) v.toLong() * 1000 else 0L
}
