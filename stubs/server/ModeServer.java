/*
 * Stand-in for the Mode analytics service (ingestion, feature flags, remote config, surveys,
 * session replay and logs), which can't be had here. Examples and hand runs point the SDKs'
 * `host`/`apiHost` at it. JDK only, started as a single source file:
 *
 *   java stubs/server/ModeServer.java --port 8787 --data stubs/server/data.json [--out FILE]
 *
 * It listens on 127.0.0.1, unpacks gzip bodies, writes every received event, identity record, log
 * record and replay chunk as one JSON line (to stdout, or appended to --out FILE) and answers
 * flags, config and surveys from the data file. Paths are the ones the SDKs call:
 *   POST /batch, POST /i          {key, sent_at, batch:[...]}        -> one line per item
 *   POST /flags                   {key, distinct_id, ...}            -> {flags, payloads, early_access}
 *   GET  /array/{key}/config      remote config from the data file
 *   POST /surveys                 {key, distinct_id, ...}            -> {surveys:[...]}
 *   POST /s                       replay chunk {key, session_id, ...} -> one line per chunk
 *   POST /v1/logs?key=...         OTLP-style {resourceLogs:[...]}    -> one line per log record
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class ModeServer {
    private final Map<String, Object> data;
    private final PrintStream out;

    ModeServer(Map<String, Object> data, PrintStream out) {
        this.data = data;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        int port = 8787;
        String dataFile = null;
        String outFile = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            String v = i + 1 < args.length ? args[i + 1] : null;
            if (v == null) usage("missing value for " + a);
            if (a.equals("--port")) port = Integer.parseInt(v);
            else if (a.equals("--data")) dataFile = v;
            else if (a.equals("--out")) outFile = v;
            else usage("unknown argument " + a);
            i++;
        }
        Map<String, Object> data = dataFile == null ? new LinkedHashMap<>()
                : asMap(Json.parse(Files.readString(Path.of(dataFile), StandardCharsets.UTF_8)));
        PrintStream out = outFile == null ? System.out
                : new PrintStream(new FileOutputStream(outFile, true), true, StandardCharsets.UTF_8);
        ModeServer server = new ModeServer(data, out);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        System.err.println("ModeServer listening on http://127.0.0.1:" + http.getAddress().getPort()
                + (dataFile == null ? " (no data file)" : " with " + dataFile)
                + ", recording to " + (outFile == null ? "stdout" : outFile));
    }

    private static void usage(String problem) {
        System.err.println(problem + "\nusage: java ModeServer.java [--port 8787] [--data FILE] [--out FILE]");
        System.exit(2);
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String method = x.getRequestMethod();
            String path = x.getRequestURI().getRawPath();
            if (method.equals("GET") && path.startsWith("/array/") && path.endsWith("/config")) {
                String key = URLDecoder.decode(path.substring(7, path.length() - 7), StandardCharsets.UTF_8);
                if (key.isEmpty() || path.substring(7, path.length() - 7).contains("/")) { reply(x, 404, error("not found")); return; }
                reply(x, 200, section("config", new LinkedHashMap<>()));
                return;
            }
            if (!method.equals("POST")) { reply(x, 405, error("method not allowed")); return; }
            Object body;
            try {
                body = Json.parse(new String(body(x), StandardCharsets.UTF_8));
            } catch (RuntimeException | IOException e) {
                reply(x, 400, error("unreadable body: " + e.getMessage()));
                return;
            }
            if (!(body instanceof Map)) { reply(x, 400, error("body is not a JSON object")); return; }
            Map<String, Object> b = asMap(body);
            String key = path.equals("/v1/logs") ? query(x, "key") : (String) b.get("key");
            if (key == null || key.isEmpty()) { reply(x, 401, error("missing key")); return; }
            switch (path) {
                case "/batch": batch(x, "event", key, b); break;
                case "/i": batch(x, "identity", key, b); break;
                case "/flags": reply(x, 200, flags(b)); break;
                case "/surveys": reply(x, 200, Map.of("surveys", section("surveys", new ArrayList<>()))); break;
                case "/s": replay(x, key, b); break;
                case "/v1/logs": logs(x, key, b); break;
                default: reply(x, 404, error("not found"));
            }
        } catch (RuntimeException e) {
            reply(x, 500, error(String.valueOf(e)));
        } finally {
            x.close();
        }
    }

    private void batch(HttpExchange x, String kind, String key, Map<String, Object> b) throws IOException {
        if (!(b.get("batch") instanceof List)) { reply(x, 400, error("batch is not a list")); return; }
        for (Object item : (List<?>) b.get("batch")) record(kind, x, key, b.get("sent_at"), item);
        reply(x, 200, Map.of("status", 1));
    }

    private void replay(HttpExchange x, String key, Map<String, Object> chunk) throws IOException {
        Map<String, Object> rest = new LinkedHashMap<>(chunk);
        rest.remove("key");
        record("replay", x, key, rest.remove("sent_at"), rest);
        reply(x, 200, Map.of("status", 1));
    }

    private void logs(HttpExchange x, String key, Map<String, Object> b) throws IOException {
        for (Object rl : list(b.get("resourceLogs"))) {
            Object resource = asMap(rl).get("resource");
            for (Object sl : list(asMap(rl).get("scopeLogs"))) {
                for (Object r : list(asMap(sl).get("logRecords"))) {
                    Map<String, Object> line = new LinkedHashMap<>(asMap(r));
                    if (resource != null) line.put("resource", resource);
                    record("log", x, key, null, line);
                }
            }
        }
        reply(x, 200, Map.of("partialSuccess", Map.of()));
    }

    /**
     * Flags from the data file, resolved for the asking distinct id: a flag is either a plain value
     * or {"default": v, "by_distinct_id": {id: v}}. Payloads go only with flags that resolve to a
     * value other than false or null.
     */
    private Map<String, Object> flags(Map<String, Object> b) {
        Object id = b.get("distinct_id");
        Map<String, Object> flags = new LinkedHashMap<>();
        Map<String, Object> payloads = new LinkedHashMap<>();
        Map<String, Object> known = asMap(section("flags", new LinkedHashMap<>()));
        Map<String, Object> knownPayloads = asMap(section("payloads", new LinkedHashMap<>()));
        for (Map.Entry<String, Object> f : known.entrySet()) {
            Object v = f.getValue();
            if (v instanceof Map) {
                Map<String, Object> spec = asMap(v);
                Object byId = spec.get("by_distinct_id");
                v = byId instanceof Map && ((Map<?, ?>) byId).containsKey(id) ? ((Map<?, ?>) byId).get(id) : spec.get("default");
            }
            flags.put(f.getKey(), v);
            if (v != null && !Boolean.FALSE.equals(v) && knownPayloads.containsKey(f.getKey())) {
                payloads.put(f.getKey(), knownPayloads.get(f.getKey()));
            }
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("flags", flags);
        r.put("payloads", payloads);
        r.put("early_access", section("early_access", new ArrayList<>()));
        return r;
    }

    private Object section(String name, Object fallback) {
        Object v = data.get(name);
        return v == null ? fallback : v;
    }

    private void record(String kind, HttpExchange x, String key, Object sentAt, Object item) {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("received_at", Instant.now().toString());
        line.put("kind", kind);
        line.put("path", x.getRequestURI().getRawPath());
        line.put("key", key);
        if (sentAt != null) line.put("sent_at", sentAt);
        line.put("user_agent", x.getRequestHeaders().getFirst("User-Agent"));
        line.put("data", item);
        String text = Json.write(line);
        synchronized (out) { out.println(text); }
    }

    private static byte[] body(HttpExchange x) throws IOException {
        byte[] raw;
        try (InputStream in = x.getRequestBody()) { raw = in.readAllBytes(); }
        String enc = x.getRequestHeaders().getFirst("Content-Encoding");
        if (enc == null || !enc.trim().equalsIgnoreCase("gzip")) return raw;
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) { return in.readAllBytes(); }
    }

    private static String query(HttpExchange x, String name) {
        String q = x.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String part : q.split("&")) {
            int eq = part.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            if (k.equals(name)) return eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void reply(HttpExchange x, int status, Object body) throws IOException {
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = x.getResponseBody()) { os.write(bytes); }
    }

    private static Map<String, Object> error(String message) { return Map.of("error", message); }

    private static List<?> list(Object v) { return v instanceof List ? (List<?>) v : List.of(); }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object v) {
        if (v instanceof Map) return (Map<String, Object>) v;
        throw new IllegalArgumentException("expected a JSON object");
    }

    /** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.space();
            if (p.i != text.length()) throw p.fail("trailing characters");
            return v;
        }

        private Object value() {
            space();
            if (i >= s.length()) throw fail("unexpected end");
            char c = s.charAt(i);
            if (c == '{') return object();
            if (c == '[') return array();
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            return number();
        }

        private Map<String, Object> object() {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            space();
            if (peek() == '}') { i++; return m; }
            while (true) {
                space();
                if (peek() != '"') throw fail("expected a key");
                String k = string();
                space();
                expect(':');
                m.put(k, value());
                space();
                if (peek() == ',') { i++; continue; }
                expect('}');
                return m;
            }
        }

        private List<Object> array() {
            List<Object> a = new ArrayList<>();
            i++;
            space();
            if (peek() == ']') { i++; return a; }
            while (true) {
                a.add(value());
                space();
                if (peek() == ',') { i++; continue; }
                expect(']');
                return a;
            }
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++;
            while (true) {
                if (i >= s.length()) throw fail("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) throw fail("unterminated escape");
                char e = s.charAt(i++);
                switch (e) {
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw fail("bad \\u escape");
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: b.append(e);
                }
            }
        }

        private Object number() {
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw fail("unexpected character");
            try {
                if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0) return Long.parseLong(n);
            } catch (NumberFormatException tooLong) {
                // falls through to a double
            }
            try {
                return Double.parseDouble(n);
            } catch (NumberFormatException e) {
                throw fail("bad number " + n);
            }
        }

        private char peek() { return i < s.length() ? s.charAt(i) : '\0'; }

        private void expect(char c) {
            if (peek() != c) throw fail("expected '" + c + "'");
            i++;
        }

        private void space() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private IllegalArgumentException fail(String why) { return new IllegalArgumentException(why + " at " + i); }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null) b.append("null");
            else if (v instanceof String) quote(b, (String) v);
            else if (v instanceof Boolean || v instanceof Long || v instanceof Integer) b.append(v);
            else if (v instanceof Number) {
                double d = ((Number) v).doubleValue();
                b.append(Double.isFinite(d) ? String.valueOf(v) : "null");
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, o);
                }
                b.append(']');
            } else quote(b, String.valueOf(v));
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c == '\r') b.append("\\r");
                else if (c == '\t') b.append("\\t");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
