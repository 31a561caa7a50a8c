/*
 * Stand-in for Compose UI's AnnotatedString (androidx.compose.ui:ui-text), here text without
 * styles.
 */
package androidx.compose.ui.text

data class AnnotatedString(val text: String) {
    override fun toString() = text
}
