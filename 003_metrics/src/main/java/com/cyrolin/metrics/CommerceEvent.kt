package com.cyrolin.metrics

/** One commerce event: its name, properties, timestamp and event id. */
class CommerceEvent(val name: String, val properties: Map<String, Any>, val at: Long, val eventId: String)
