/*
 * Stand-in for Compose UI's geometry Offset and Rect (androidx.compose.ui:ui-geometry): a point
 * and a rectangle in pixels.
 */
package androidx.compose.ui.geometry

data class Offset(val x: Float, val y: Float)

data class Rect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top

    /** Left and top edges are inside, right and bottom edges are not. */
    operator fun contains(offset: Offset): Boolean =
        offset.x >= left && offset.x < right && offset.y >= top && offset.y < bottom
}
