/*
 * Which content a snapshot hides when no view rule says otherwise.
 */
package com.cyrolin.metrics.replay

/** Global masking: texts, images and input values. */
data class ReplayMasking(val text: Boolean, val images: Boolean, val inputs: Boolean)
