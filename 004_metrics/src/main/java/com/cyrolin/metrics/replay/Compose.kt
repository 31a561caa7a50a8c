/*
 * Turns a Compose semantics tree into ReplayNode children, sorting each semantics node into an
 * input, image, text or plain view. read walks depth-first from the root's children and hands the
 * switch and checkbox cases to toggle. Node ids come from ViewIds, keyed by the root's identity
 * hash together with the semantics node id, so the key names both the root and the node.
 */
package com.cyrolin.metrics.replay

import android.view.View
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import com.cyrolin.metrics.ModeReplayRule
import com.cyrolin.metrics.ModeReplaySemantics

/** Compose recording: reads the semantics tree of a Compose root through `RootForTest`. */
object Compose {

  /** Whether `v` is a Compose root the reader can read. */
  fun isRoot(v: View): Boolean = v is RootForTest

  /** Reads the semantics tree of a Compose root into `into`, scaled by `d`. A root whose
   *  semantics cannot be read is skipped; the walk stops after 2000 nodes or beyond depth 64. */
  fun read(v: View, d: Double, ids: ViewIds, into: ReplayNode) {
    // Reading the semantics owner can throw; in that case nothing is added to `into`.
    val root = try {
      @Suppress("DEPRECATION")
      (v as RootForTest).semanticsOwner.unmergedRootSemanticsNode
    } catch (_: Throwable) {
      return
    }
    val owner = System.identityHashCode(v)
    // The budget is shared by every nested walk call. It is decremented before the check, so nodes
    // 1 to 2000 are read and the 2001st returns. Depths 0 to 64 are allowed.
    var budget = 2000
    fun walk(node: SemanticsNode, parent: ReplayNode, depth: Int) {
      if (--budget < 0 || depth > 64) return
      // Window pixels are divided by d to give screen points; with d = 2.5, a left edge of 250
      // becomes 100.
      val b: Rect = node.boundsInWindow
      val n = ReplayNode(
        ids.of("$owner:${node.id}"),
        ReplayNode.Kind.VIEW,
        Box(b.left / d, b.top / d, b.right / d, b.bottom / d),
      )
      val c = node.config
      // A rule set through ModeReplaySemantics takes precedence over one derived from the test
      // tag.
      n.rule = c.getOrNull(ModeReplaySemantics.Rule) ?: ModeReplayRule.fromTag(c.getOrNull(SemanticsProperties.TestTag))
      if (c.contains(SemanticsProperties.InvisibleToUser)) n.hidden = true
      val role: Role? = c.getOrNull(SemanticsProperties.Role)
      val text = c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
      val toggled: ToggleableState? = c.getOrNull(SemanticsProperties.ToggleableState)
      // Blocked nodes are kept as plain views without any content.
      if (n.rule != ModeReplayRule.BLOCK) {
        // The first matching branch wins. Password comes before EditableText, so password fields
        // never record a value. A toggleable node with no role is treated as a checkbox.
        when {
          c.contains(SemanticsProperties.Password) -> {
            n.kind = ReplayNode.Kind.INPUT; n.inputKind = "password"; n.secure = true
          }
          c.contains(SemanticsProperties.EditableText) -> {
            n.kind = ReplayNode.Kind.INPUT; n.inputKind = "text"
            n.value = c.getOrNull(SemanticsProperties.EditableText)?.text
            n.placeholder = text
          }
          role == Role.Switch -> toggle(n, "toggle", toggled)
          role == Role.Checkbox || (toggled != null && role == null) -> toggle(n, "checkbox", toggled)
          role == Role.RadioButton -> {
            n.kind = ReplayNode.Kind.INPUT; n.inputKind = "radio"
            n.checked = c.getOrNull(SemanticsProperties.Selected) ?: false
          }
          role == Role.DropdownList -> { n.kind = ReplayNode.Kind.INPUT; n.inputKind = "select" }
          // A slider needs both range info and the SetProgress action; a read-only progress
          // indicator falls through to the later branches.
          c.contains(SemanticsProperties.ProgressBarRangeInfo) && c.contains(SemanticsActions.SetProgress) ->
            { n.kind = ReplayNode.Kind.INPUT; n.inputKind = "slider" }
          // A clickable leaf with text is a button. A node with Role.Button but no own text takes
          // the text of its first child that has some.
          role == Role.Button || (c.contains(SemanticsActions.OnClick) && text != null && node.children.isEmpty()) -> {
            n.kind = ReplayNode.Kind.INPUT; n.inputKind = "button"
            n.text = text ?: node.children.asSequence()
              .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { s -> s.text } }
              .firstOrNull()
          }
          role == Role.Image -> n.kind = ReplayNode.Kind.IMAGE
          text != null -> { n.kind = ReplayNode.Kind.TEXT; n.text = text }
          else -> Unit
        }
      }
      // The node is added even when it is hidden or blocked, so its box still appears in the tree.
      parent.children.add(n)
      // Only plain, unblocked containers are descended into.
      if (n.kind == ReplayNode.Kind.VIEW && n.rule != ModeReplayRule.BLOCK) {
        node.children.forEach { walk(it, n, depth + 1) }
      }
    }
    // The root itself is not recorded; its children start at depth 0 under `into`.
    root.children.forEach { walk(it, into, 0) }
  }

  /**
   * Only ToggleableState.On counts as checked; Indeterminate and a missing state both record
   * false.
   */
  private fun toggle(n: ReplayNode, kind: String, state: ToggleableState?) {
    n.kind = ReplayNode.Kind.INPUT
    n.inputKind = kind
    n.checked = state == ToggleableState.On
  }
}
