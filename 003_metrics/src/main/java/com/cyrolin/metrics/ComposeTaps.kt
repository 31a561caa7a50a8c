/*
 * Finds the Compose element a tap landed on and describes it as a map of tag, role, id, label,
 * text, toggle value and selector. find() walks the view's semantics tree depth-first with an
 * explicit stack. Any subtree whose bounds miss the point is pruned. Among the nodes that carry a
 * click action, the one with the smallest area is kept. describe() then reads that node's
 * semantics properties and passes every string through Clean.scrub. Visible text is left out when
 * masking is on or when the node is editable or a password.
 */
package com.cyrolin.metrics

import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState

/** Jetpack Compose tap capture via the semantics tree — explicit `onClick` nodes only, so a phantom (gesture-only) tap can't leak.
 *
 *  A tap that hits no clickable node is dropped. Text is scrubbed and skipped when masked or in an
 *  editable/password field; the id is a scrubbed `testTag`; the selector nests onto the view's selector. */
object ComposeTaps {

    /** True when the view is a Compose owning view. */
    fun isRoot(v: View): Boolean = v is RootForTest

    /** Walk the semantics tree for the smallest `onClick` node containing (x,y); return its scrubbed map, or null. */
    fun find(view: View, x: Float, y: Float, mask: Boolean): Map<String, Any?>? {
        // Views that are not Compose roots, or that have no semantics owner, yield null.
        val root = (view as? RootForTest)?.semanticsOwner?.rootSemanticsNode ?: return null
        val point = Offset(x, y)
        var best: SemanticsNode? = null
        var bestArea = Float.MAX_VALUE
        val stack = ArrayDeque<Pair<SemanticsNode, Int>>()
        stack.addLast(root to 0)
        var seen = 0
        // The walk stops after 1000 nodes, and children are not pushed below depth 64, so very
        // large or deep trees end early and the result may be partial.
        while (stack.isNotEmpty() && seen < 1000) {
            val (node, depth) = stack.removeLast(); seen++
            val b = node.boundsInWindow
            // A node that misses the point is skipped together with its children. This assumes
            // each child lies inside its parent's bounds.
            if (!b.contains(point)) continue
            if (node.config.contains(SemanticsActions.OnClick)) {
                val a = b.width * b.height
                // The comparison is strict, so when two clickable nodes have equal area, the one
                // popped first is kept. The smallest node is taken as the most specific target,
                // such as a button inside a clickable card.
                if (a < bestArea) { bestArea = a; best = node }
            }
            if (depth < 64) for (c in node.children) stack.addLast(c to depth + 1)
        }
        return describe(view, best ?: return null, mask)
    }

    private fun describe(view: View, node: SemanticsNode, mask: Boolean): Map<String, Any?> {
        val cfg = node.config
        val role = cfg.getOrNull(SemanticsProperties.Role)?.toString()
        val compTag = "Compose." + (role ?: "Clickable")
        val el = linkedMapOf<String, Any?>("tag" to compTag)
        // Roles are matched by their string form. Unknown or missing roles default to "button".
        el["role"] = when (role) {
            "Button" -> "button"; "Switch" -> "switch"; "Tab" -> "tab"
            "RadioButton" -> "radio"; "Checkbox" -> "checkbox"; else -> "button"
        }
        cfg.getOrNull(SemanticsProperties.TestTag)?.takeIf { it.isNotEmpty() }?.let { el["id"] = Clean.scrub(it) }
        val cd = cfg.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        if (cd != null && cd.isNotBlank()) el["label"] = Clean.scrub(cd)
        // Editable and password fields never report text, whatever the mask flag says.
        val sensitive = cfg.contains(SemanticsProperties.EditableText) || cfg.contains(SemanticsProperties.Password)
        if (!mask && !sensitive) {
            val t = cfg.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
            t?.let { Clean.scrub(it) }?.takeIf { it.isNotEmpty() }?.let { el["text"] = it }
        }
        // Indeterminate or absent toggle states add no value.
        when (cfg.getOrNull(SemanticsProperties.ToggleableState)) {
            ToggleableState.On -> el["value"] = "on"
            ToggleableState.Off -> el["value"] = "off"
            else -> {}
        }
        // The Compose tag is appended to the host view's selector, so the element nests under its
        // view.
        el["selector"] = Target.selector(view) + " > " + compTag
        return el
    }
}
