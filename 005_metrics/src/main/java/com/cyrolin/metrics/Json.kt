package com.cyrolin.metrics

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** The JSON reader for stored values and server replies. */
internal val JSON: Json = Json

/** The object [s] holds, or null for null, invalid or non-object input. */
internal fun parseObject(s: String?): JsonObject? {
    if (s == null) return null
    return try {
        JSON.parseToJsonElement(s) as? JsonObject
    } catch (_: Throwable) {
        null
    }
}

/** A string or other primitive field as text; null when absent, JSON null or not a primitive. */
internal fun str(o: JsonObject, k: String): String? = (o[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

internal fun obj(o: JsonObject, k: String): JsonObject? = o[k] as? JsonObject

internal fun long(o: JsonObject, k: String): Long? = (o[k] as? JsonPrimitive)?.longOrNull

// The receiver forms share the JVM signatures of the forms above, hence the other JVM names.
@JvmName("strOf")
internal fun JsonObject.str(k: String): String? = str(this, k)

@JvmName("objOf")
internal fun JsonObject.obj(k: String): JsonObject? = obj(this, k)

@JvmName("longOf")
internal fun JsonObject.long(k: String): Long? = long(this, k)

/** Caller-supplied properties as JSON, in their order; null gives an empty map. */
internal fun jsonMap(m: Map<String, Any?>?): Map<String, JsonElement> {
    val out = LinkedHashMap<String, JsonElement>()
    m?.forEach { (k, v) -> out[k] = element(v) }
    return out
}

internal fun Map<String, Any?>.toJson(): JsonObject = JsonObject(jsonMap(this))

private fun element(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is Boolean -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is String -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k.toString() to element(x) })
    is List<*> -> JsonArray(v.map { element(it) })
    is Array<*> -> JsonArray(v.map { element(it) })
    else -> JsonPrimitive(v.toString())
}

/** A JSON value back as Boolean, String, Long or Double, Map, List, or null. */
internal fun fromJson(e: JsonElement?): Any? = when (e) {
    null, JsonNull -> null
    is JsonObject -> e.mapValues { fromJson(it.value) }
    is JsonArray -> e.map { fromJson(it) }
    is JsonPrimitive -> when {
        e.isString -> e.content
        else -> e.booleanOrNull ?: e.longOrNull ?: e.doubleOrNull ?: e.content
    }
}
