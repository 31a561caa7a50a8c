package com.cyrolin.metrics

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics

/*
 * Compose semantics modifiers for Mode Session Replay. Each one sets a
 * [ModeReplayRule] under the [ModeReplaySemantics.Rule] key.
 *
 * ```
 * Column(Modifier.modeUnmask()) { Text("Jane Doe") }
 * Column(Modifier.modeMask())   { Text("IBAN DE89 3704 0044 0532 0130 00") }
 * Column(Modifier.modeBlock())  { PromoBanner() }
 * ```
 */

/** Mark this Compose subtree [ModeReplayRule.UNMASK]. */
public fun Modifier.modeUnmask(): Modifier =
    semantics(mergeDescendants = false) { set(ModeReplaySemantics.Rule, ModeReplayRule.UNMASK) }

/** Mark this Compose subtree [ModeReplayRule.MASK]. */
public fun Modifier.modeMask(): Modifier =
    semantics(mergeDescendants = false) { set(ModeReplaySemantics.Rule, ModeReplayRule.MASK) }

/** Mark this Compose subtree [ModeReplayRule.BLOCK]. */
public fun Modifier.modeBlock(): Modifier =
    semantics(mergeDescendants = false) { set(ModeReplaySemantics.Rule, ModeReplayRule.BLOCK) }
