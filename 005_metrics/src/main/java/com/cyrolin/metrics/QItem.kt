/*
 * Represents one queued request and converts it to and from a compact JSON object with the keys i,
 * r, d, n and t, which the queue keeps as a JSON array in its store.
 */
package com.cyrolin.metrics

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** A composed, not-yet-sent request: its route and its JSON body. */
class QItem(
    val id: String,
    val route: Route,
    val data: JsonObject,
    var attempts: Int = 0,
    var notBefore: Long = 0L,
) {
    /**
     * "t" is written only when notBefore is positive, and fromJson reads a missing "t" as 0, so
     * the value survives a round trip.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("i", id)
        put("r", route.wire)
        put("d", data)
        put("n", attempts)
        if (notBefore > 0) put("t", notBefore)
    }

    companion object {
        /**
         * Returns null when the element is not an object, the id lookup gives null, or "d" is not
         * an object, so Queue.load's mapNotNull drops such entries; a bad "n" or "t" falls back to
         * 0.
         */
        fun fromJson(o: JsonElement): QItem? {
            if (o !is JsonObject) return null
            val i = str(o, "i") ?: return null
            // Any route letter other than "i", including a missing one, becomes EVENTS.
            val route = if (str(o, "r") == "i") Route.IDENTITY else Route.EVENTS
            val data = o["d"] as? JsonObject ?: return null
            val n = (o["n"] as? JsonPrimitive)?.intOrNull ?: 0
            val t = (o["t"] as? JsonPrimitive)?.longOrNull ?: 0L
            return QItem(i, route, data, n, t)
        }
    }
}
