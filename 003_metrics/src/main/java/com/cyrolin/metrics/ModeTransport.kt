/*
 * Abstraction for sending one request, with the outcome going to the supplied handler.
 */
package com.cyrolin.metrics

/** Sends a request and reports the outcome to the handler. */
interface ModeTransport {
    fun send(request: ModeRequest, handler: ModeResponseHandler)
}
