package com.cyrolin.metrics.surveys

/** Per-user survey history (seen / last / completion counts). */
class SurveyMemory(
    val seen: MutableMap<String, Long> = HashMap(),
    var last: Long = 0,
    val times: MutableMap<String, Long> = HashMap(),
) {
    /** Recorded completion count; a seen timestamp alone counts as one. */
    fun count(id: String): Long =
        SurveyLogic.positiveInteger(times[id])
            ?: if (SurveyLogic.positiveInteger(seen[id]) != null) 1 else 0
}
