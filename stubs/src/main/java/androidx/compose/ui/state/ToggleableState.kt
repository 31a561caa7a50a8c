/*
 * Stand-in for Compose UI's ToggleableState (androidx.compose.ui:ui).
 */
package androidx.compose.ui.state

enum class ToggleableState { On, Off, Indeterminate }
