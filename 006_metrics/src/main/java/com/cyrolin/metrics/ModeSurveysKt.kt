@file:JvmName("ModeSurveysKt")

package com.cyrolin.metrics

/** @see ModeSurveys.getSurveys */
fun Mode.getSurveys(callback: ModeSurveysCallback) = ModeSurveys.getSurveys(callback)

/** @see ModeSurveys.getMatchingSurveys */
fun Mode.getMatchingSurveys(callback: ModeSurveysCallback) = ModeSurveys.getMatchingSurveys(callback)

/** @see ModeSurveys.captureSurveyShown */
fun Mode.captureSurveyShown(survey: ModeSurvey) = ModeSurveys.captureSurveyShown(survey)

/** @see ModeSurveys.captureSurveyDismissed */
fun Mode.captureSurveyDismissed(survey: ModeSurvey, iteration: Long? = null) = ModeSurveys.captureSurveyDismissed(survey, iteration)

/** @see ModeSurveys.captureSurveyResponse */
fun Mode.captureSurveyResponse(survey: ModeSurvey, answers: Map<String, Any?>, iteration: Long? = null) = ModeSurveys.captureSurveyResponse(survey, answers, iteration)
