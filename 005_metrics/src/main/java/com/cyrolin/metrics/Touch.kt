/*
 * Touch records one landing hit: its timestamp, URL, referrer, every query param and optional
 * campaign maps. toJson and fromJson convert it to and from a JsonObject. withoutAds combines
 * adParams and stripParams to drop ad identifiers from both the URL and params.
 */
package com.cyrolin.metrics

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class Touch(
    val ts: Long,
    val url: String,
    val referrer: String,
    val params: Map<String, String>,
    val utm: Map<String, String>? = null,
    val clickIds: Map<String, String>? = null,
    val subIds: Map<String, String>? = null,
    val clickId: String? = null,
) {
    fun toJson(): JsonObject = JsonObject(buildMap<String, JsonElement> {
        put("ts", JsonPrimitive(ts))
        put("url", JsonPrimitive(url))
        put("referrer", JsonPrimitive(referrer))
        put("params", strings(params))
        // Null maps are left out rather than written empty, under the snake_case keys shown.
        utm?.let { put("utm", strings(it)) }
        clickIds?.let { put("click_ids", strings(it)) }
        subIds?.let { put("sub_ids", strings(it)) }
        clickId?.let { put("click_id", JsonPrimitive(it)) }
    })

    /** True when the hit carries any campaign field or a referrer with a host. */
    fun hasSource(): Boolean =
        utm != null || clickIds != null || subIds != null || clickId != null ||
            !AppUrl.parse(referrer)?.host.isNullOrEmpty()

    /** The same arrival with every configured ad click id removed. */
    fun withoutAds(cid: List<String>): Touch {
        // Names match as written or lowercased, so if drop holds "x_id", a param "X_ID" is also
        // removed.
        val drop = adParams(cid)
        // ts, referrer, utm and subIds are kept; clickIds and clickId are always cleared.
        return copy(
            url = url.stripParams(drop),
            params = params.filterKeys { it !in drop && it.lowercase() !in drop },
            clickIds = null, clickId = null,
        )
    }

    companion object {
        fun fromJson(o: JsonObject?): Touch? = o?.let {
            // A missing ts becomes 0 and a missing url or referrer becomes ""; only params falls
            // back to an empty map.
            Touch(
                ts = it.long("ts") ?: 0,
                url = it.str("url").orEmpty(),
                referrer = it.str("referrer").orEmpty(),
                params = it.map("params") ?: emptyMap(),
                utm = it.map("utm"),
                clickIds = it.map("click_ids"),
                subIds = it.map("sub_ids"),
                clickId = it.str("click_id"),
            )
        }

        /**
         * Nested objects and arrays become ""; a JSON null, being a JsonPrimitive, becomes "null".
         */
        private fun JsonObject.map(k: String): Map<String, String>? = obj(k)?.mapValues { (_, v) ->
            (v as? JsonPrimitive)?.content ?: ""
        }
    }
}
