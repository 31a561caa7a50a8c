/*
 * Holds one request's identity, properties and client context, and makes an instance current per
 * thread through nestable scopes. from builds an instance. It reads a JSON tracking cookie, then
 * takes the distinct id from a header, cookie keys or a callback, in that order. It takes the
 * session id from a header, then from an array slot in the cookie. Finally it adds the cleaned,
 * size-limited URL, referrer and user agent, the client IP, and HTTP method, path and host
 * properties.
 */
package com.cyrolin.metrics;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/** Request/worker scoped defaults. */
public final class RequestContext {
    /**
     * current() returns null on a thread with no open scope.
     */
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    public String distinctId;
    public String sessionId;
    public Map<String, Object> properties = new LinkedHashMap<>();
    public Map<String, Object> context = new LinkedHashMap<>();
    /** Route template supplier, read and cleaned in snapshotProperties. */
    public Supplier<String> routeTemplate;

    public static RequestContext current() { return CURRENT.get(); }
    public static Scope open(RequestContext context) { return new Scope(context); }
    /** Closing restores the previous value, so scopes can nest. */
    public static final class Scope implements AutoCloseable {
        /**
         * The field initializer runs before the constructor body, so previous holds the value from
         * before this scope. Scopes must close in reverse order, as try-with-resources does;
         * closing twice has no effect.
         */
        private final RequestContext previous = CURRENT.get(); private boolean closed;
        private Scope(RequestContext next) { CURRENT.set(next); }
        @Override public void close() { if (!closed) { closed = true; if (previous == null) CURRENT.remove(); else CURRENT.set(previous); } }
    }

    /**
     * Matches names case-insensitively and returns the first non-null value in the map's iteration
     * order.
     */
    public static String header(Map<String, String> headers, String name) {
        if (headers == null) return null;
        return headers.entrySet().stream().filter(x -> name.equalsIgnoreCase(x.getKey()))
            .map(Map.Entry::getValue).filter(Objects::nonNull).findFirst().orElse(null);
    }
    private static String valid(Object value) {
        return value instanceof String s && Contract.validId(s) ? s : null;
    }
    /** Builds a context from request headers, the tracking cookie and request details. */
    public static RequestContext from(Map<String, String> headers, String cookie, String url,
            String method, String path, String host, String remoteIp, boolean trustProxy,
            Supplier<String> identifyRequest) {
        // state stays empty when the cookie is missing, fails to decode or parse, or is not a JSON
        // object. Only the first cookie with the exact name is read.
        RequestContext c = new RequestContext(); Map<?, ?> state = Collections.emptyMap();
        try {
            String name = Contract.string("server", "cookie", "name");
            for (String piece : (cookie == null ? "" : cookie).split(";")) {
                String[] pair = piece.strip().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    Object decoded = Json.parse(Cleaner.percentDecode(pair[1]));
                    if (decoded instanceof Map<?, ?> object) state = object;
                    break;
                }
            }
        } catch (Exception ignored) {}
        c.distinctId = valid(header(headers, Contract.string("server", "headers", "distinct_id")));
        // The contract value is a '|'-separated list of cookie keys, tried in order. A valid
        // header value takes precedence.
        for (String key : Contract.string("server", "cookie", "distinct_id").split("\\|"))
            if (c.distinctId == null) c.distinctId = valid(state.get(key));
        // The callback is tried last; an exception or an invalid result leaves the id null.
        if (c.distinctId == null && identifyRequest != null) try { c.distinctId = valid(identifyRequest.get()); }
            catch (Exception ignored) {}
        c.sessionId = valid(header(headers, Contract.string("server", "headers", "session_id")));
        // The contract value has the form key.index: the first part names a cookie entry and the
        // second an index into that array.
        String[] sessionPath = Contract.string("server", "cookie", "session_id").split("\\.");
        Object session = state.get(sessionPath[0]);
        if (c.sessionId == null && session instanceof List<?> values && values.size() > Integer.parseInt(sessionPath[1]))
            c.sessionId = valid(values.get(Integer.parseInt(sessionPath[1])));
        // Cleaner.text turns a missing value into "", so these context entries are never null.
        c.context.put("url", limit(Cleaner.text(url), Contract.number("limits", "max_url_bytes")));
        c.context.put("referrer", limit(Cleaner.text(header(headers, "Referer")), Contract.number("limits", "max_url_bytes")));
        c.context.put("user_agent", limit(Cleaner.text(header(headers, "User-Agent")), Contract.number("limits", "max_user_agent_bytes")));
        String forwarded = trustProxy ? header(headers, "X-Forwarded-For") : null;
        // X-Forwarded-For is used only when trustProxy is set, and its first entry becomes the
        // client address.
        if (forwarded != null && !forwarded.isBlank()) remoteIp = forwarded.split(",", 2)[0].strip();
        // The ip entry is omitted when neither source gives a value.
        if (remoteIp != null) c.context.put("ip", remoteIp);
        c.properties.put(Contract.property("http_method"), method);
        c.properties.put(Contract.property("http_path"), Cleaner.text(path));
        c.properties.put(Contract.property("http_host"), Cleaner.text(host));
        return c;
    }
    static String limit(String value, int bytes) {
        // value must be non-null. It is cut on code point boundaries so surrogate pairs are never
        // split. For example, "aé" with a 2-byte limit gives "a", because é needs 2 more bytes.
        if (value.getBytes(StandardCharsets.UTF_8).length <= bytes) return value;
        StringBuilder out = new StringBuilder(); int size = 0;
        for (int i = 0; i < value.length();) {
            int point = value.codePointAt(i); String next = new String(Character.toChars(point));
            int n = next.getBytes(StandardCharsets.UTF_8).length;
            if (size + n > bytes) break;
            out.append(next); size += n; i += Character.charCount(point);
        }
        return out.toString();
    }
    /** Copies the properties and adds the cleaned route; a failing supplier omits it. */
    Map<String, Object> snapshotProperties() {
        // Copies first so the route is never written into the shared properties map. A null route
        // or a supplier exception leaves it out.
        Map<String, Object> out = new LinkedHashMap<>(properties);
        if (routeTemplate != null) try {
            String route = routeTemplate.get(); if (route != null) out.put(Contract.property("http_route"), Cleaner.text(route));
        } catch (Exception ignored) {}
        return out;
    }
}
