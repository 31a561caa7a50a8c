/*
 * One colour as packed 0xAARRGGBB. faded scales its alpha, visible tells whether any alpha is
 * left, and hex writes it as CSS hex: #rrggbb when opaque, else #rrggbbaa.
 */
package com.cyrolin.metrics.replay

import java.util.Locale
import kotlin.math.roundToInt

/** A recorded colour. */
data class ReplayColor(val value: Int) {
    val alpha: Int get() = value ushr 24

    val visible: Boolean get() = alpha > 0

    /** This colour with its alpha multiplied by [f] (0 to 1). */
    fun faded(f: Double): ReplayColor {
        val a = (alpha * f.coerceIn(0.0, 1.0)).roundToInt()
        return ReplayColor((a shl 24) or (value and 0xFFFFFF))
    }

    val hex: String
        get() = if (alpha == 255) String.format(Locale.ROOT, "#%06x", value and 0xFFFFFF)
        else String.format(Locale.ROOT, "#%06x%02x", value and 0xFFFFFF, alpha)

    companion object {
        fun argb(color: Int) = ReplayColor(color)
    }
}
