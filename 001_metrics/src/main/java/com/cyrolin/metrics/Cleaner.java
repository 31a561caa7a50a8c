/*
 * Cleans strings and JSON-like values before they are sent. text has four steps. A value that
 * starts with a contact scheme collapses to just that scheme. Otherwise secret query and fragment
 * parameters are removed, the removal is retried on a percent-decoded copy, and e-mail addresses
 * are masked. value walks maps and lists, drops entries whose keys look secret and passes every
 * string through text. All secret-name rules and the mask text come from Contract lookups.
 */
package com.cyrolin.metrics;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Local privacy guardrail: strips secret parameters and keys and masks e-mail addresses. */
public final class Cleaner {
    private Cleaner() {}

    /**
     * Uses the wider space test below, so no-break spaces and U+0085 are trimmed as well, which
     * String.trim would keep.
     */
    static String trim(String value) {
        int start = 0;
        int end = value.length();
        while (start < end && space(value.charAt(start))) start++;
        while (end > start && space(value.charAt(end - 1))) end--;
        return value.substring(start, end);
    }
    private static boolean space(char value) {
        return Character.isWhitespace(value) || Character.isSpaceChar(value) || value == '\u0085';
    }
    private static String trimStart(String value) {
        int start = 0;
        while (start < value.length() && space(value.charAt(start))) start++;
        return value.substring(start);
    }
    /**
     * ASCII-only lowercasing gives the same result under any default locale and leaves non-ASCII
     * letters unchanged.
     */
    private static String asciiLower(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (char c : value.toCharArray()) out.append(c >= 'A' && c <= 'Z' ? (char) (c + 32) : c);
        return out.toString();
    }

    /**
     * Strips leading dollar signs after trimming, then lowercases and turns hyphens into
     * underscores, so " $$Api-Key " becomes "api_key".
     */
    private static String normal(String value) {
        return asciiLower(trim(value).replaceFirst("^\\$+", "")).replace('-', '_');
    }

    /**
     * A key is secret if its normalized form ends with a listed suffix, contains a listed fragment
     * or equals an exact entry.
     */
    public static boolean secretKey(String key) {
        String n = normal(key);
        return Contract.list("privacy", "secret_property", "suffixes").stream().anyMatch(x -> n.endsWith((String) x))
            || Contract.list("privacy", "secret_property", "contains").stream().anyMatch(x -> n.contains((String) x))
            || Contract.list("privacy", "secret_property", "exact").contains(n);
    }

    /**
     * Parameter names also match one extra list that does not apply to property keys.
     */
    private static boolean secretParam(String key) {
        return secretKey(key) || Contract.list("privacy", "secret_param_extra").contains(normal(key));
    }

    /**
     * Splits the input into segments at ?, &, # and ;. Each segment is dropped when its name
     * before '=' is secret, and kept with its delimiter otherwise. Returns null when nothing was
     * removed, so callers keep the original text.
     */
    private static String stripParams(String input) {
        if (!input.contains("=")) return null;
        StringBuilder out = new StringBuilder();
        boolean changed = false, pending = false; Character delimiter = null, opened = null; int start = 0;
        // Runs one step past the end so the final segment is flushed.
        for (int i = 0; i <= input.length(); i++) {
            if (i < input.length() && "?&#;".indexOf(input.charAt(i)) < 0) continue;
            String body = input.substring(start, i); int eq = body.indexOf('=');
            String name = eq < 0 ? "" : trimStart(body.substring(0, eq));
            // Segments with no '=' or with a name outside this character set are always kept.
            if (!name.isEmpty() && name.matches("[a-zA-Z0-9_\\-.\\[\\]$%]+") && secretParam(name)) {
                changed = true;
                // When a dropped segment opened the query or fragment (or had no delimiter), its
                // delimiter is remembered so the next kept '&' segment takes its place. For
                // example, "a?token=x&b=1" becomes "a?b=1", not "a&b=1".
                if (delimiter == null || delimiter == '?' || delimiter == '#') { pending = true; opened = delimiter; }
            } else {
                Character use = pending && delimiter != null && delimiter == '&' ? opened : delimiter;
                if (use != null) out.append(use.charValue());
                out.append(body); pending = false;
            }
            if (i < input.length()) { delimiter = input.charAt(i); start = i + 1; }
        }
        return changed ? out.toString() : null;
    }

