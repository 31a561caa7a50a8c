package com.cyrolin.metrics

import androidx.compose.ui.semantics.SemanticsPropertyKey

/**
 * The Compose semantics key that carries a [ModeReplayRule] on a Compose UI
 * subtree.
 */
internal object ModeReplaySemantics {
    /** When values merge, the parent's value is kept. */
    val Rule: SemanticsPropertyKey<ModeReplayRule> =
        SemanticsPropertyKey("ModeReplayRule") { parent, _ -> parent }
}
