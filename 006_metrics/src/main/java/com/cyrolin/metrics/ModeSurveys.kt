/*
 * Routes survey fetches and capture events through the current SurveysPart. The fetch methods hand
 * their results to the callback through SurveyLogic.onMain, and the matching variant also filters
 * with part.fits. A shown event is gated on host state and tagged with the iteration that
 * part.mark returns. Dismissed and response events get their iteration from part.iterationOf.
 */
package com.cyrolin.metrics

import com.cyrolin.metrics.surveys.SurveyLogic
import com.cyrolin.metrics.surveys.SurveysPart

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Mode Surveys — fetch the surveys available to this project and capture results
 * with [captureSurveyShown] / [captureSurveyResponse] / [captureSurveyDismissed].
 * Callbacks are delivered on the main thread.
 */
object ModeSurveys {

    /** Fetches all surveys for this project. */
    @JvmStatic
    fun getSurveys(callback: ModeSurveysCallback) {
        val part = SurveysPart.current
        // The callback still fires, with an empty list, so a caller waiting on it gets an answer.
        if (part == null) { SurveyLogic.onMain { callback.onSurveys(emptyList()) }; return }
        part.fetch { surveys -> SurveyLogic.onMain { callback.onSurveys(surveys) } }
    }

    /** Fetches surveys and filters to those currently eligible to show. */
    @JvmStatic
    fun getMatchingSurveys(callback: ModeSurveysCallback) {
        val part = SurveysPart.current
        if (part == null) { SurveyLogic.onMain { callback.onSurveys(emptyList()) }; return }
        part.fetch { surveys ->
            SurveyLogic.onMain {
                // Filtering runs inside the onMain block, after fetch delivers.
                callback.onSurveys(surveys.filter { part.fits(it) })
            }
        }
    }

    /** Records that [survey] was shown, if capturing is allowed. */
    @JvmStatic
    fun captureSurveyShown(survey: ModeSurvey) {
        val part = SurveysPart.current ?: return
        val state = part.host.state()
        // A shown event is captured only when access is granted, the user has not opted out and
        // the cap is not reached. The dismissed and response paths below skip this check.
        if (!state.granted || state.optedOut || state.overCap) return
        // mark runs only once the gate passes, and its result is the iteration sent with the
        // event.
        val iteration = part.mark(survey.id)
        part.host.capture("\$survey_shown", SurveyLogic.surveyProps(survey, iteration))
    }

    /**
     * Records that [survey] was dismissed without a response. [iteration] is optional.
     */
    @JvmStatic
    @JvmOverloads
    fun captureSurveyDismissed(survey: ModeSurvey, iteration: Long? = null) {
        val part = SurveysPart.current ?: return
        // iterationOf resolves the iteration from the survey and the caller's value, which may be null.
        part.host.capture(
            "\$survey_dismissed",
            SurveyLogic.surveyProps(survey, part.iterationOf(survey, iteration)),
        )
    }

    /** Records a survey response. Pass [iteration] like [captureSurveyDismissed]. */
    @JvmStatic
    @JvmOverloads
    fun captureSurveyResponse(survey: ModeSurvey, answers: Map<String, Any?>, iteration: Long? = null) {
        val part = SurveysPart.current ?: return
        part.host.capture(
            "\$survey_response",
            SurveyLogic.responseProps(survey, answers, part.iterationOf(survey, iteration)),
        )
    }
}
