package com.cyrolin.metrics

/** An HTTP request handed to a [ModeTransport]. */
class ModeRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String>,
    val body: ByteArray?,
)
