/*
 * Builds a survey card as a full-window overlay on an activity and rebuilds it for each question
 * the SurveyRun reports. show attaches the view to the decor view and then calls run.shown; draw
 * builds the card from run.done and run.question and picks a rating scale, a choice list or a text
 * field by question type. Every input writes into the shared answer field and calls refresh, which
 * enables Submit only while SurveyLogic accepts that answer. Submit and Skip redraw only when
 * run.answer or run.skip return true, and close hides the keyboard, detaches the view once and
 * then calls run.close.
 */
package com.cyrolin.metrics.surveys

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.cyrolin.metrics.ModeSurveyQuestion

/**
 * Survey card drawn as an overlay on the activity's window; every view
 * carries the mode-no-capture tag.
 */
@SuppressLint("ViewConstructor")
internal class SurveyView private constructor(context: Context, private val run: SurveyRun) :
    FrameLayout(context) {

    companion object {
        const val NO_CAPTURE = "mode-no-capture"
        /**
         * How long the thank-you text stays on screen before close runs.
         */
        const val THANKS_MS = 2500L

        /**
         * Attach the card to the activity's decor view. Returns null when the
         * window has no view group to carry it, or when the card closed while being built.
         */
        fun show(activity: Activity, run: SurveyRun): SurveyView? {
            // A null window, or a decor view that is not a ViewGroup, returns null before any view
            // is built, so run.shown is not called in that case.
            val root = activity.window?.decorView as? ViewGroup ?: return null
            val view = SurveyView(activity, run)
            if (view.removed) return null
            // The overlay fills the window so the card can be placed by gravity; only the card is
            // made clickable, and the outer frame sets no click handling of its own.
            root.addView(view, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            // Asks for insets right after attaching so the listener set in init pads the overlay
            // for the system bars straight away.
            view.requestApplyInsets()
            run.shown()
            return view
        }
    }

    /** Reports the view to accessibility services as a button. */
    private object ButtonRole : View.AccessibilityDelegate() {
        /**
         * Keeps the default node info but reports the class as Button, so plain TextView pills are
         * announced as buttons; a selected scale value is also reported as selected.
         */
        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            info.className = Button::class.java.name
            if (host.isSelected) info.isSelected = true
        }
    }

    /**
     * Read once at construction, so the colours below are fixed for the life of this view.
     */
    private val dark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES

    /**
     * Each colour takes its dark or light variant; go and goText style primary and selected pills,
     * while button and line style unselected ones.
     */
    private val bg = if (dark) 0xFF1F1F1F.toInt() else 0xFFFFFFFF.toInt()
    private val fg = if (dark) 0xFFF0F0F0.toInt() else 0xFF1A1A1A.toInt()
    private val muted = if (dark) 0xFFAAAAAA.toInt() else 0xFF555555.toInt()
    private val line = if (dark) 0xFF3A3A3A.toInt() else 0xFFD9D9D9.toInt()
    private val button = if (dark) 0xFF2A2A2A.toInt() else 0xFFF6F6F6.toInt()
    private val go = if (dark) 0xFFF0F0F0.toInt() else 0xFF1A1A1A.toInt()
    private val goText = if (dark) 0xFF1A1A1A.toInt() else 0xFFFFFFFF.toInt()

    private val card = LinearLayout(context).apply {
        tag = NO_CAPTURE
        orientation = LinearLayout.VERTICAL
        background = rounded(bg, 12f, stroke = line)
        val p = dp(16)
        setPadding(p, p, p, p)
        elevation = dp(8).toFloat()
        isClickable = true // swallow taps
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        // Falls back to "Survey" when the survey has no name.
        contentDescription = run.survey.name ?: "Survey"
    }

    /** Mutable answer state for the current question, read at submit time. */
    private var answer: Any? = null
    private var submit: TextView? = null
    /**
     * Lets remove detach only once, even when the close button and the delayed thank-you close
     * both reach it.
     */
    private var removed = false

    init {
        tag = NO_CAPTURE
        // The width is capped at 360dp and shrinks on narrow screens to keep the 16dp side
        // margins; for example, a 320dp-wide screen gives a 288dp card.
        val width = minOf(dp(360), resources.displayMetrics.widthPixels - dp(32))
        // The card always sits at the bottom; "left" and "center" are matched exactly, and any
        // other value, null included, puts it at the end edge.
        val gravity = Gravity.BOTTOM or when (run.survey.position) {
            "left" -> Gravity.START
            "center" -> Gravity.CENTER_HORIZONTAL
            else -> Gravity.END
        }
        addView(card, LayoutParams(width, LayoutParams.WRAP_CONTENT, gravity).apply {
            setMargins(dp(16), dp(16), dp(16), dp(16))
        })
        // Float above the keyboard while editing.
        setOnApplyWindowInsetsListener { v, insets ->
            val bottom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Asking for system bars and the IME together makes the bottom inset grow to the
                // keyboard height while it is open.
                insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime()).bottom
            } else {
                insets.systemWindowInsetBottom
            }
            val top = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                insets.getInsets(WindowInsets.Type.systemBars()).top
            } else {
                insets.systemWindowInsetTop
            }
            // Padding the full-window frame pushes the bottom-aligned card above the bars or
            // keyboard; the insets are returned unconsumed for other views.
            v.setPadding(0, top, 0, bottom)
            insets
        }
        // Runs after the card and the listener exist, so the first question or thank-you is
        // already built when show attaches the view.
        draw()
    }

    /**
     * The conversion truncates toward zero; for example, 16dp at density 2.625 gives 42px.
     */
    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    private fun rounded(fill: Int, r: Float, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            // The radius is given in dp and converted here, so callers pass 8f or 12f rather than
            // pixels.
            cornerRadius = dp(r.toInt()).toFloat()
            if (stroke != null) setStroke(dp(1), stroke)
        }

    private fun text(s: String, sp: Float, color: Int, bold: Boolean = false): TextView =
        TextView(context).apply {
            text = s
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            if (bold) setTypeface(Typeface.DEFAULT_BOLD)
            tag = NO_CAPTURE
        }

    /** A tappable pill with a 48dp minimum touch target. */
    private fun pill(label: String, primary: Boolean, onTap: () -> Unit): TextView =
        TextView(context).apply {
            tag = NO_CAPTURE
            text = label
            gravity = Gravity.CENTER
            minHeight = dp(48)
            minWidth = dp(48)
            setPadding(dp(12), 0, dp(12), 0)
            setTextColor(if (primary) goText else fg)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            // Primary pills are filled with go and have no stroke; the others use the button fill
            // with a line stroke, the same rule scale uses for selected values.
            background = rounded(if (primary) go else button, 8f, stroke = if (primary) null else line)
            isClickable = true
            isFocusable = true
            accessibilityDelegate = ButtonRole
            setOnClickListener { onTap() }
        }

    private fun draw() {
        // Clearing the views, answer and submit keeps nothing from the previous question in the
        // new layout or in refresh.
        card.removeAllViews()
        answer = null
        submit = null

        // done is checked before question, so the thank-you replaces the card with no footer, is
        // announced, and schedules close after THANKS_MS.
        if (run.done) {
            card.addView(text(run.thankYou, 15f, fg, bold = true))
            announceForAccessibility(run.thankYou)
            postDelayed({ close() }, THANKS_MS)
            return
        }
        val q = run.question
        // Neither done nor a question left means nothing to show, so the card closes at once.
        if (q == null) {
            close()
            return
        }

        // Header: question text (heading role) + close X.
        val head = LinearLayout(context).apply {
            tag = NO_CAPTURE
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.TOP
        }
        head.addView(text(q.text, 15f, fg, bold = true).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                isAccessibilityHeading = true
            }
        }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // Removing the background leaves only the glyph visible while keeping the pill's 48dp
        // touch target.
        head.addView(pill("×", false) { close() }.apply {
            contentDescription = "Close"
            background = null
        })
        card.addView(head)

        // The description is shown only when it is non-null and non-empty.
        q.description?.let {
            if (it.isNotEmpty()) {
                card.addView(text(it, 13f, muted), spaced(4))
            }
        }

        // Any type not listed here, null included, falls through to a free-text field.
        when (q.type) {
            "rating", "nps", "csat" -> scale(q)
            "multiple_choice", "single_choice" ->
                choices(q, multiple = q.type == "multiple_choice")
            else -> open(q)
        }

        // Footer: Skip (optional only) + Submit.
        val foot = LinearLayout(context).apply {
            tag = NO_CAPTURE
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
        }
        // Skip appears only for optional questions and redraws only when run.skip returns true.
        if (q.optional) {
            foot.addView(pill("Skip", false) {
                if (run.skip()) draw()
            }, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                .apply { marginEnd = dp(8) })
        }
        // Submit passes whatever answer holds; when run.answer accepts it, the keyboard is hidden
        // before draw removes the text field.
        val next = pill(run.button, true) {
            if (run.answer(answer)) {
                hideKeyboard()
                draw()
            }
        }
        submit = next
        foot.addView(next)
        card.addView(foot, spaced(12))

        // Runs after submit is set, so the new button starts enabled or disabled by how
        // SurveyLogic judges a null answer.
        refresh()
        announceForAccessibility(q.text)
    }

    private fun spaced(top: Int): LinearLayout.LayoutParams = LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(top) }

    /** Enables submit only while the current answer is acceptable. */
    private fun refresh() {
        // Returns without changes when there is no question; while submit is still null, the
        // enabled state and alpha are not set.
        val q = run.question ?: return
        val ok = SurveyLogic.answerable(q, answer)
        submit?.isEnabled = ok
        submit?.alpha = if (ok) 1f else 0.4f
    }

    private fun scale(q: ModeSurveyQuestion) {
        val values = q.answers
        // Wrap to two rows past six values.
        val rows = if (values.size > 6) {
            // More than six values split into two rows, with the first row taking the extra one;
            // for example, 11 values for 0 to 10 give rows of 6 and 5.
            val half = (values.size + 1) / 2
            listOf(values.take(half), values.drop(half))
        } else listOf(values)

        val pills = mutableListOf<TextView>()
        rows.forEach { row ->
            val r = LinearLayout(context).apply {
                tag = NO_CAPTURE
                orientation = LinearLayout.HORIZONTAL
            }
            row.forEach { v ->
                pills += pill(v.toString(), false) {
                    answer = v
                    pills.forEach { p -> p.isSelected = p.text == v.toString() }
                    // Selected = filled.
                    pills.forEach { p ->
                        p.background = rounded(
                            if (p.isSelected) go else button, 8f,
                            stroke = if (p.isSelected) null else line
                        )
                    }
                    pills.forEach { p -> p.setTextColor(if (p.isSelected) goText else fg) }
                    refresh()
                }.apply { contentDescription = "$v of ${values.last()}" }
                // Equal weights split each row's width evenly among its pills.
                r.addView(pills.last(), LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    .apply { marginEnd = dp(4) })
            }
            card.addView(r, spaced(8))
        }
        // The label row appears when either label is present; a missing label becomes empty text,
        // so the other one stays on its own side.
        if (!q.lowerLabel.isNullOrEmpty() || !q.upperLabel.isNullOrEmpty()) {
            val lab = LinearLayout(context).apply {
                tag = NO_CAPTURE
                orientation = LinearLayout.HORIZONTAL
            }
            lab.addView(text(q.lowerLabel ?: "", 12f, muted),
                LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            lab.addView(text(q.upperLabel ?: "", 12f, muted).apply { gravity = Gravity.END },
                LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            card.addView(lab, spaced(4))
        }
    }

    private fun field(hintText: String, onText: (String) -> Unit): EditText =
        EditText(context).apply {
            hint = hintText
            setTextColor(fg)
            setHintTextColor(muted)
            minHeight = dp(48)
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
            background = rounded(button, 8f, stroke = line)
            setPadding(dp(12), dp(8), dp(12), dp(8))
            tag = NO_CAPTURE
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
                override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
                // Passes the full text after every edit, with null turned into an empty string.
                override fun afterTextChanged(s: Editable?) = onText(s?.toString() ?: "")
            })
        }

    private fun choices(q: ModeSurveyQuestion, multiple: Boolean) {
        // picked holds the checked labels, while other and otherOn track the Other option; the
        // closures below share all three.
        val picked = mutableSetOf<String>()
        var other = ""
        var otherOn = false
        val group = if (multiple) LinearLayout(context).apply {
            tag = NO_CAPTURE
            orientation = LinearLayout.VERTICAL
        } else RadioGroup(context).apply { tag = NO_CAPTURE }

        // Typed Other text is added only while Other is checked and not blank. Multiple mode gives
        // a list, or null when empty; single mode gives the first item or null. For example, with
        // Other checked and "Blue" typed, RadioGroup has unchecked the previous radio, so answer
        // is "Blue".
        fun update() {
            val all = picked.toMutableList()
            if (otherOn && other.isNotBlank()) all += other
            answer = if (multiple) all.ifEmpty { null } else all.firstOrNull()
            refresh()
        }

        // Stays hidden until Other is checked; every edit stores the text and rebuilds the answer.
        val otherField = field("Other") { other = it; update() }.apply {
            visibility = View.GONE
        }

        fun option(label: String, isOther: Boolean): View {
            val b = if (multiple) CheckBox(context) else RadioButton(context)
            return b.apply {
                text = label
                setTextColor(fg)
                minHeight = dp(48)
                tag = NO_CAPTURE
                // Radio groups need unique non-zero ids.
                if (!multiple) id = View.generateViewId()
                setOnCheckedChangeListener { _, on ->
                    if (isOther) {
                        otherOn = on
                        otherField.visibility = if (on) View.VISIBLE else View.GONE
                    } else if (on) {
                        // Single mode clears picked before adding, so it holds at most one label.
                        if (!multiple) picked.clear()
                        picked += label
                    } else picked -= label
                    // In single mode, picking a normal option hides the Other field and drops its
                    // text from the answer; the text stays in other and returns if Other is
                    // checked again.
                    if (!multiple && on && !isOther) {
                        otherField.visibility = View.GONE
                        otherOn = false
                    }
                    update()
                }
            }
        }
        // Duplicate labels share one entry in the picked set.
        q.choices.forEach { group.addView(option(it, false)) }
        if (q.otherChoice) group.addView(option("Other", true))
        card.addView(group, spaced(8))
        // The Other field sits below the group, not inside it.
        card.addView(otherField, spaced(4))
    }

    private fun open(q: ModeSurveyQuestion) {
        val field = field("Your answer") {
            // Every edit stores the raw text, including an empty string once cleared; SurveyLogic
            // decides whether it is acceptable.
            answer = it
            refresh()
        }.apply { minLines = 2 }
        card.addView(field, spaced(8))
    }

    private fun hideKeyboard() {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(windowToken, 0)
    }

    private fun close() {
        // The keyboard is hidden and the view detached before run.close is told the card has
        // closed.
        hideKeyboard()
        remove()
        run.close()
    }

    /**
     * This is public and idempotent, so it can be called from outside as well as from close.
     */
    fun remove() {
        if (removed) return
        removed = true
        (parent as? ViewGroup)?.removeView(this)
    }
}
