/*
 * Stand-in for Compose UI's SemanticsNode and SemanticsOwner (androidx.compose.ui:ui): the
 * semantics tree of a Compose screen. An app (or a test) builds the tree from nodes, each with
 * its bounds, its Modifier (whose semantics give its values) and its children. The owner gives
 * the tree as built (unmerged) and merged: there a node whose semantics merge descendants takes
 * in the values of all descendants below it, down to the next merging ones, which stay its
 * children.
 */
package androidx.compose.ui.semantics

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect

class SemanticsNode internal constructor(
    val id: Int,
    val boundsInWindow: Rect,
    val config: SemanticsConfiguration,
    val children: List<SemanticsNode>,
) {
    constructor(id: Int, boundsInWindow: Rect, modifier: Modifier = Modifier, children: List<SemanticsNode> = emptyList()) :
        this(id, boundsInWindow, SemanticsConfiguration.of(modifier), children)

    internal fun merged(): SemanticsNode {
        if (!config.isMergingSemanticsOfDescendants) return SemanticsNode(id, boundsInWindow, config, children.map { it.merged() })
        val cfg = config.copy()
        fun takeIn(nodes: List<SemanticsNode>): List<SemanticsNode> = nodes.flatMap { n ->
            if (n.config.isMergingSemanticsOfDescendants) listOf(n.merged())
            else { cfg.mergeChild(n.config); takeIn(n.children) }
        }
        return SemanticsNode(id, boundsInWindow, cfg, takeIn(children))
    }
}

class SemanticsOwner(root: SemanticsNode) {
    val unmergedRootSemanticsNode: SemanticsNode = root
    val rootSemanticsNode: SemanticsNode get() = unmergedRootSemanticsNode.merged()
}
