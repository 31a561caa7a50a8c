/*
 * Turns a captured navigation URL and referrer into an attribution record, and removes ad-click
 * parameters when ads are not allowed. query splits the url into head, raw items and fragment
 * tail, while decode and itemName percent-decode names and values. parse sorts each parameter into
 * params, utm, click ids and sub ids, and calls stripParams when ads are off. stripAds applies the
 * same removal to a record that is already built, and hasSource tests whether a record carries any
 * attribution.
 */
package com.cyrolin.metrics

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * Helpers that turn a navigation URL into an attribution record and strip ad-click parameters from
 * records and URLs.
 */
object Touch {
    // Third-party ad-click identifiers; only recorded as click ids when ads are allowed.
    val adClickIds = listOf(
        "gclid", "gbraid", "wbraid", "fbclid", "ttclid", "msclkid", "li_fat_id", "twclid", "rdt_cid", "epik", "sccid",
    )

    /**
     * Our own click id parameter, captured as `click_id` when ads are allowed.
     */
    const val CLICK_ID_PARAM = "mclid"

    // All ad-click parameter names, ours included; removed from the url and params when ads are not allowed.
    val adParamNames: Set<String> = (adClickIds + CLICK_ID_PARAM).toSet()

    /**
     * Case-insensitive: it matches sub, subid, sub_id, sub1, sub-id-2, aff_sub3 and aff_sub_id,
     * but not subscription.
     */
    fun isSubId(name: String): Boolean = name.matches(Regex("(?i)^(aff_)?sub[_-]?(id)?[_-]?\\d*$"))

    // head = url before the `?`, items = the raw (undecoded) query split on `&`,
    // tail = the rest of the url from the `#fragment` on (empty when there is none).
    private class Query(val head: String, val items: List<String>, val tail: String)

    // Null when there is no query, or when a fragment comes before the `?`.
    private fun query(url: String): Query? {
        val q = url.indexOf('?')
        val hash = url.indexOf('#')
        // For a/b?x=1#f, q is 3 and hash is 7, so the query is x=1 and the tail is #f. For a#f?x=1,
        // hash 1 comes before q 3, so the result is null.
        if (q < 0 || (hash in 0..<q)) return null
        val end = if (hash > q) hash else url.length
        val raw = url.substring(q + 1, end)
        // An empty query such as a? yields no items, so a trailing ? is not read as one empty
        // parameter.
        return Query(url.substring(0, q), if (raw.isEmpty()) emptyList() else raw.split('&'), url.substring(end))
    }

    /** Percent-decodes [s] as UTF-8; null on a malformed escape or invalid UTF-8. */
    fun decode(s: String): String? {
        // Input without % is returned as-is and skips the UTF-8 check; + is never touched here.
        if ('%' !in s) return s
        // Works on UTF-8 bytes, so non-ASCII characters outside escapes are copied through byte by
        // byte.
        val b = s.toByteArray(Charsets.UTF_8)
        val o = ByteArrayOutputStream(b.size)
        var i = 0
        while (i < b.size) {
            val c = b[i].toInt() and 0xff
            if (c == '%'.code) {
                // Two bytes must follow the %: for ab%4 the size is 4 and i is 2, so i+2 reaches
                // the end and the result is null.
                if (i + 2 >= b.size) return null
                val h = Character.digit(b[i + 1].toInt().toChar(), 16)
                val l = Character.digit(b[i + 2].toInt().toChar(), 16)
                if (h < 0 || l < 0) return null
                // For example, %C3%A9 writes the bytes 0xC3 and 0xA9, which decode to é below.
                o.write(h * 16 + l)
                i += 3
            } else {
                o.write(c)
                i++
            }
        }
        // REPORT makes invalid sequences throw instead of becoming replacement characters, so they
        // end as null.
        val dec = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return try {
            dec.decode(ByteBuffer.wrap(o.toByteArray())).toString()
        } catch (_: CharacterCodingException) {
            null
        }
    }

    private fun itemName(item: String): String {
        // An item with no = is used whole as the name, e.g. flag.
        val k = item.substringBefore('=')
        return decode(k) ?: k // an undecodable key is kept raw
    }

