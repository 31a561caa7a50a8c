/*
 * Loads two bundled JSON resources at class initialization and offers typed lookups by key path
 * into the first one. A load failure surfaces as ExceptionInInitializerError. Event and property
 * names are found by comparing the stored name without its first character. The same lookups drive
 * request rules: id validity, bot detection, choosing an automatic HTTP event, and turning
 * response statuses into delivery actions and retry delays.
 */
package com.cyrolin.metrics;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/** Static view over the shared contract JSON. No field list is maintained here. */
public final class Contract {
    private static final Map<String, Object> REGISTRY = load("sdk.json");
    private static final Map<String, Object> EVENTS = load("events.json");
    /**
     * Must stay below REGISTRY, because string() reads REGISTRY during static initialization.
     */
    private static final Pattern BOT = Pattern.compile(string("server", "bot_pattern"), Pattern.CASE_INSENSITIVE);
    private Contract() {}

    private static Map<String, Object> load(String name) {
        try (var input = Contract.class.getResourceAsStream(name)) {
            return (Map<String, Object>) Json.parse(new String(Objects.requireNonNull(input).readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) { throw new ExceptionInInitializerError(e); }
    }
    /**
     * Walks nested maps one key at a time. A missing last key yields null, and a missing earlier
     * key throws NullPointerException.
     */
    private static Object get(String... path) {
        Object value = REGISTRY;
        for (String name : path) value = ((Map<?, ?>) value).get(name);
        return value;
    }
    public static String string(String... path) { return (String) get(path); }
    public static int number(String... path) { return ((Number) get(path)).intValue(); }
    public static double decimal(String... path) { return ((Number) get(path)).doubleValue(); }
    public static boolean bool(String... path) { return (Boolean) get(path); }
    @SuppressWarnings("unchecked")
    public static List<Object> list(String... path) { return Collections.unmodifiableList((List<Object>) get(path)); }
    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(String... path) {
        return Collections.unmodifiableMap((Map<String, Object>) get(path));
    }

    @SuppressWarnings("unchecked")
    public static String event(String name) {
        return ((List<Map<String, Object>>) EVENTS.get("events")).stream()
                .map(e -> (String) e.get("name")).filter(e -> e.substring(1).equals(name))
                .findFirst().orElseThrow(IllegalArgumentException::new);
    }

    @SuppressWarnings("unchecked")
    public static String property(String name) {
        Map<String, Object> names = new LinkedHashMap<>(map("reserved_properties"));
        names.putAll(map("event_properties", event("http_log")));
        return named(names, name);
    }
    private static String named(Map<String, Object> names, String name) {
        return names.keySet().stream().filter(k -> k.substring(1).equals(name))
            .findFirst().orElseThrow(IllegalArgumentException::new);
    }

    /** Rejects blank, oversized, control-character and placeholder ids. */
    public static boolean validId(String id) {
        // Blankness uses the wide trim, length is counted in UTF-8 bytes, and the placeholder
        // check compares the trimmed, lowercased id.
        return id != null && !Cleaner.trim(id).isEmpty() && id.getBytes(StandardCharsets.UTF_8).length <= number("limits", "max_id_bytes") && id.codePoints().noneMatch(Character::isISOControl)
            && !list("placeholder_ids").contains(Cleaner.trim(id).toLowerCase(Locale.ROOT));
    }

    /**
     * A missing or empty user agent counts as a bot.
     */
    public static boolean isBot(String ua) { return ua == null || ua.isEmpty() || BOT.matcher(ua).find(); }

    /** Picks the automatic HTTP event for a request, or null when none applies. */
    public static String httpEvent(String mode, String method, String path, String ua, List<String> excluded) {
        // method and path must be non-null. Checks run in order: mode off or a skipped method,
        // then a static file extension on the lowercased path without query or fragment, then
        // excluded prefixes matched against the raw path.
        if ("off".equals(mode) || list("server", "skipped_methods").contains(method.toUpperCase(Locale.ROOT))) return null;
        String cleanPath = path.split("[?#]", 2)[0].toLowerCase(Locale.ROOT);
        if (list("server", "static_extensions").stream().anyMatch(x -> cleanPath.endsWith((String) x))) return null;
        if (excluded != null && excluded.stream().anyMatch(path::startsWith)) return null;
        // Bots get the http_log event in every mode except off; other clients get http_request
        // only in "all" mode.
        return isBot(ua) ? event("http_log") : "all".equals(mode) ? event("http_request") : null;
    }

    /** Maps an HTTP response status to a delivery action. */
    public static String responseAction(int status) {
        // The over-cap status is checked first, so it wins even when it falls in a 2xx or 4xx
        // range.
        if (status == number("delivery", "over_cap_status")) return "pause";
        if (status >= 200 && status < 300) return "done";
        // 4xx codes not in the retry list are dropped; everything else, including 1xx, 3xx and
        // 5xx, is retried.
        if (status >= 400 && status < 500 && list("delivery", "retry_statuses").stream().noneMatch(x -> ((Number) x).intValue() == status)) return "drop";
        return "retry";
    }

    /**
     * Retry-After is used only for 429 and 503 and only as numeric seconds, capped by the limit,
     * so "2.5" gives 2500 ms. A date value fails parsing and falls back to backoff. The attempt is
     * clamped into the backoff list and jitter into 0..1. With a base of 1000 ms, jitter 0.5 and a
     * factor of 0.2, the delay is 1000 * 1.1 = 1100 ms.
     */
    public static long retryDelay(int status, String retryAfter, int attempt, double jitter) {
        if ((status == 429 || status == 503) && retryAfter != null) {
            try {
                double seconds = Double.parseDouble(retryAfter);
                if (Double.isFinite(seconds) && seconds >= 0) return (long) Math.min(number("delivery", "max_retry_after_ms"), seconds * 1000);
            } catch (NumberFormatException ignored) {}
        }
        List<Object> delays = list("delivery", "backoff_ms");
        long base = ((Number) delays.get(Math.min(Math.max(attempt, 0), delays.size() - 1))).longValue();
        return (long) (base * (1.0 + Math.max(0.0, Math.min(1.0, jitter)) * decimal("delivery", "backoff_jitter")));
    }
}