    /** Strict byte decoding; an invalid escape remains a literal percent byte. */
    public static String percentDecode(String input) {
        // Decodes at the byte level so multi-byte escapes such as %C3%A9 become one character. A
        // '%' not followed by two hex digits stays literal, and malformed UTF-8 becomes
        // replacement characters in the String constructor.
        byte[] bytes = input.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == '%' && i + 2 < bytes.length) {
                int h = Character.digit((char) bytes[i + 1], 16), l = Character.digit((char) bytes[i + 2], 16);
                if (h >= 0 && l >= 0) { out.write(h * 16 + l); i += 2; continue; }
            }
            out.write(bytes[i]);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean asciiAlnum(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }
    private static boolean local(char c) { return asciiAlnum(c) || "._%+-".indexOf(c) >= 0; }
    private static boolean domain(char c) { return asciiAlnum(c) || c == '.' || c == '-'; }

    private static String maskEmails(String input) {
        StringBuilder out = new StringBuilder(); int copied = 0, i = 0;
        while (i < input.length()) {
            int at = input.charAt(i) == '@' ? 1 : input.startsWith("%40", i) ? 3 : 0;
            if (at == 0) { i++; continue; }
            int left = i, right = i + at, domainStart = right;
            while (left > copied && local(input.charAt(left - 1))) left--;
            while (right < input.length() && domain(input.charAt(right))) right++;
            while (right > domainStart && (input.charAt(right - 1) == '.' || input.charAt(right - 1) == '-')) right--;
            String host = input.substring(domainStart, right); int dot = host.lastIndexOf('.');
            boolean valid = dot > 0 && host.substring(dot + 1).matches("[a-zA-Z]{2,}");
            if (left == i || !valid) { i += at; continue; }
            out.append(input, copied, left).append(Contract.string("privacy", "email_replacement"));
            copied = right; i = right;
        }
        return out.append(input, copied, input.length()).toString();
    }

    /**
     * Null gives an empty string.
     */
    public static String text(String input) {
        if (input == null) return "";
        String lower = asciiLower(trimStart(input));
        // A contact-scheme value is reduced to the scheme alone and skips all other steps.
        for (Object scheme : Contract.list("privacy", "contact_schemes")) if (lower.startsWith((String) scheme)) return (String) scheme;
        String stripped = stripParams(input); String kept = stripped == null ? input : stripped;
        // The decoded form is used only to find secrets hidden by encoding. It replaces the kept
        // text only when a second strip actually removed something; otherwise the original
        // encoding is returned.
        if (kept.contains("%")) { String decoded = percentDecode(kept); if (!decoded.equals(kept)) { String second = stripParams(decoded); if (second != null) kept = second; } }
        return maskEmails(kept);
    }

    @SuppressWarnings("unchecked")
    public static Object value(Object input) { return clean(Json.parse(Json.stringify(input))); }

    @SuppressWarnings("unchecked")
    private static Object clean(Object input) {
        if (input instanceof String s) return text(s);
        if (input instanceof Map<?, ?> map) {
            Map<String,Object> out = new LinkedHashMap<>();
            // A secret key drops its whole subtree. Keys are cast to String, and non-string
            // scalars pass through unchanged.
            map.forEach((k,v) -> { if (!secretKey((String) k)) out.put((String) k, clean(v)); });
            return out;
        }
        if (input instanceof List<?> list) { List<Object> out = new ArrayList<>(); for (Object x : list) out.add(clean(x)); return out; }
        return input;
    }
}
