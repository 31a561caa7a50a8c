/*
 * Gives each rule its tag substring. fromTag picks one rule from free text by searching for those
 * substrings in a fixed order of precedence.
 */
package com.cyrolin.metrics

/**
 * Replay rules for a view subtree, each with the tag string that names it.
 */
public enum class ModeReplayRule(public val tag: String) {
    /** Record this subtree unmasked. */
    UNMASK("mode-unmask"),

    /** Mask this subtree. */
    MASK("mode-mask"),

    /** Block this subtree. */
    BLOCK("mode-block");

    public companion object {
        /**
         * Parse a `tag` string into a rule, or null if absent. Block shadows
         * unmask shadows mask.
         */
        @JvmStatic
        public fun fromTag(tag: CharSequence?): ModeReplayRule? {
            if (tag == null) return null
            val t = tag.toString()
            // An empty string returns null, as does text that contains no tag.
            if (t.isEmpty()) return null
            return when {
                t.contains(BLOCK.tag) -> BLOCK
                // "mode-mask mode-unmask" fails this branch and returns UNMASK on the next; a
                // match anywhere counts, so "xmode-masky" yields MASK.
                t.contains(MASK.tag) && !t.contains(UNMASK.tag) -> MASK
                t.contains(UNMASK.tag) -> UNMASK
                else -> null
            }
        }
    }
}
