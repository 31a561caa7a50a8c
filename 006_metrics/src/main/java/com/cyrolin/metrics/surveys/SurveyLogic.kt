/*
 * Turns raw survey maps into ModeSurvey objects, decides whether a survey may be shown, and checks
 * and shapes answers into event properties. Nothing here keeps per-user state: eligible reads a
 * SurveyMemory and a caller-supplied millisecond time, so callers must record views and
 * completions in that memory themselves. Every answer passes through cleanAnswer before answerable
 * checks it or responseProps sends it.
 */
package com.cyrolin.metrics.surveys

import android.os.Handler
import android.os.Looper
import com.cyrolin.metrics.ModeSurvey
import com.cyrolin.metrics.ModeSurveyQuestion
import kotlin.math.floor

/** Survey eligibility, frequency and answer shaping; holds no per-user state
 * (callers pass time + memory). */
object SurveyLogic {
    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000), used to turn day counts into spans comparable
     * with timestamps.
     */
    private const val DAY_MS = 86_400_000L

    /** Question types with built-in rendering. */
    val DRAWN: Set<String> =
        setOf("nps", "csat", "rating", "single_choice", "multiple_choice", "open")

    /**
     * Answer strings are trimmed, then cut to this many characters.
     */
    const val MAX_ANSWER_CHARS = 5000
    /** Largest integer a double holds exactly. */
    const val MAX_COUNT = 9007199254740991L

    /**
     * Returns null for anything that is not a whole number from 1 to maximum; e.g. 3.0 gives 3,
     * while 2.5, 0 and non-numbers give null.
     */
    fun positiveInteger(value: Any?, maximum: Long = MAX_COUNT): Long? {
        val n = (value as? Number)?.toDouble() ?: return null
        if (n.isInfinite() || n.isNaN() || n < 1 || n > maximum || n != floor(n)) return null
        return n.toLong()
    }

    /**
     * A max_times outside 1..1000 gives null, which eligible treats as no limit.
     */
    fun maxTimes(survey: Map<String, Any?>): Long? =
        positiveInteger((survey["frequency"] as? Map<*, *>)?.get("max_times"), 1000)

    /**
     * Only surveys with a valid max_times or a repeat_days in 1..3650 carry an iteration property.
     */
    fun counted(survey: Map<String, Any?>): Boolean =
        maxTimes(survey) != null ||
            positiveInteger((survey["frequency"] as? Map<*, *>)?.get("repeat_days"), 3650) != null

    /**
     * Created on the first off-main call only.
     */
    private val main by lazy { Handler(Looper.getMainLooper()) }
    /** Runs `work` synchronously when already on the main thread, else posts
     * it to the main looper. */
    fun onMain(work: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) work() else main.post { work() }
    }

    /**
     * Returns null when the input is not a map, has no string id or lacks a questions list; a
     * single question without a string id or type is dropped, not the whole survey.
     */
    fun parse(raw: Any?): ModeSurvey? {
        val o = raw as? Map<*, *> ?: return null
        val id = o["id"] as? String ?: return null
        val qs = (o["questions"] as? List<*>)?.mapNotNull { item ->
            val q = item as? Map<*, *> ?: return@mapNotNull null
            ModeSurveyQuestion(
                id = q["id"] as? String ?: return@mapNotNull null,
                type = q["type"] as? String ?: return@mapNotNull null,
                text = q["text"] as? String ?: "",
                description = q["description"] as? String,
                choices = (q["choices"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                scale = (q["scale"] as? Number)?.toInt(),
                lowerLabel = q["lower_label"] as? String,
                upperLabel = q["upper_label"] as? String,
                optional = q["optional"] == true,
                otherChoice = q["other_choice"] == true,
            )
        } ?: return null
        // The original map is kept as raw so frequency, url and flag rules can be read later.
        @Suppress("UNCHECKED_CAST")
        return ModeSurvey(id, o["name"] as? String, o["type"] as? String ?: "popover",
            qs, o["button_text"] as? String, o["thank_you"] as? String, o["position"] as? String,
            o as Map<String, Any?>)
    }

    /**
     * nps gives 0..10 and csat 1..5; otherwise a missing or zero scale means 5 and others are
     * clamped, so 15 gives 1..10 and 1 gives 1..2.
     */
    fun scale(q: ModeSurveyQuestion): List<Int> = when (q.type) {
        "nps" -> (0..10).toList()
        "csat" -> (1..5).toList()
        else -> (1..(q.scale ?: 5).let { if (it == 0) 5 else it.coerceIn(2, 10) }).toList()
    }

    /** Matches `target` against the survey's URL rule; no rule matches everything. */
    fun urlMatches(survey: Map<String, Any?>, target: String): Boolean {
        // With no url rule every target matches; a rule without a string value or with an unknown
        // op matches nothing.
        val rule = survey["url"] as? Map<*, *> ?: return true
        val value = rule["value"] as? String ?: return false
        return when (rule["op"]) {
            "exact" -> target == value
            "contains" -> target.contains(value)
            "starts_with" -> target.startsWith(value)
            // A pattern that cannot compile simply never matches.
            "regex" -> try {
                Regex(value).containsMatchIn(target)
            } catch (_: Exception) {
                false
            }
            else -> false
        }
    }

    /**
     * Checks run in order: URL, feature flag, completion cap, repeat interval, then global wait
     * since the last survey; the first failure returns false.
     */
    fun eligible(
        survey: Map<String, Any?>,
        targets: List<String>,
        flag: (String) -> Any?,
        memory: SurveyMemory,
        at: Long,
    ): Boolean {
        // Eligible only if at least one URL candidate matches.
        if (targets.none { urlMatches(survey, it) }) return false
        if (survey["flag"] is Map<*, *>) {
            val f = survey["flag"] as Map<*, *>
            val key = f["key"] as? String ?: return false
            // A missing or null value means the flag only has to be truthy, not equal to a value.
            val want: Any? = if (f.containsKey("value") && f["value"] != null) f["value"] else true
            val have = flag(key)
            val ok = if (want == true) truthy(have) else same(have, want)
            if (!ok) return false
        }
        val freq = survey["frequency"] as? Map<*, *> ?: emptyMap<Any?, Any?>()
        val id = survey["id"] as? String ?: return false
        // A survey seen but with no recorded count counts as one completion.
        maxTimes(survey)?.let { if (memory.count(id) >= it) return false }
        memory.seen[id]?.let {
            // Once seen, a missing or zero repeat_days blocks it for good; with 7, a view 3 days
            // ago still blocks.
            val repeat = (freq["repeat_days"] as? Number)?.toDouble() ?: 0.0
            if (repeat == 0.0 || at - it < repeat * DAY_MS) return false
        }
        val wait = (freq["wait_days"] as? Number)?.toDouble() ?: 0.0
        // last is shared by all surveys, and 0 means none has been shown, so the wait is skipped.
        if (wait > 0 && memory.last != 0L && (at - memory.last) < wait * DAY_MS) return false
        return true
    }

    private fun truthy(v: Any?): Boolean = when (v) {
        null, false -> false
        is String -> v.isNotEmpty()
        is Number -> v.toDouble() != 0.0
        else -> true
    }

    /**
     * Compares numbers by value, so 1 and 1.0 match.
     */
    private fun same(a: Any?, b: Any?): Boolean =
        if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

    /**
     * Whole doubles become Long (4.0 gives 4); empty strings, lists with no non-empty strings,
     * infinities and NaN become null.
     */
    fun cleanAnswer(a: Any?): Any? = when (a) {
        is Number -> {
            val d = a.toDouble()
            if (d.isInfinite() || d.isNaN()) null
            else if (d == floor(d)) d.toLong() else d
        }
        is String -> a.trim().take(MAX_ANSWER_CHARS).takeIf { it.isNotEmpty() }
        is List<*> -> a.map { (it as? String)?.trim()?.take(MAX_ANSWER_CHARS) ?: "" }
            .filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }
        else -> null
    }

    fun surveyProps(survey: ModeSurvey, iteration: Long? = null): Map<String, Any> {
        val p = linkedMapOf<String, Any>("\$survey_id" to survey.id)
        survey.name?.takeIf { it.isNotEmpty() }?.let { p["\$survey_name"] = it }
        if (counted(survey.raw)) {
            // A missing or invalid iteration falls back to 1.
            p["\$survey_iteration"] = positiveInteger(iteration) ?: 1L
        }
        return p
    }

    fun responseProps(
        survey: ModeSurvey,
        answers: Map<String, Any?>,
        iteration: Long? = null,
    ): Map<String, Any> {
        // Only questions in the survey are read, so extra answer keys are ignored; insertion order
        // keeps survey keys first.
        val p = LinkedHashMap<String, Any>(surveyProps(survey, iteration))
        for (q in survey.questions) {
            cleanAnswer(answers[q.id])?.let { p["\$survey_response_${q.id}"] = it }
        }
        return p
    }

    fun answerable(q: ModeSurveyQuestion, answer: Any?): Boolean {
        // A missing or empty answer passes only for optional questions.
        val a = cleanAnswer(answer) ?: return q.optional
        return when (q.type) {
            "open" -> a is String
            // other_choice answers carry non-choice text by design.
            "single_choice" -> a is String && (q.otherChoice || q.choices.contains(a))
            "multiple_choice" -> a is List<*> &&
                a.all { q.otherChoice || q.choices.contains(it) }
            // Must be a valid scale value, not merely a number.
            else -> a is Number && a.toDouble() == floor(a.toDouble()) && scale(q).contains(a.toInt())
        }
    }
}
