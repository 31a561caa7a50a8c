package com.cyrolin.metrics

/** Sends an HTTP request and returns the response. */
interface Transport {
    /**
     * The Retry-After delay is derived from the returned response by retryAfterMs.
     */
    suspend fun send(request: HttpRequest): HttpResponse
}
