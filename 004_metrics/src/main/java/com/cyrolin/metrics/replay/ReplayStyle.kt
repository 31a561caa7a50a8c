/*
 * Carries the drawing properties captured for one view in a replay; every value is mutable and
 * starts as null or zero.
 */
package com.cyrolin.metrics.replay

/**
 * Visual style of a recorded view: text colour, backdrop, outline, corner
 * radius and font. [hasBox] tells whether the view draws a visible fill or
 * a visible outline.
 */
data class ReplayStyle(
    var color: ReplayColor? = null,
    var background: ReplayColor? = null,
    var border: ReplayColor? = null,
    var borderWidth: Double = 0.0,
    var radius: Double = 0.0,
    var fontSize: Double? = null,
    var fontWeight: Int? = null,
    // Text alignment.
    var align: String? = null,
) {
    /**
     * A zero border width hides the outline even when a visible border colour is set.
     */
    val hasBox: Boolean get() = background?.visible == true || (borderWidth > 0 && border?.visible == true)
}
