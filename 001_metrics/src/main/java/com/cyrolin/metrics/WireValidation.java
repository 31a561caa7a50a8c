/*
 * Checks an event map against chosen limits read from two bundled JSON schemas; it is not a
 * general schema validator. Both schemas load at class initialization, and a failure throws
 * ExceptionInInitializerError. String lengths are measured in UTF-8 bytes. event returns false at
 * the first failed check, and optional fields that are absent pass.
 */
package com.cyrolin.metrics;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Checks events against the bundled JSON schemas. */
final class WireValidation {
    private static final Map<String, Object> EVENT = read("capture-event.schema.json");
    private static final Map<String, Object> COMMON = read("common.schema.json");

    private WireValidation() {}
    @SuppressWarnings("unchecked") private static Map<String, Object> object(Object value) {
        return (Map<String, Object>) value;
    }
    private static Map<String, Object> read(String name) {
        try (var input = WireValidation.class.getResourceAsStream(name)) {
            return object(Json.parse(new String(Objects.requireNonNull(input).readAllBytes(), StandardCharsets.UTF_8)));
        } catch (Exception error) { throw new ExceptionInInitializerError(error); }
    }
    private static Object get(Map<String, Object> root, String... path) {
        Object value = root; for (String key : path) value = object(value).get(key); return value;
    }
    private static int number(Object value) { return ((Number) value).intValue(); }
    /**
     * Null or non-String values fail; the limit counts UTF-8 bytes.
     */
    private static boolean string(Object value, int limit) {
        return value instanceof String text && text.getBytes(StandardCharsets.UTF_8).length <= limit;
    }
    static boolean groupName(Object name) {
        return string(name, number(get(COMMON, "$defs", "string_map", "propertyNames", "maxLength")));
    }
    /**
     * Passes only for a map of at most limit entries, whose keys are non-empty strings within the
     * group-name limit and whose values are strings within the value limit.
     */
    private static boolean stringMap(Object value, int limit) {
        if (!(value instanceof Map<?, ?> map) || map.size() > limit) return false;
        Map<String, Object> definition = object(get(COMMON, "$defs", "string_map"));
        return map.entrySet().stream().allMatch(pair -> pair.getKey() instanceof String key
            && !key.isEmpty() && groupName(key)
            && string(pair.getValue(), number(get(definition, "additionalProperties", "maxLength"))));
    }
    static boolean event(Map<String, Object> event) {
        if (!string(event.get("timestamp"), number(get(COMMON, "$defs", "timestamp", "maxLength")))) return false;
        Map<String, Object> context = object(event.get("context"));
        // These three context entries must be present as strings.
        for (String required : new String[]{"library", "library_version", "platform"})
            if (!(context.get(required) instanceof String)) return false;
        Map<String, Object> fields = object(get(EVENT, "properties", "context", "properties"));
        for (var field : context.entrySet()) {
            // Only context fields the schema lists are checked; unknown keys pass.
            if (!fields.containsKey(field.getKey())) continue;
            Map<String, Object> definition = object(fields.get(field.getKey()));
            Object value = field.getValue();
            if ("string".equals(definition.get("type")) && !string(value, number(definition.get("maxLength"))))
                return false;
            if ("integer".equals(definition.get("type"))) {
                // Double and Float are rejected even when whole, such as 3.0.
                if (!(value instanceof Number) || value instanceof Double || value instanceof Float) return false;
                java.math.BigDecimal n = new java.math.BigDecimal(value.toString());
                // Other Number types with a fractional part, such as a BigDecimal 3.5, fail on
                // scale. Bounds come from the schema's minimum and maximum.
                if (n.scale() > 0 || n.compareTo(new java.math.BigDecimal(definition.get("minimum").toString())) < 0
                    || n.compareTo(new java.math.BigDecimal(definition.get("maximum").toString())) > 0) return false;
            }
            if ("array".equals(definition.get("type"))) {
                if (!(value instanceof List<?> list) || list.size() > number(definition.get("maxItems"))) return false;
                for (Object item : list) if (!string(item, number(get(definition, "items", "maxLength")))) return false;
            }
            // Any field defined by a $ref is checked as a string map.
            if (definition.containsKey("$ref")
                && !stringMap(value, number(definition.get("maxProperties")))) return false;
        }
        // consent and sub_ids are checked only when present.
        for (String field : new String[]{"consent", "sub_ids"})
            if (event.containsKey(field)
                && !stringMap(event.get(field), number(get(EVENT, "properties", field, "maxProperties")))) return false;
        // A present cookieless entry must be a String; a null value fails.
        return !event.containsKey("cookieless") || event.get("cookieless") instanceof String;
    }
}
