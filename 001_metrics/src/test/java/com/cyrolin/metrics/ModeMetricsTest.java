package com.cyrolin.metrics;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import org.junit.jupiter.api.Test;

class ModeMetricsTest {
    /** Records each batch body and answers with the queued statuses, then 200. */
    static final class Recorder implements Transport {
        final List<Map<String, Object>> bodies = Collections.synchronizedList(new ArrayList<>());
        final Deque<Integer> statuses = new ArrayDeque<>();
        Recorder(Integer... statuses) { this.statuses.addAll(List.of(statuses)); }
        @SuppressWarnings("unchecked")
        @Override public CompletionStage<Reply> send(Request request) {
            bodies.add((Map<String, Object>) Json.parse(new String(request.body, StandardCharsets.UTF_8)));
            Integer status; synchronized (statuses) { status = statuses.poll(); }
            return CompletableFuture.completedFuture(new Reply(status == null ? 200 : status, "0", "{}"));
        }
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> events() {
            List<Map<String, Object>> out = new ArrayList<>();
            synchronized (bodies) { for (Map<String, Object> body : bodies) out.addAll((List<Map<String, Object>>) body.get("batch")); }
            return out;
        }
        List<Integer> sizes() { synchronized (bodies) { return bodies.stream().map(b -> ((List<?>) b.get("batch")).size()).toList(); } }
    }

