/*
 * Tracks one person's pass through a survey's questions and reports the run's events to a
 * SurveySink. Call shown once when the survey appears. Each accepted answer or skip advances
 * index, and moving past the last question sets done and sends $survey_response with the recorded
 * answers. close sends $survey_dismissed only if the run never finished, then calls onClose. Once
 * done, question is null, so answer and skip return false.
 */
package com.cyrolin.metrics.surveys

import com.cyrolin.metrics.ModeSurvey
import com.cyrolin.metrics.ModeSurveyQuestion

/** The answering state of one survey: which question, what has been answered. */
class SurveyRun(
    /** The survey being answered. */
    val survey: ModeSurvey,
    private val sink: SurveySink,
    private val iteration: Long? = null,
    private val onClose: (() -> Unit)? = null,
) {
    /** The current question's index. */
    var index: Int = 0
        private set

    /** Whether every question has been answered or skipped. */
    var done: Boolean = false
        private set

    /** Whether close has been called. */
    var closed: Boolean = false
        private set

    /**
     * Set by the first shown call, so later calls return early and $survey_shown goes out at most
     * once per run.
     */
    private var started = false

    /** Question id to recorded answer, in the order questions are finished. */
    private val answers = LinkedHashMap<String, Any>()

    /** Send `$survey_shown`, once. */
    fun shown() {
        if (started) return
        started = true
        sink.capture(
            "\$survey_shown",
            SurveyLogic.surveyProps(survey, iteration),
        )
    }

    /** The question being asked now, or null once done. */
    val question: ModeSurveyQuestion?
        get() = if (done) null else survey.questions.getOrNull(index)

    /** The number of questions in the survey. */
    val count: Int get() = survey.questions.size

    /** Whether the current question is the last. */
    val last: Boolean get() = index >= count - 1

    /** The button label for the current question. */
    val button: String
        get() = if (last) survey.buttonText?.takeIf { it.isNotEmpty() } ?: "Submit"
        else "Next"

    /** The closing line to show after the last question. */
    val thankYou: String
        get() = survey.thankYou?.takeIf { it.isNotEmpty() } ?: "Thank you!"

    /**
     * Record an answer and move on. Returns false when the answer is not
     * acceptable for the current question. A no-op once finished or closed.
     */
    fun answer(value: Any?): Boolean {
        // question is null once done or when index is outside the list, so a survey with no
        // questions accepts nothing.
        val q = question ?: return false
        if (closed || !SurveyLogic.answerable(q, value)) return false
        // When cleanAnswer yields null the run still advances, but answers gets no entry for this
        // question.
        SurveyLogic.cleanAnswer(value)?.let { answers[q.id] = it }
        next()
        return true
    }

    /** Skip an optional question. Returns false for a required one. */
    fun skip(): Boolean {
        val q = question ?: return false
        if (closed || !q.optional) return false
        next()
        return true
    }

    /** Stop answering. Sends `$survey_dismissed` unless the survey had completed. Idempotent. */
    fun close() {
        if (closed) return
        closed = true
        // A finished run already sent $survey_response, so closing it afterwards sends no
        // dismissal.
        if (!done) sink.capture("\$survey_dismissed", SurveyLogic.surveyProps(survey, iteration))
        onClose?.invoke()
    }

    private fun next() {
        // Example: with three questions, finishing the third moves index from 2 to 3, which equals
        // count, so done is set and exactly one response is captured.
        index++
        if (index >= count) {
            done = true
            sink.capture(
                "\$survey_response",
                SurveyLogic.responseProps(survey, answers, iteration),
            )
        }
    }
}
