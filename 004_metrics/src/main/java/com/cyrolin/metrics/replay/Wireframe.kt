/*
 * Builds a JSON-ready map for one screen element, always with id, geometry and type, adding style,
 * text, mask, input, image and label keys only when they hold values. The nested style map drops
 * invisible colours, non-positive or non-finite sizes, and out-of-range weights or alignments, and
 * passes sizes through num for rounding.
 */
package com.cyrolin.metrics.replay

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToLong

/** One positioned, styled element. */
data class Wireframe(
    val id: Int,
    val x: Int, val y: Int, val width: Int, val height: Int,
    var type: String,
    var style: ReplayStyle = ReplayStyle(),
    var text: String? = null,
    var masked: Boolean? = null,
    var input: Input? = null,
    var image: String? = null,
    var label: String? = null,
) {
    data class Input(
        val kind: String,
        var checked: Boolean? = null,
        var value: String? = null,
        var placeholder: String? = null,
    )

    /**
     * Linked maps keep insertion order, so id and geometry always come first in the output.
     */
    fun json(): Map<String, Any?> {
        val o = linkedMapOf<String, Any?>(
            "id" to id, "x" to x, "y" to y, "width" to width, "height" to height, "type" to type,
        )
        val s = mutableMapOf<String, Any?>()
        style.color?.takeIf { it.visible }?.let { s["color"] = it.hex }
        style.background?.takeIf { it.visible }?.let { s["background_color"] = it.hex }
        val border = style.border
        /**
         * Border colour and width are written only together, never one without the other.
         */
        if (style.borderWidth.isFinite() && style.borderWidth > 0 && border?.visible == true) {
            s["border_color"] = border.hex
            s["border_width"] = num(style.borderWidth)
        }
        if (style.radius.isFinite() && style.radius > 0) s["border_radius"] = num(style.radius)
        style.fontSize?.takeIf { it.isFinite() && it > 0 }?.let { s["font_size"] = num(it) }
        style.fontWeight?.takeIf { it in 100..1000 }?.let { s["font_weight"] = it }
        style.align?.takeIf { it in setOf("left", "center", "right") }?.let { s["align"] = it }
        /**
         * An element with no usable style gets no style key rather than an empty map.
         */
        if (s.isNotEmpty()) o["style"] = s
        text?.let { o["text"] = it }
        masked?.let { o["masked"] = it }
        input?.let { i ->
            val m = linkedMapOf<String, Any?>("kind" to i.kind)
            i.checked?.let { m["checked"] = it }
            i.value?.let { m["value"] = it }
            i.placeholder?.let { m["placeholder"] = it }
            o["input"] = m
        }
        image?.let { o["image"] = it }
        label?.let { o["label"] = it }
        return o
    }

    // Rounds to two decimals; whole values are emitted as Long.
    private fun num(v: Double): Any {
        // For example, 2.5 becomes 250, rounds to 250 and returns 2.5, while 3.0 returns 3L.
        val r = (v * 100).roundToLong() / 100.0
        // The 1e15 bound limits conversion to magnitudes a Double holds as exact whole numbers.
        return if (r == floor(r) && abs(r) < 1e15) r.toLong() else r
    }
}
