/*
 * Stand-in for Compose UI's SemanticsProperties, SemanticsActions and their value types
 * (androidx.compose.ui:ui): the keys the SDK reads, with Compose's merge policies (labels and
 * texts add up; a test tag and a role stay the parent's).
 */
package androidx.compose.ui.semantics

import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString

object SemanticsProperties {
    val ContentDescription = SemanticsPropertyKey<List<String>>("ContentDescription") { p, c -> p?.plus(c) ?: c }
    val Role = SemanticsPropertyKey<Role>("Role") { p, _ -> p }
    val TestTag = SemanticsPropertyKey<String>("TestTag") { p, _ -> p }
    val Text = SemanticsPropertyKey<List<AnnotatedString>>("Text") { p, c -> p?.plus(c) ?: c }
    val EditableText = SemanticsPropertyKey<AnnotatedString>("EditableText")
    val Password = SemanticsPropertyKey<Unit>("Password")
    val ToggleableState = SemanticsPropertyKey<ToggleableState>("ToggleableState")
    val InvisibleToUser = SemanticsPropertyKey<Unit>("InvisibleToUser")
    val Selected = SemanticsPropertyKey<Boolean>("Selected")
    val ProgressBarRangeInfo = SemanticsPropertyKey<ProgressBarRangeInfo>("ProgressBarRangeInfo")
}

object SemanticsActions {
    val OnClick = SemanticsPropertyKey<AccessibilityAction<() -> Boolean>>("OnClick")
    val SetProgress = SemanticsPropertyKey<AccessibilityAction<(Float) -> Boolean>>("SetProgress")
}

/**
 * The label and action are only constructor parameters in this stub and are not kept, unlike
 * Compose, whose AccessibilityAction exposes them as label and action.
 */
class AccessibilityAction<T : Function<Boolean>>(label: String?, action: T?)

/**
 * Carries no values in this stub, unlike Compose, where it holds current, range and steps.
 */
class ProgressBarRangeInfo

class Role private constructor(private val name: String) {
    override fun toString() = name

    companion object {
        val Button = Role("Button")
        val Checkbox = Role("Checkbox")
        val Switch = Role("Switch")
        val RadioButton = Role("RadioButton")
        val Tab = Role("Tab")
        val Image = Role("Image")
        val DropdownList = Role("DropdownList")
    }
}
