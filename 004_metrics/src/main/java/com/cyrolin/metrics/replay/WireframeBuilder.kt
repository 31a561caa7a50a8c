/*
 * Flattens a tree of ReplayNode into Wireframe boxes for replay. build first rejects unusable
 * window sizes and collapses secure screens into one placeholder. Otherwise it walks each root
 * depth-first, carrying three things down the tree: the clip box, the multiplied opacity and the
 * inherited masking rule. All boxes go into one shared output list, parents before children. emit
 * turns a single node into a box according to its kind. Its return value tells walk whether the
 * node's children are still visited.
 */
package com.cyrolin.metrics.replay

import com.cyrolin.metrics.ModeReplayRule
import kotlin.math.roundToInt

/**
 * Builds positioned wireframes from a resolved node tree: one box per emitted node. Applies the
 * masking rules and the text/image size limits, and replaces a window that is (or contains) a
 * mostly secure screen with a single labelled placeholder. Geometry is whole pixels in the
 * window's top-left coordinate space.
 */
internal object WireframeBuilder {

    fun build(
        roots: List<ReplayNode>,
        width: Double,
        height: Double,
        masking: ReplayMasking,
        secureWindow: Boolean = false,
    ): List<Wireframe> {
        // Comparisons with NaN are false, so NaN, zero, negative and infinite sizes all yield an
        // empty list.
        if (!(width > 0) || !(height > 0) || !width.isFinite() || !height.isFinite()) return emptyList()
        val window = Box(0.0, 0.0, width, height)
        if (secureWindow || roots.any { it.isSecureScreen(window) }) {
            // one labeled placeholder covering the window — the snapshot is never abandoned
            return listOf(
                Wireframe(
                    id = 1,
                    x = 0,
                    y = 0,
                    width = width.roundToInt().coerceAtLeast(1),
                    height = height.roundToInt().coerceAtLeast(1),
                    type = "placeholder",
                    label = "Hidden",
                ),
            )
        }
        // One Ctx is shared across all roots, so every root's boxes land in one list in root
        // order.
        val ctx = Ctx(masking)
        for (root in roots) walk(root, window, 1.0, null, ctx)
        return ctx.out
    }

    private class Ctx(val masking: ReplayMasking, val out: ArrayList<Wireframe> = ArrayList())

    // A visible node is a secure screen when it, or a descendant, is secure and covers at least
    // SECURE_SCREEN_SHARE of the window.
    const val SECURE_SCREEN_SHARE = 0.5

    /**
     * Only the node's own alpha is checked here, not the accumulated one. For a 1000x800 window
     * (800000 px²), a secure frame clipped to 600x700 (420000) meets the 400000 threshold.
     */
    private fun ReplayNode.isSecureScreen(window: Box): Boolean {
        if (hidden || alpha.isFinite().not() || alpha <= 0.01 || !frame.valid()) return false
        if (secure) {
            val visible = frame.intersect(window)
            if (visible != null && visible.width * visible.height >= window.width * window.height * SECURE_SCREEN_SHARE) return true
        }
        return children.any { it.isSecureScreen(window) }
    }

    /**
     * clipText truncates text, button labels, input values and placeholders to this many
     * characters.
     */
    const val MAX_TEXT = 4096

    /**
     * Compared against the data-URL string length; a longer image is emitted masked rather than
     * embedded.
     */
    const val MAX_IMAGE_BYTES = 64 * 1024

    /** Largest integer exactly representable as a double (2^53 - 1). */
    const val MAX_ID = 9_007_199_254_740_991L

    @Suppress("ReturnCount", "LongMethod", "CyclomaticComplexMethod")
    private fun walk(
        n: ReplayNode,
        clip: Box,
        parentAlpha: Double,
        inherited: ModeReplayRule?,
        ctx: Ctx,
    ) {
        // Opacity multiplies down the tree: a parent at 0.5 and a node at 0.5 give 0.25. At or
        // below 0.01, the node and its whole subtree are skipped.
        val alpha = parentAlpha * n.alpha
        if (n.hidden || !alpha.isFinite() || alpha <= 0.01) return
        // An invalid frame or a non-positive id drops the entire subtree, not just this node.
        if (!n.frame.valid() || n.id <= 0) return
        // A node's own rule overrides the inherited one, and the result is what its children
        // inherit.
        val rule = n.rule ?: inherited
        val visible = n.frame.intersect(clip)
        // A visible area under half a pixel wide or tall counts as off-screen. Such a node emits
        // nothing, but its children are still walked unless it clips.
        val onScreen = visible != null && visible.width >= 0.5 && visible.height >= 0.5
        if (rule == ModeReplayRule.BLOCK) {
            if (onScreen) ctx.out.add(box(n.id, visible!!, "placeholder", "Hidden"))
            return // stop everything beneath a block
        }
        // emit returns true for leaf kinds, which ends the descent here. VIEW returns false so its
        // children are walked.
        val emittedLeaf = onScreen && emit(n, visible!!, alpha, rule, ctx)
        if (emittedLeaf) return
        // children are clipped by this node's frame only when it clips its content; a clipping
        // node with nothing visible has no visible children.
        val childClip = if (n.clips) visible ?: return else clip
        for (child in n.children) walk(child, childClip, alpha, rule, ctx)
    }

