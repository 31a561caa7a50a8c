package com.cyrolin.metrics

import com.cyrolin.metrics.surveys.SurveyLogic

/**
 * A Mode survey. Capture results back via [ModeSurveys.captureSurveyShown] /
 * [ModeSurveys.captureSurveyResponse] / [ModeSurveys.captureSurveyDismissed].
 *
 * The full backend response is kept on [raw] for anything not special-cased.
 */
class ModeSurvey(
    /** Stable id; used with the `$survey_*` capture functions. */
    val id: String,
    /** Display name. */
    val name: String?,
    /** Survey type. */
    val type: String,
    /** Questions shown, in order. */
    val questions: List<ModeSurveyQuestion>,
    /** Submit-button label. */
    val buttonText: String?,
    /** Thank-you message shown after a response. */
    val thankYou: String?,
    /** Placement of the survey. */
    val position: String?,
    /** The full backend response. */
    internal val raw: Map<String, Any?>,
) {
    /** How many times this survey may be shown, as read from [raw]. */
    val maxTimes: Long? get() = SurveyLogic.maxTimes(raw)
}
