/*
 * Stand-in for Compose UI's RootForTest (androidx.compose.ui:ui): the view that hosts a Compose
 * screen and gives its semantics tree. A View implementing it stands for a Compose screen.
 */
package androidx.compose.ui.node

import androidx.compose.ui.semantics.SemanticsOwner

interface RootForTest {
    val semanticsOwner: SemanticsOwner
}
