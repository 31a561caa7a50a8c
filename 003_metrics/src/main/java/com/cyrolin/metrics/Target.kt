/*
 * Maps a touch point to a description of the tapped view, as an ordered map of tag, selector, id,
 * label, value, text and role. find walks the view tree depth-first from the root, sharing one
 * location array, one visit budget and one no-capture flag across every recursive call, and passes
 * the first clickable hit to describe. describe builds the map and uses selector, idName and
 * simpleName to name the view and its ancestors. Compose roots are handed to ComposeTaps before
 * their child views are searched.
 */
package com.cyrolin.metrics

import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AbsSeekBar
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.TextView

/**
 * Resolves a touch point to the tapped element: the deepest clickable view under the point, with later
 * (topmost) siblings checked first. A view tagged [NO_CAPTURE] under the touch ends the search with no
 * target, and a toolbar/action bar under the touch hides the views beneath it. Hidden views are skipped.
 * Labels, ids and text are scrubbed, and text is left out entirely when masking.
 */
object Target {
    /**
     * Tag for views that must never become a target: a touch landing on one resolves to no target at all.
     */
    const val NO_CAPTURE = "mode-no-capture"

    /**
     * Returns null when nothing clickable lies under the point; x and y are compared with
     * getLocationInWindow, so they must be window coordinates.
     */
    fun find(root: View, x: Float, y: Float, mask: Boolean): Map<String, Any?>? {
        var budget = 2000 // upper bound on views visited per call, shared across the whole scan
        // Set once a no-capture view is hit; it is checked on entry and after each child, so the
        // whole recursion unwinds with null.
        var noCapture = false
        // Scratch buffer reused by every under call instead of allocating one per view.
        val loc = IntArray(2)
        fun search(v: View, d: Int): Map<String, Any?>? {
            if (noCapture) return null
            // Pre-decrement: starting from 2000, the 2000th visit still runs, while the 2001st and
            // every later one return null.
            if (--budget < 0) return null
            // The depth cap of 64 bounds the recursion; a view that is not shown or lies outside
            // the point prunes its whole subtree, because its children are never tested.
            if (d > 64 || !under(loc, x, y, v)) return null
            if (v.tag == NO_CAPTURE) {
                noCapture = true
                return null
            }
            // Compose content has no child Views; let ComposeTaps resolve the target inside a Compose root.
            if (Optional.compose && ComposeTaps.isRoot(v)) {
                // When ComposeTaps finds nothing, the search falls through to the ordinary child
                // walk and the clickable check below.
                ComposeTaps.find(v, x, y, mask)?.let { return it }
            }
            if (v is ViewGroup) {
                // Reverse order: a later sibling draws on top, so it claims the touch first.
                for (i in v.childCount - 1 downTo 0) {
                    val c = v.getChildAt(i) ?: continue
                    val t = search(c, d + 1)
                    if (t != null) return t
                    if (noCapture) return null
                    // Bar (Toolbar/ActionBarContainer) with no target under the touch: the tap must not
                    // fall through to the views underneath it.
                    if (blocks(c) && under(loc, x, y, c)) return null
                }
            }
            // EditText is not a target, so its text never rides along in the touch record.
            return if (v.isClickable && v !is EditText) describe(v, mask) else null
        }
        // Depth starts at 0, so the root counts against both the depth cap and the visit budget.
        return search(root, 0)
    }

    /**
     * Bounds are half-open: a 100-px-wide view at window x 0 covers x from 0 up to but not
     * including 100. The call also overwrites the shared loc buffer.
     */
    private fun under(loc: IntArray, x: Float, y: Float, v: View): Boolean {
        if (!v.isShown) return false
        v.getLocationInWindow(loc)
        return x >= loc[0] && y >= loc[1] && x < loc[0] + v.width && y < loc[1] + v.height
    }

    // A bar that swallows the tap; see the call site.
    private fun blocks(v: View): Boolean {
        // Walks superclasses, so subclasses of either bar from any package still match by simple
        // name.
        var c: Class<*>? = v.javaClass
        while (c != null) {
            when (c.simpleName) {
                "Toolbar", "ActionBarContainer" -> return true
            }
            c = c.superclass
        }
        return false
    }

    /**
     * Anonymous classes have an empty simple name, so the loop climbs to the first named
     * superclass, and View is returned only if none is found.
     */
    private fun simpleName(v: Any): String {
        var c: Class<*>? = v.javaClass
        while (c != null) {
            c.simpleName.takeIf { it.isNotEmpty() }?.let { return it }
            c = c.superclass
        }
        return "View"
    }

    /**
     * NO_ID and ids below 0x01000000 give null without a resource lookup; a lookup that throws
     * also gives null.
     */
    private fun idName(v: View): String? =
        if (v.id == View.NO_ID || v.id < 0x01000000) null
        else try {
            v.resources.getResourceEntryName(v.id)
        } catch (_: Exception) {
            null
        }

    // Matches by class name along the superclass chain, so the class need not be on the classpath.
    private fun hasClass(v: Any?, name: String): Boolean {
        var c: Class<*>? = v?.javaClass
        while (c != null) {
            if (c.name == name) return true
            c = c.superclass
        }
        return false
    }

    /**
     * Keys go in insertion order: tag and selector first, then id, label, value and text as they
     * apply, with role last even though it is computed before text. For example, a checked
     * CheckBox gets value on and role checkbox.
     */
    fun describe(v: View, mask: Boolean): Map<String, Any> {
        val el = linkedMapOf<String, Any>("tag" to simpleName(v), "selector" to selector(v))
        idName(v)?.let { el["id"] = Clean.scrub(it) }
        if (v !is EditText) v.contentDescription?.toString()?.takeIf { it.isNotBlank() }
            ?.let { el["label"] = Clean.scrub(it) }
        val role = when {
            // Tested before Button, so a CheckBox or Switch, which is also a Button, gets its own
            // role and an on/off value.
            v is CompoundButton -> {
                el["value"] = if (v.isChecked) "on" else "off"
                when (v) {
                    is CheckBox -> "checkbox"
                    is RadioButton -> "radio"
                    else -> "switch"
                }
            }
            v is Button || v is ImageButton -> "button"
            v is AbsSeekBar -> "slider"
            // Only a view whose direct parent is a list or RecyclerView counts as a cell, so
            // deeper descendants of a row do not.
            v.parent is AbsListView || hasClass(v.parent, "androidx.recyclerview.widget.RecyclerView") -> "cell"
            v.javaClass.name.contains("TabView") -> "tab"
            else -> null
        }
        // Visible text, unless masked; EditText content is never recorded.
        if (!mask && v is TextView && v !is EditText) v.text?.toString()?.let { Clean.scrub(it) }?.takeIf { it.isNotEmpty() }?.let { el["text"] = it }
        role?.let { el["role"] = it }
        return el
    }

    /**
     * Collects up to five levels with the deepest last, e.g. a Button with id ok inside a
     * LinearLayout gives LinearLayout > Button#ok. It stops early at a parent that is not a View.
     */
    fun selector(v: View): String {
        val parts = arrayListOf<String>()
        var n: Any? = v
        while (n is View && parts.size < 5) {
            idName(n)?.let { parts.add(0, "${simpleName(n)}#$it") } ?: parts.add(0, simpleName(n))
            n = n.parent
        }
        return parts.joinToString(" > ")
    }
}
