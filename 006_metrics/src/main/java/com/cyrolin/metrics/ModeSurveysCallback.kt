package com.cyrolin.metrics

/** Delivers a survey list to the host app's callback. */
fun interface ModeSurveysCallback { fun onSurveys(surveys: List<ModeSurvey>) }
