/*
 * Callback through which a transport delivers one request's status, headers and body.
 */
package com.cyrolin.metrics

/** Receives the outcome of one request sent through a [ModeTransport]. */
fun interface ModeResponseHandler {
    fun onResponse(status: Int, headers: Map<String, String>, body: ByteArray?)
}