    /**
     * Edges are rounded to whole pixels, and width, height and id are forced to at least 1. A
     * 0.6-pixel-wide visible area therefore still yields a 1-pixel box.
     */
    private fun box(id: Int, f: Box, type: String, label: String? = null) = Wireframe(
        id = id.coerceAtLeast(1),
        x = f.left.roundToInt(),
        y = f.top.roundToInt(),
        width = f.width.roundToInt().coerceAtLeast(1),
        height = f.height.roundToInt().coerceAtLeast(1),
        type = type,
        label = label,
    )

    /** Style with the accumulated ancestor opacity baked into its colors. */
    private fun faded(s: ReplayStyle, alpha: Double): ReplayStyle {
        // Near-opaque accumulated alpha returns the style untouched instead of copying it.
        if (alpha >= 0.995) return s
        return s.copy(
            color = s.color?.faded(alpha),
            background = s.background?.faded(alpha),
            border = s.border?.faded(alpha),
        )
    }

    private fun clipText(s: String) =
        if (s.length > MAX_TEXT) s.substring(0, MAX_TEXT) else s

    @Suppress("ReturnCount", "CyclomaticComplexMethod", "LongMethod")
    private fun emit(n: ReplayNode, frame: Box, alpha: Double, rule: ModeReplayRule?, ctx: Ctx): Boolean {
        val masking = ctx.masking
        // UNMASK always disables masking and MASK always enables it. With no rule, the global flag
        // decides: for example, a null rule with masking.text on masks the text.
        val maskText = rule != ModeReplayRule.UNMASK && (rule == ModeReplayRule.MASK || masking.text)
        val maskImages = rule != ModeReplayRule.UNMASK && (rule == ModeReplayRule.MASK || masking.images)
        val maskInputs = rule != ModeReplayRule.UNMASK && (rule == ModeReplayRule.MASK || masking.inputs)
        val out = ctx.out
        // This box is built for every node, even when it is never added, such as a VIEW without
        // hasBox.
        val w = box(n.id, frame, "rect").also { it.style = faded(n.style, alpha) }
        return when (n.kind) {
            ReplayNode.Kind.VIEW -> {
                if (n.style.hasBox) out.add(w)
                false // plain layout container: descend
            }

            ReplayNode.Kind.TEXT -> {
                val text = n.text
                // Empty text still returns true, so children of a TEXT node are never walked.
                if (text.isNullOrEmpty()) {
                    if (n.style.hasBox) out.add(w)
                    true // nothing to emit, but the box is handled
                } else {
                    w.type = "text"
                    if (maskText) {
                        w.masked = true
                    } else {
                        w.text = clipText(text)
                        w.masked = false
                    }
                    out.add(w)
                    true
                }
            }

            ReplayNode.Kind.INPUT -> {
                w.type = "input"
                // A secure node is always treated as a password field, whatever its inputKind.
                val kind = if (n.secure || n.inputKind == "password") "password" else n.inputKind
                val input = Wireframe.Input(kind = kind)
                var masked = false
                when (kind) {
                    "password" -> masked = true

                    "button" -> {
                        val t = n.text
                        if (!t.isNullOrEmpty()) {
                            if (maskText) masked = true else w.text = clipText(t)
                        }
                    }

                    "checkbox", "radio", "toggle" -> input.checked = n.checked == true

                    else -> {
                        val v = n.value
                        if (!v.isNullOrEmpty()) {
                            if (maskInputs) masked = true else input.value = clipText(v)
                        }
                        val ph = n.placeholder
                        if (!ph.isNullOrEmpty()) {
                            if (maskText) masked = true else input.placeholder = clipText(ph)
                        }
                        // For other input kinds, checked is copied only when the node has one.
                        n.checked?.let { input.checked = it }
                    }
                }
                w.input = input
                // masked is cleared only when a button label was written; otherwise it keeps its
                // default.
                if (masked) w.masked = true else if (w.text != null) w.masked = false
                out.add(w)
                true
            }

            ReplayNode.Kind.IMAGE -> {
                w.type = "image"
                val bitmap = if (maskImages) null else n.image
                val dataUrl = bitmap?.let { ImageCache.dataUrl(n.imageKey, it) }
                // Masking, a missing bitmap, a null data URL from ImageCache or an oversized URL
                // all produce a masked image box.
                if (dataUrl == null || dataUrl.length > MAX_IMAGE_BYTES) {
                    w.masked = true
                } else {
                    w.image = dataUrl
                    w.masked = false
                }
                out.add(w)
                true
            }

            ReplayNode.Kind.WEB -> {
                w.type = "web"
                // Without a node label, a fixed default label is used.
                w.label = n.label ?: "Web content"
                out.add(w)
                true
            }

            ReplayNode.Kind.PLACEHOLDER -> {
                w.type = "placeholder"
                w.label = n.label ?: "Hidden"
                out.add(w)
                true
            }
        }
    }
}
