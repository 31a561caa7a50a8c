package com.cyrolin.metrics

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The trimmed, cleaned landing URL, or null when it does not parse. */
fun cleanLandingUrl(url: String?): String? {
    return if (AppUrl.parse(url) == null) null else Clean.text(url!!.trim())
}

/**
 * The address with the given params removed, matched by name as written or
 * lowercased. "click_id" matches "Click_ID"; "m.click_id" stays untouched.
 * Unparseable addresses survive untouched.
 */
fun String.stripParams(names: Collection<String>): String {
    val u = AppUrl.parse(this) ?: return this
    if (u.query.isEmpty()) return this // never rewrite an address that was already clean
    val kept = u.pairs()
        .filter { it.first !in names && it.first.lowercase() !in names }
        .map { it.third }
    // With no pairs left the "?" is dropped too; the fragment is reattached after the query.
    return (if (kept.isEmpty()) u.base else "${u.base}?${kept.joinToString("&")}") + u.fragment
}

/**
 * Param names treated as ad identifiers: the known ad click ids, "mclid",
 * and the given [cid] names.
 */
fun adParams(cid: List<String>): List<String> =
    Wire.AD_CLICK_IDS + Wire.CLICK_ID_PARAM + cid

fun strings(m: Map<String, String>): JsonObject = JsonObject(m.mapValues { JsonPrimitive(it.value) })

/**
 * Parses a landing URL into a [Touch]: every query param, plus the utm,
 * ad click id, click id and sub id fields derived from them. Unless [ads]
 * is set, ad identifiers are removed from the result.
 */
fun parseTouch(
    href: String,
    referrer: String,
    ts: Long,
    ads: Boolean,
    sub: List<String> = emptyList(),
    cid: List<String> = emptyList(),
): Touch {
    val params = linkedMapOf<String, String>()
    val utm = linkedMapOf<String, String>()
    val clickIds = linkedMapOf<String, String>()
    val subIds = linkedMapOf<String, String>()
    var clickId = ""
    for ((k, v) in AppUrl.parse(href)?.pairs() ?: emptyList()) {
        // Repeated keys join with commas, so "?a=1&a=2" stores "1,2". Empty values are kept here
        // but never classified.
        params[k] = params[k]?.let { "$it,$v" } ?: v
        if (v.isEmpty()) continue
        val key = k.lowercase()
        // The first matching branch wins, so a utm_ key never becomes a sub id; cid and sub match
        // the key as written, not lowercased.
        when {
            key.startsWith("utm_") -> utm[key] = v
            key in Wire.AD_CLICK_IDS -> clickIds[key] = v
            // When several click id params appear, the last non-empty one wins.
            key == Wire.CLICK_ID_PARAM || k in cid -> clickId = v
            Wire.SUB_ID_PATTERN.matches(k) || k in sub -> subIds[key] = v
        }
    }
    val base = Touch(
        ts, href, referrer, params,
        utm = utm.takeIf { it.isNotEmpty() },
        subIds = subIds.takeIf { it.isNotEmpty() },
        clickIds = clickIds.takeIf { it.isNotEmpty() },
        clickId = clickId.takeIf { it.isNotEmpty() },
    )
    // Passing cid strips the configured click id names from url and params, not just the known ad
    // ids.
    return if (ads) base else base.withoutAds(cid)
}
