package com.cyrolin.metrics

import com.cyrolin.metrics.surveys.SurveyLogic

/**
 * One question within a [ModeSurvey].
 */
class ModeSurveyQuestion(
    val id: String,
    /** Question type. */
    val type: String,
    /** The question copy shown to the user. */
    val text: String,
    val description: String?,
    /** Choices for choice questions. */
    val choices: List<String>,
    val scale: Int?,
    val lowerLabel: String?,
    val upperLabel: String?,
    val optional: Boolean,
    val otherChoice: Boolean,
) {
    /** Accepted answers derived from the question's scale. */
    val answers: List<Int> get() = SurveyLogic.scale(this)
}
