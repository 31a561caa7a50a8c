/*
 * Holds a rectangle by its four edges, so width, height and overlap are all derived from them.
 */
package com.cyrolin.metrics.replay

/** Screen-point rectangle. */
data class Box(val left: Double, val top: Double, val right: Double, val bottom: Double) {
  val width: Double get() = right - left
  val height: Double get() = bottom - top
  /**
   * A NaN width or height fails the `> 0.0` test, so such a box counts as empty and fails valid().
   */
  val isEmpty: Boolean get() = !(width > 0.0) || !(height > 0.0)

  fun intersect(o: Box): Box? {
    val l = maxOf(left, o.left); val t = maxOf(top, o.top)
    val r = minOf(right, o.right); val b = minOf(bottom, o.bottom)
    // Boxes that only touch along an edge have no positive overlap and give null.
    return if (r > l && b > t) Box(l, t, r, b) else null
  }

  /** Every coordinate is finite and the area is positive. */
  fun valid(): Boolean = listOf(left, top, right, bottom).all { it.isFinite() } && !isEmpty

  companion object {
    fun of(x: Double, y: Double, w: Double, h: Double) =
        Box(x, y, x + w, y + h)
  }
}
