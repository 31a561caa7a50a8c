package com.cyrolin.metrics

/** Transport reply as (status, waitMs). */
class Reply(val status: Int, val waitMs: Long)
