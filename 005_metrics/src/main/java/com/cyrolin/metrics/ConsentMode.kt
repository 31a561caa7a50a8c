package com.cyrolin.metrics

/** Consent state. */
enum class ConsentMode { GRANTED, DENIED, PENDING }
