package com.cyrolin.metrics

/** A tiny HTTP request the SDK sends through a [Transport]. */
public class HttpRequest(
    public val method: String,
    public val url: String,
    public val headers: Map<String, String>,
    public val body: ByteArray?,
)