    /**
     * Builds the {ts,url,referrer,params,…} record from a captured navigation. Parameter names are compared
     * lowercased. Ad click ids are attached only when [ads] is true; otherwise ad parameters are removed
     * from params and url.
     */
    fun parse(url: String, referrer: String, ads: Boolean, at: Long): Map<String, Any> {
        val pm = linkedMapOf<String, String>()
        val utm = linkedMapOf<String, String>()
        val click = linkedMapOf<String, String>()
        val subs = linkedMapOf<String, String>()
        var cid = "" // our click id, captured here; attached only if ads are allowed below
        for (p in query(url)?.items.orEmpty()) {
            // Keys and values are percent-decoded per component, after the split on `&`/`=`.
            val k = itemName(p)
            // `+` is read as a space in values; a value that cannot be decoded is kept raw.
            val raw = p.substringAfter('=', "")
            val v = decode(raw.replace('+', ' ')) ?: raw
            // Repeated names are joined with commas, so a=1&a=2 gives a as 1,2. Names keep their
            // exact case here, so A and a stay apart.
            pm[k] = pm[k]?.let { "$it,$v" } ?: v
            if (v.isEmpty()) continue
            val lk = k.lowercase()
            // First match wins, so a name is filed in at most one group; the utm, click and sub
            // maps keep the last value of a repeated name.
            when {
                lk.startsWith("utm_") -> utm[lk] = v
                lk in adClickIds -> click[lk] = v // ads only: the raw ad click id
                lk == CLICK_ID_PARAM -> cid = v // ads only: our click id
                isSubId(k) -> subs[lk] = v
            }
        }
        // Built in insertion order, so ts, url, referrer and params always lead the record.
        val t = linkedMapOf<String, Any>(
            "ts" to at,
            "url" to url, // ad params stripped below when ads are not allowed
            "referrer" to referrer,
            "params" to (if (ads) pm else pm.filterKeys { it.lowercase() !in adParamNames }),
        )
        if (utm.isNotEmpty()) t["utm"] = utm
        if (subs.isNotEmpty()) t["sub_ids"] = subs
        if (ads) {
            // Ad click identifiers are attached only when ads are allowed; utm_*/sub_* always ride along.
            if (click.isNotEmpty()) t["click_ids"] = click
            if (cid.isNotEmpty()) t["click_id"] = cid
        } else {
            // Only this branch rewrites url; when ads are allowed it stays exactly as captured.
            t["url"] = stripParams(url, adParamNames)
        }
        return t
    }

    // True when the record carries utm params, click ids, sub ids or a non-empty referrer.
    fun hasSource(t: Map<String, Any?>): Boolean {
        // Tests presence, not content, so an empty map under one of these keys would still count;
        // parse never adds an empty one.
        return t["utm"] != null || t["click_ids"] != null || t["click_id"] != null || t["sub_ids"] != null ||
            (t["referrer"] as? String).orEmpty().isNotEmpty()
    }

    // Removes every query param whose decoded, lowercased name is in [names]; the fragment is kept.
    // Returns the url unchanged when there is no query or nothing to strip.
    fun stripParams(url: String, names: Set<String>): String {
        val q = query(url) ?: return url // also covers a fragment before the query: untouched
        // Items are kept raw, so the surviving parameters keep their original encoding and order.
        val kept = q.items.filter { itemName(it).lowercase() !in names }
        if (kept.size == q.items.size) return url
        // When every item is stripped the ? goes too, e.g. a?gclid=1#f becomes a#f.
        return q.head + (if (kept.isEmpty()) "" else "?" + kept.joinToString("&")) + q.tail
    }

    // Removes ad params from a record's `params` and `url`, and drops its click id fields.
    fun stripAds(t: Map<String, Any?>): Map<String, Any?> {
        // Copies the top-level map, so the caller's record is left as it was; params and url are
        // replaced with new values rather than edited in place.
        val out = LinkedHashMap(t)
        (t["params"] as? Map<*, *>)?.let { m -> out["params"] = m.filterKeys { (it?.toString() ?: "").lowercase() !in adParamNames } }
        (t["url"] as? String)?.let { u -> out["url"] = stripParams(u, adParamNames) }
        // Removed whatever ads flag the record was built with.
        out.remove("click_ids")
        out.remove("click_id")
        return out
    }
}
