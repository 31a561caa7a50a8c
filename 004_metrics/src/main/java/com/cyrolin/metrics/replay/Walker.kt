/*
 * Converts a live Android view hierarchy into a tree of ReplayNode records, with frames in dp,
 * background and text styling, and per-widget input details. walk resets a per-walk view budget,
 * looks up a test-id tag resource once, then calls node recursively from the root. node classifies
 * each view, fills fields through the text, image and style helpers, and descends only into
 * containers that stay plain VIEW nodes. The location buffer, budget and cached tag id live on the
 * instance, so two walks on one Walker must not overlap.
 */
package com.cyrolin.metrics.replay

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AbsSeekBar
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView

import com.cyrolin.metrics.ModeReplayRule

/**
 * Walks a live view tree and produces a [ReplayNode] tree.
 *
 * Strategy:
 *  - Recurse through [ViewGroup]s by child position.
 *  - Classify views by the most specific known type. `EditText` must be
 *    checked BEFORE `TextView` (EditText derives from it). Surfaces, videos
 *    and maps are reduced to a [ReplayNode.Kind.PLACEHOLDER].
 *  - A view with the [ModeReplayRule.BLOCK] rule is emitted without its
 *    content and its children are never traversed. Password inputs keep
 *    no value.
 *
 * Coordinates are reported in dp, relative to the window.
 */
class Walker(private val ids: ViewIds = ViewIds()) {

    /**
     * MAX_VIEWS counts every view visited in one walk, hidden ones included. Depths run from 0 at
     * the root up to MAX_DEPTH, so at most 97 levels are kept.
     */
    companion object {
        const val MAX_VIEWS = 4000
        const val MAX_DEPTH = 96
    }

    /**
     * Reused for every getLocationInWindow call, so it must be read before the next view
     * overwrites it.
     */
    private val loc = IntArray(2)
    private var budget = 0

    /**
     * Zero means no such id resource exists, which makes rule skip the third tag lookup.
     */
    private var testIdKey = 0
    /**
     * Set before the lookup, so a failed lookup is never retried on this instance.
     */
    private var testIdLooked = false

    /**
     * Returns null when the root itself is hidden, zero-sized or beyond the limits.
     */
    @SuppressLint("DiscouragedApi")
    fun walk(root: View, density: Float, masking: ReplayMasking): ReplayNode? {
        budget = MAX_VIEWS
        if (!testIdLooked) {
            testIdLooked = true
            testIdKey = try {
                root.resources.getIdentifier(
                    "react_test_id",
                    "id",
                    root.context.packageName
                )
            } catch (t: Throwable) {
                0
            }
        }
        // A non-positive density falls back to 1, leaving frames in pixels. For example, at
        // density 2.75 a view at x=275px maps to 100dp.
        val d = if (density > 0f) density.toDouble() else 1.0
        return node(root, d, masking, 0)
    }

    private fun node(v: View, d: Double, masking: ReplayMasking, depth: Int): ReplayNode? {
        // The budget is decremented before the visibility check, so skipped views also use it up.
        // With 4000, the 4001st visited view returns null, and the rest of that walk yields
        // nothing.
        if (--budget < 0 || depth > MAX_DEPTH) return null
        // Rejecting here drops the view's whole subtree as well.
        if (v.visibility != View.VISIBLE || v.width <= 0 || v.height <= 0) return null

        v.getLocationInWindow(loc)
        val frame = Box.of(
            loc[0] / d,
            loc[1] / d,
            v.width / d,
            v.height / d
        )

        // The kind starts as VIEW, and only branches below change it. The child loop depends on it
        // still being VIEW.
        val n = ReplayNode(ids.of(v), ReplayNode.Kind.VIEW, frame)
        n.alpha = v.alpha
        n.rule = rule(v)

        // Styling runs before the block check, so blocked views still show their background shell.
        style(v.background, d, n.style)

        // Blocked views keep only their frame and background; children are not traversed.
        if (n.rule == ModeReplayRule.BLOCK) return n

        // Order matters: subclasses come before their bases. EditText and Button come before
        // TextView, and CompoundButton comes before Button, because checkboxes and radios extend
        // Button.
        when {
            v is WebView -> {
                n.kind = ReplayNode.Kind.WEB
                n.label = "Web content"
            }
            v is EditText -> {
                n.kind = ReplayNode.Kind.INPUT
                n.inputKind = "text"
                n.secure = isPassword(v.inputType)
                // text() copies the styling and the display text, and the text is then cleared
                // here.
                text(v, d, n)
                // Typed content goes into value, which stays empty for secure inputs.
                n.text = null
                n.value = if (n.secure) null else v.text?.toString()
                n.placeholder = v.hint?.toString()
            }
            v is CompoundButton -> {
                n.kind = ReplayNode.Kind.INPUT
                n.inputKind = when (v) {
                    is CheckBox -> "checkbox"
                    is RadioButton -> "radio"
                    else -> "toggle"
                }
                n.checked = v.isChecked
            }
            v is Button -> {
                n.kind = ReplayNode.Kind.INPUT
                n.inputKind = "button"
                text(v, d, n)
            }
            v is TextView -> {
                n.kind = ReplayNode.Kind.TEXT
                text(v, d, n)
            }
            v is ImageView -> image(v, d, n)
            v is AbsSeekBar -> {
                n.kind = ReplayNode.Kind.INPUT
                n.inputKind = "slider"
            }
            v is Spinner -> {
                n.kind = ReplayNode.Kind.INPUT
                n.inputKind = "select"
            }
            // These checks match by class name through the superclass chain. A surface class whose
            // simple name contains "Map" gets the label "Map".
            isA(v, "android.view.SurfaceView") ||
                isA(v, "android.view.TextureView") ||
                isA(v, "android.widget.VideoView") -> {
                n.kind = ReplayNode.Kind.PLACEHOLDER
                n.label = if (named(v, "Map")) "Map" else "Video"
            }
            named(v, "MapView") -> {
                n.kind = ReplayNode.Kind.PLACEHOLDER
                n.label = "Map"
            }
            // The availability flag is tested first so Compose.isRoot runs only when allowed. The
            // early return skips the child loop.
            ComposeCheck.available && Compose.isRoot(v) -> {
                Compose.read(v, d, ids, n) // children are not walked as views
                return n
            }
            // Leaf views whose class name contains "Text" but are not TextViews take their text
            // from the accessibility node. Any exception gives null text.
            v !is ViewGroup && named(v, "Text") -> {
                n.kind = ReplayNode.Kind.TEXT
                n.text = try {
                    v.createAccessibilityNodeInfo()?.text?.toString()
                } catch (t: Throwable) {
                    null
                }
            }
            else -> {
                // Plain View/Layout/ViewGroup: draw background shell, recurse.
            }
        }

        if (v is ViewGroup && n.kind == ReplayNode.Kind.VIEW) {
            n.clips = v.clipChildren
            for (i in 0 until v.childCount) {
                val c: View? = v.getChildAt(i)
                // Children that return null are dropped, and the kept ones stay in child order.
                c?.let { node(it, d, masking, depth + 1) }?.let { n.children.add(it) }
            }
        }
        return n
    }