    static Options options(Transport transport) {
        Options options = new Options("key-1", "http://127.0.0.1:9");
        options.transport = transport;
        options.flushIntervalMs = 60_000;
        return options;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Map<String, Object> event, String name) { return (Map<String, Object>) event.get(name); }

    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    static RequestContext request(String userAgent, String method, String path) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("User-Agent", userAgent);
        headers.put("X-Mode-Distinct-Id", "user-7");
        return RequestContext.from(headers, null, "https://shop.test" + path, method, path, "shop.test", "10.0.0.1", false, null);
    }

    @Test
    @SuppressWarnings("unchecked")
    void createCaptureAndCloseThroughHttpServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                + exchange.getRequestHeaders().getFirst("Content-Type") + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1); exchange.close();
        });
        server.start();
        try {
            Options options = new Options("key-1", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            ModeMetrics metrics = new ModeMetrics(options);
            metrics.capture("user-1", "signed_up", Map.of("plan", "pro"), null);
            assertTrue(seen.isEmpty(), "waits for flushAt or the interval");
            metrics.close();
            metrics.capture("user-1", "late", Map.of(), null);
            metrics.close();
            assertEquals(1, seen.size());
            String[] parts = seen.get(0).split(" ", 4);
            assertEquals("POST /batch application/json", parts[0] + " " + parts[1] + " " + parts[2]);
            Map<String, Object> body = (Map<String, Object>) Json.parse(parts[3]);
            assertEquals("key-1", body.get("key"));
            assertTrue(((String) body.get("sent_at")).endsWith("Z"));
            Map<String, Object> event = ((List<Map<String, Object>>) body.get("batch")).get(0);
            assertEquals("signed_up", event.get("event"));
            assertEquals("user-1", event.get("distinct_id"));
            assertEquals(Map.of("plan", "pro"), event.get("properties"));
            assertEquals("mode-java", map(event, "context").get("library"));
            assertEquals(true, map(event, "context").get("geoip"));
            assertFalse(((String) event.get("event_id")).isEmpty());
        } finally { server.stop(0); }
    }

    @Test
    void captureWithCaptureOptionsAndRequestContext() {
        Recorder recorder = new Recorder();
        ModeMetrics metrics = new ModeMetrics(options(recorder));
        CaptureOptions co = new CaptureOptions();
        co.groups = new LinkedHashMap<>(Map.of("company", "acme", "x".repeat(201), "too-long"));
        co.geoip = false; co.uuid = "0190a000-0000-7000-8000-000000000001"; co.sessionId = "s-1";
        co.timestamp = Instant.parse("2024-05-01T10:00:00Z");
        metrics.capture("user-1", "ordered", Map.of("total", 12), co);
        try (RequestContext.Scope ignored = RequestContext.open(request("Mozilla/5.0", "POST", "/cart"))) {
            metrics.capture(null, "viewed", Map.of(), null);
        }
        metrics.capture(null, "background", null, null);
        metrics.capture("null", "placeholder id", null, null);
        metrics.close();
        List<Map<String, Object>> events = recorder.events();
        assertEquals(3, events.size());
        Map<String, Object> first = events.get(0);
        assertEquals(Map.of("company", "acme"), map(first, "context").get("groups"));
        assertEquals(false, map(first, "context").get("geoip"));
        assertEquals("0190a000-0000-7000-8000-000000000001", first.get("event_id"));
        assertEquals("s-1", first.get("session_id"));
        assertEquals("2024-05-01T10:00:00.000Z", first.get("timestamp"));
        assertEquals(12L, map(first, "properties").get("total"));
        Map<String, Object> second = events.get(1);
        assertEquals("user-7", second.get("distinct_id"));
        assertEquals("POST", map(second, "properties").get("$http_method"));
        assertEquals("/cart", map(second, "properties").get("$http_path"));
        assertEquals("https://shop.test/cart", map(second, "context").get("url"));
        assertEquals("10.0.0.1", map(second, "context").get("ip"));
        assertFalse(events.get(2).containsKey("distinct_id"));
        assertEquals(Map.of(), map(events.get(2), "properties"));
    }

    @Test
    void captureExceptionInRequestScope() {
        Recorder recorder = new Recorder();
        Options options = options(recorder);
        options.release = "shop@2.1";
        ModeMetrics metrics = new ModeMetrics(options);
        RequestContext ctx = request("Mozilla/5.0", "GET", "/orders");
        ctx.routeTemplate = () -> "/orders/{id}";
        try (RequestContext.Scope ignored = RequestContext.open(ctx)) {
            metrics.captureException(new IllegalStateException("failed for bob@example.com"), null, Map.of("job", "import"), false, "middleware");
        }
        metrics.close();
        assertEquals(1, recorder.events().size());
        Map<String, Object> event = recorder.events().get(0);
        Map<String, Object> properties = map(event, "properties");
        assertEquals("$exception", event.get("event"));
        assertEquals("user-7", event.get("distinct_id"));
        assertEquals("java.lang.IllegalStateException", properties.get("$exception_type"));
        assertEquals("failed for [email]", properties.get("$exception_message"));
        assertTrue(((String) properties.get("$exception_stack")).contains("captureExceptionInRequestScope"));
        assertEquals(false, properties.get("$exception_handled"));
        assertEquals("middleware", properties.get("$exception_mechanism"));
        assertEquals("shop@2.1", properties.get("$release"));
        assertEquals("import", properties.get("job"));
        assertEquals("/orders/{id}", properties.get("$http_route"));
    }

    @Test
    void logRequestByModeBotsAndExcludedPaths() {
        Recorder recorder = new Recorder();
        Options options = options(recorder);
        options.excludePaths = List.of("/health");
        ModeMetrics bots = new ModeMetrics(options);
        RequestContext bot = request("Googlebot/2.1", "GET", "/users/42");
        bot.routeTemplate = () -> "/users/{id}";
        bots.logRequest(request("Mozilla/5.0", "GET", "/users/42"), 200, 5, 10L, "text/html");
        bots.logRequest(bot, 404, 12.5, 321L, "application/json");
        bots.logRequest(request("Googlebot/2.1", "GET", "/app.CSS"), 200, 1, null, null);
        bots.logRequest(request("Googlebot/2.1", "GET", "/health/live"), 200, 1, null, null);
        bots.logRequest(request("Googlebot/2.1", "OPTIONS", "/users"), 204, 1, null, null);
        bots.close();
        options.httpLogs = "all";
        ModeMetrics all = new ModeMetrics(options);
        all.logRequest(request("Mozilla/5.0", "POST", "/users"), 201, 3, null, null);
        all.close();
        options.httpLogs = "off";
        ModeMetrics off = new ModeMetrics(options);
        off.logRequest(bot, 200, 1, null, null);
        off.close();
        List<Map<String, Object>> events = recorder.events();
        assertEquals(List.of("$http_log", "$http_request"), events.stream().map(e -> e.get("event")).toList());
        Map<String, Object> log = map(events.get(0), "properties");
        assertEquals("user-7", events.get(0).get("distinct_id"));
        assertEquals(404L, log.get("$http_status"));
        assertEquals(12.5, log.get("$http_duration_ms"));
        assertEquals(321L, log.get("$http_response_bytes"));
        assertEquals("application/json", log.get("$http_content_type"));
        assertEquals("/users/{id}", log.get("$http_route"));
        assertEquals("Googlebot/2.1", map(events.get(0), "context").get("user_agent"));
        assertFalse(map(events.get(1), "properties").containsKey("$http_response_bytes"));
    }

    @Test
    void deliveryBatchesByCountBytesAndQueueSize() throws Exception {
        Recorder recorder = new Recorder();
        Options options = options(recorder);
        options.flushAt = 2;
        ModeMetrics metrics = new ModeMetrics(options);
        for (int i = 0; i < 2; i++) metrics.capture("user-1", "e" + i, null, null);
        await(() -> recorder.bodies.size() == 1);
        for (int i = 2; i < 5; i++) metrics.capture("user-1", "e" + i, null, null);
        metrics.close();
        assertEquals(List.of("e0", "e1", "e2", "e3", "e4"), recorder.events().stream().map(e -> e.get("event")).toList());
        assertEquals(List.of(2, 2, 1), recorder.sizes());

        Recorder small = new Recorder();
        Options bytes = options(small);
        bytes.maxBatchBytes = 900;
        bytes.maxQueue = 3;
        ModeMetrics limited = new ModeMetrics(bytes);
        limited.capture("user-1", "huge", Map.of("text", "x".repeat(900)), null);
        for (int i = 0; i < 4; i++) limited.capture("user-1", "e" + i, Map.of("pad", "y".repeat(200)), null);
        limited.close();
        assertEquals(List.of("e0", "e1", "e2"), small.events().stream().map(e -> e.get("event")).toList());
        assertTrue(small.bodies.size() > 1);
        assertTrue(small.bodies.stream().allMatch(b -> Json.stringify(b).length() <= 900));
    }

    @Test
    void deliveryFlushesOnTheInterval() throws Exception {
        Recorder recorder = new Recorder();
        Options options = options(recorder);
        options.flushIntervalMs = 50;
        ModeMetrics metrics = new ModeMetrics(options);
        metrics.capture("user-1", "tick", null, null);
        await(() -> recorder.events().size() == 1);
        metrics.close();
        assertEquals(1, recorder.bodies.size());
    }

    @Test
    void deliveryRetriesDropsAndPausesByStatus() throws Exception {
        Recorder retried = new Recorder(503, 200);
        ModeMetrics metrics = new ModeMetrics(options(retried));
        metrics.capture("user-1", "a", null, null);
        metrics.close();
        assertEquals(2, retried.bodies.size());
        assertEquals(retried.events().get(0).get("event_id"), retried.events().get(1).get("event_id"));

        Recorder exhausted = new Recorder(503, 503, 400, 200);
        Options options = options(exhausted);
        options.maxRetries = 1;
        options.flushAt = 1;
        metrics = new ModeMetrics(options);
        for (String name : List.of("a", "b", "c")) metrics.capture("user-1", name, null, null);
        metrics.close();
        assertEquals(List.of("a", "a", "b", "c"), exhausted.events().stream().map(e -> e.get("event")).toList());

        Recorder overCap = new Recorder(402, 200);
        options = options(overCap);
        options.flushAt = 1;
        options.flushIntervalMs = 100;
        metrics = new ModeMetrics(options);
        long start = System.nanoTime();
        metrics.capture("user-1", "a", null, null);
        await(() -> overCap.bodies.size() == 2);
        assertTrue(System.nanoTime() - start >= 100_000_000L, "paused for one interval");
        metrics.close();
        assertEquals(2, overCap.bodies.size());

        Recorder closing = new Recorder(402);
        metrics = new ModeMetrics(options(closing));
        metrics.capture("user-1", "a", null, null);
        metrics.close();
        assertEquals(1, closing.bodies.size());

        List<Integer> calls = new ArrayList<>();
        options = options(request -> { calls.add(1); throw new IllegalStateException("offline"); });
        options.maxRetries = 0;
        metrics = new ModeMetrics(options);
        metrics.capture("user-1", "a", null, null);
        metrics.close();
        assertEquals(1, calls.size());
    }

    @Test
    void beforeSendDisabledAndPrivacyCleaning() {
        Recorder recorder = new Recorder();
        Options options = options(recorder);
        options.beforeSend = event -> {
            if ("dropped".equals(event.get("event"))) return null;
            if ("broken".equals(event.get("event"))) throw new IllegalStateException();
            @SuppressWarnings("unchecked") Map<String, Object> properties = (Map<String, Object>) event.get("properties");
            properties.put("stage", "hooked");
            return event;
        };
        ModeMetrics metrics = new ModeMetrics(options);
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("password", "hunter2");
        properties.put("Api-Token", "t");
        properties.put("note", "mail bob@example.com");
        properties.put("link", "/reset?token=abc&a=1");
        properties.put("nested", Map.of("client_secret", "s", "n", 3));
        metrics.capture("user-1", "kept", properties, null);
        metrics.capture("user-1", "dropped", null, null);
        metrics.capture("user-1", "broken", null, null);
        metrics.close();
        assertEquals(List.of("kept", "broken"), recorder.events().stream().map(e -> e.get("event")).toList());
        Map<String, Object> cleaned = map(recorder.events().get(0), "properties");
        assertEquals(List.of("note", "link", "nested", "stage"), List.copyOf(cleaned.keySet()));
        assertEquals("mail [email]", cleaned.get("note"));
        assertEquals("/reset?a=1", cleaned.get("link"));
        assertEquals(Map.of("n", 3L), cleaned.get("nested"));

        Recorder unused = new Recorder();
        options = options(unused);
        options.disabled = true;
        ModeMetrics disabled = new ModeMetrics(options);
        disabled.capture("user-1", "a", null, null);
        disabled.captureException(new RuntimeException(), "user-1", Map.of(), true, "manual");
        disabled.logRequest(request("Googlebot", "GET", "/"), 200, 1, null, null);
        disabled.close();
        assertTrue(unused.bodies.isEmpty());
    }
}
