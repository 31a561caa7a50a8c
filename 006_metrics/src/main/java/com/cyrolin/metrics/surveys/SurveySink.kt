package com.cyrolin.metrics.surveys

/**
 * The thing a survey run reports its events to.
 */
interface SurveySink {
    /**
     * Record an event with its properties.
     *
     * @param event The event name, one of the `\$survey_*` events.
     * @param properties The properties to attach.
     */
    fun capture(event: String, properties: Map<String, Any?>)
}