    // The rule is read from the dedicated tag, then the plain view tag, then
    // the React Native test id tag when that id exists.
    private fun rule(v: View): ModeReplayRule? {
        (v.getTag(R.id.mode_replay_rule) as? ModeReplayRule)?.let { return it }
        // Non-text tags are ignored by the safe cast.
        ModeReplayRule.fromTag(v.tag as? CharSequence)?.let { return it }
        if (testIdKey != 0) {
            ModeReplayRule.fromTag(v.getTag(testIdKey) as? CharSequence)?.let { return it }
        }
        return null
    }

    private fun text(v: TextView, d: Double, n: ReplayNode) {
        n.text = v.text?.toString()
        // textSize is in pixels. At density 2.625, 42px becomes 16.
        n.style.color = ReplayColor.argb(v.currentTextColor)
        n.style.fontSize = v.textSize / d
        val tf = v.typeface
        // On API 28 and later the numeric typeface weight is used. On older versions only bold
        // maps to 700.
        n.style.fontWeight = when {
            tf == null -> null
            Build.VERSION.SDK_INT >= 28 -> tf.weight
            tf.isBold -> 700
            else -> null
        }
        if (tf != null && Build.VERSION.SDK_INT < 28 && (tf.style and Typeface.BOLD) != 0) {
            n.style.fontWeight = 700
        }
        // Only centered and right/end gravity are recorded. Start, left and unset gravity give
        // null.
        n.style.align = when (v.gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.CENTER_HORIZONTAL -> "center"
            Gravity.END, Gravity.RIGHT -> "right"
            else -> null
        }
    }

    private fun image(v: ImageView, d: Double, n: ReplayNode) {
        n.kind = ReplayNode.Kind.IMAGE
        val drawable = v.drawable
        // With no drawable, the view falls back to a plain VIEW node that shows only its
        // background.
        if (drawable == null) {
            n.kind = ReplayNode.Kind.VIEW
            return
        }
        // Encoded lazily at the view's on-screen size.
        val w = v.width
        val h = v.height
        // The key joins the drawable's identity with its size, so the same drawable at a new size
        // gets a new key.
        n.imageKey = "${System.identityHashCode(drawable)}:$w:$h"
        // The lambda captures the drawable and the walk-time size, and nothing is encoded until it
        // is invoked.
        n.image = { Images.encode(drawable, w, h, d) }
    }

    /**
     * Only ColorDrawable and GradientDrawable produce a background. Other drawables leave the
     * style untouched.
     */
    private fun style(b: Drawable?, d: Double, s: ReplayStyle) {
        when (b) {
            is ColorDrawable -> s.background = ReplayColor.argb(b.color)
            is GradientDrawable -> {
                // GradientDrawable.getColor needs API 24, so older devices get no fill or radius.
                // Alpha 128 fades the color to about 0.5.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    b.color?.let { s.background = ReplayColor.argb(it.defaultColor).faded(b.alpha / 255.0) }
                    if (b.cornerRadius > 0f) s.radius = b.cornerRadius / d
                }
            }
            else -> Unit
        }
    }

    /**
     * The class and variation are split out with their masks. Text-class password variations and
     * the number-class password variation count as secure.
     */
    private fun isPassword(type: Int): Boolean {
        val cls = type and InputType.TYPE_MASK_CLASS
        val variation = type and InputType.TYPE_MASK_VARIATION
        return (cls == InputType.TYPE_CLASS_TEXT &&
            (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) ||
            (cls == InputType.TYPE_CLASS_NUMBER &&
                variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD)
    }

    /** Class-name-based checks. No hard dependency on optional modules. */
    private fun isA(v: View, name: String): Boolean {
        // Climbing the superclass chain lets a subclass match by its ancestor's name.
        var c: Class<*>? = v.javaClass
        while (c != null) {
            if (c.name == name) return true
            c = c.superclass
        }
        return false
    }

    /**
     * This is a case-sensitive substring test on the simple name, so "MapView" matches "Map".
     */
    private fun named(v: View, part: String): Boolean =
        v.javaClass.simpleName.contains(part)
}
