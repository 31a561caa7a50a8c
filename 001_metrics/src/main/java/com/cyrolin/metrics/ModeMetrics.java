/*
 * The server client: builds events, cleans and checks them, and delivers them in batches to
 * POST {host}/batch. One instance per configuration; close() flushes what is queued and stops the
 * worker. Every public call is a no-op when the client is disabled, and none throws into the caller.
 */
package com.cyrolin.metrics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ModeMetrics {
    /** Fixed width, so the envelope around a batch always has the same size. */
    private static final DateTimeFormatter TIME =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final Options options;
    /** False when disabled, or when there is no key or host to send to. */
    private final boolean enabled;
    private final Transport transport;
    private final URI uri;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final ScheduledThreadPoolExecutor worker;
    private final AtomicBoolean triggered = new AtomicBoolean();
    private final Random random = new Random();
    private final Object lock = new Object();
    /** Serialized events, oldest first. Only the worker removes them, always from the front. */
    private final ArrayDeque<Item> queue = new ArrayDeque<>();
    private final int envelopeBytes;
    private int attempt;
    /** System.nanoTime() before which only close() sends. */
    private long pausedUntil = System.nanoTime();
    private boolean closed;

    private record Item(String json, int bytes) {}

    public ModeMetrics(Options options) {
        this.options = options.copy();
        this.enabled = !this.options.disabled && this.options.key != null && this.options.host != null;
        if (!this.options.disabled && !enabled) debug("a key and a host are needed; nothing will be sent");
        this.transport = this.options.transport != null ? this.options.transport : enabled ? http() : null;
        String host = this.options.host == null ? "" : this.options.host.replaceAll("/+$", "");
        this.uri = enabled ? URI.create(host + Contract.string("paths", "batch")) : null;
        headers.put("Content-Type", "application/json");
        headers.put("User-Agent", Contract.string("library", "name") + "/" + Contract.string("library", "version"));
        envelopeBytes = body(List.of()).getBytes(StandardCharsets.UTF_8).length;
        if (!enabled) { worker = null; return; }
        worker = new ScheduledThreadPoolExecutor(1, task -> {
            Thread thread = Executors.defaultThreadFactory().newThread(task);
            thread.setName("mode-metrics"); thread.setDaemon(true); return thread;
        });
        // close() runs the last flush itself, so waiting retries are dropped at shutdown.
        worker.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        worker.scheduleWithFixedDelay(() -> deliver(1, false), this.options.flushIntervalMs, this.options.flushIntervalMs, TimeUnit.MILLISECONDS);
    }

    /** The normalized snapshot this client runs on. */
    public Options getOptions() { return options; }

    /**
     * Records an event. A null distinct id takes the current RequestContext's; the context's
     * properties and request details come along, and the given properties override them.
     */
    public void capture(String distinctId, String event, Map<String, Object> properties, CaptureOptions captureOptions) {
        if (!enabled) return;
        try {
            RequestContext ctx = RequestContext.current();
            Map<String, Object> merged = ctx == null ? new LinkedHashMap<>() : ctx.snapshotProperties();
            if (properties != null) merged.putAll(properties);
            enqueue(event, distinctId, merged, ctx, captureOptions);
        } catch (RuntimeException error) { debug("capture failed: " + error); }
    }

    /** Records an exception event; a null distinct id takes the current RequestContext's. */
    public void captureException(Throwable error, String distinctId, Map<String, Object> properties, boolean handled, String mechanism) {
        if (!enabled) return;
        try {
            RequestContext ctx = RequestContext.current();
            Map<String, Object> merged = ctx == null ? new LinkedHashMap<>() : ctx.snapshotProperties();
            StringWriter stack = new StringWriter();
            error.printStackTrace(new PrintWriter(stack));
            merged.put(Contract.property("exception_type"), error.getClass().getName());
            merged.put(Contract.property("exception_message"), error.getMessage() == null ? "" : error.getMessage());
            merged.put(Contract.property("exception_stack"), stack.toString());
            merged.put(Contract.property("exception_handled"), handled);
            merged.put(Contract.property("exception_mechanism"), mechanism);
            if (options.release != null) merged.put(Contract.property("release"), options.release);
            if (properties != null) merged.putAll(properties);
            enqueue(Contract.event("exception"), distinctId, merged, ctx, null);
        } catch (RuntimeException failure) { debug("captureException failed: " + failure); }
    }

    /** Logs a finished request as http_request or http_log, as Contract.httpEvent picks. */
    public void logRequest(RequestContext ctx, int status, double durationMs, Long bytes, String contentType) {
        if (!enabled) return;
        try {
            String event = Contract.httpEvent(options.httpLogs, (String) ctx.properties.get(Contract.property("http_method")),
                (String) ctx.properties.get(Contract.property("http_path")), (String) ctx.context.get("user_agent"), options.excludePaths);
            if (event == null) return;
            Map<String, Object> merged = ctx.snapshotProperties();
            merged.put(Contract.property("http_status"), status);
            merged.put(Contract.property("http_duration_ms"), durationMs);
            if (bytes != null) merged.put(Contract.property("http_response_bytes"), bytes);
            if (contentType != null) merged.put(Contract.property("http_content_type"), contentType);
            enqueue(event, null, merged, ctx, null);
        } catch (RuntimeException error) { debug("logRequest failed: " + error); }
    }

    /** Sends what is queued (with its retries), then stops the worker. Later calls are dropped. */
    public void close() {
        if (!enabled) return;
        synchronized (lock) { if (closed) return; closed = true; }
        worker.shutdown();
        try {
            // Lets a batch in flight settle; periodic and waiting tasks are cancelled.
            while (!worker.awaitTermination(1, TimeUnit.SECONDS)) { }
            deliver(1, true);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void enqueue(String event, String distinctId, Map<String, Object> properties, RequestContext ctx, CaptureOptions co) {
        String id = distinctId != null ? distinctId : ctx == null ? null : ctx.distinctId;
        if (id != null && !Contract.validId(id)) { debug("invalid distinct id; event dropped"); return; }
        Map<String, Object> context = new LinkedHashMap<>();
        context.put("library", Contract.string("library", "name"));
        context.put("library_version", Contract.string("library", "version"));
        context.put("platform", Contract.string("library", "platform"));
        if (ctx != null) context.putAll(ctx.context);
        if (co != null && co.groups != null) {
            Map<String, Object> groups = new LinkedHashMap<>();
            co.groups.forEach((name, key) -> { if (WireValidation.groupName(name)) groups.put(name, key); else debug("group name dropped"); });
            if (!groups.isEmpty()) context.put("groups", groups);
        }
        context.put("geoip", co != null && co.geoip != null ? co.geoip : options.geoip);
        String sessionId = co != null && co.sessionId != null ? co.sessionId : ctx == null ? null : ctx.sessionId;
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("event_id", co != null && co.uuid != null ? co.uuid : UUID.randomUUID().toString());
        payload.put("event", event);
        if (id != null) payload.put("distinct_id", id);
        payload.put("timestamp", TIME.format(co != null && co.timestamp != null ? co.timestamp : Instant.now()));
        if (sessionId != null) payload.put("session_id", sessionId);
        payload.put("properties", properties);
        payload.put("context", context);
        Map<String, Object> outgoing = payload;
        if (options.beforeSend != null) {
            try { outgoing = options.beforeSend.apply(payload); }
            catch (RuntimeException error) { debug("beforeSend failed; event kept: " + error); }
            if (outgoing == null) return;
        }
        @SuppressWarnings("unchecked") Map<String, Object> cleaned = (Map<String, Object>) Cleaner.value(outgoing);
        if (!WireValidation.event(cleaned)) { debug("event " + event + " does not match the schema; dropped"); return; }
        String json = Json.stringify(cleaned);
        Item item = new Item(json, json.getBytes(StandardCharsets.UTF_8).length);
        if (envelopeBytes + item.bytes > options.maxBatchBytes) { debug("event " + event + " is larger than maxBatchBytes; dropped"); return; }
        synchronized (lock) {
            if (closed) { debug("client closed; event dropped"); return; }
            if (queue.size() >= options.maxQueue) { debug("queue full; event dropped"); return; }
            queue.addLast(item);
            if (queue.size() < options.flushAt) return;
        }
        if (triggered.compareAndSet(false, true)) worker.execute(() -> deliver(options.flushAt, false));
    }

    /**
     * Sends batches while at least `least` events wait. A retry or over-cap pause sets a time
     * before which only the last flush of close() sends; the worker comes back then by itself.
     */
    private void deliver(int least, boolean last) {
        triggered.set(false);
        while (true) {
            List<Item> batch = new ArrayList<>();
            synchronized (lock) {
                if (queue.size() < least || !last && System.nanoTime() - pausedUntil < 0) return;
                int bytes = envelopeBytes;
                for (Item item : queue) {
                    // The first item always fits (enqueue checked it); a comma joins the others.
                    if (!batch.isEmpty() && (batch.size() >= options.flushAt || bytes + 1 + item.bytes > options.maxBatchBytes)) break;
                    bytes += (batch.isEmpty() ? 0 : 1) + item.bytes; batch.add(item);
                }
            }
            Transport.Reply reply = post(batch);
            String action = Contract.responseAction(reply.status);
            long delay;
            synchronized (lock) {
                if ("retry".equals(action) && attempt < options.maxRetries) {
                    delay = Contract.retryDelay(reply.status, reply.retryAfter, attempt++, random.nextDouble());
                } else if ("pause".equals(action)) {
                    delay = options.flushIntervalMs;
                } else {
                    if (!"done".equals(action)) debug("batch of " + batch.size() + " dropped after status " + reply.status);
                    for (int i = 0; i < batch.size(); i++) queue.pollFirst();
                    attempt = 0;
                    continue;
                }
                pausedUntil = System.nanoTime() + delay * 1_000_000;
                if (last && "pause".equals(action)) { debug("over the usage cap; " + queue.size() + " events not sent"); queue.clear(); return; }
            }
            debug("status " + reply.status + "; sending again in " + delay + " ms");
            if (!last) { worker.schedule(() -> deliver(1, false), delay, TimeUnit.MILLISECONDS); return; }
            try { Thread.sleep(delay); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); return; }
        }
    }

    /** Failures of the transport count as status 0, which the contract retries. */
    private Transport.Reply post(List<Item> batch) {
        try {
            Transport.Request request = new Transport.Request(uri, body(batch).getBytes(StandardCharsets.UTF_8), headers, Duration.ofMillis(options.timeoutMs));
            Transport.Reply reply = transport.send(request).toCompletableFuture().get(options.timeoutMs, TimeUnit.MILLISECONDS);
            return reply == null ? new Transport.Reply(0) : reply;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return new Transport.Reply(0);
        } catch (Exception error) {
            debug("sending failed: " + error);
            return new Transport.Reply(0);
        }
    }

    private String body(List<Item> batch) {
        StringBuilder out = new StringBuilder("{\"key\":").append(Json.stringify(options.key))
            .append(",\"sent_at\":").append(Json.stringify(TIME.format(Instant.now()))).append(",\"batch\":[");
        for (int i = 0; i < batch.size(); i++) out.append(i == 0 ? "" : ",").append(batch.get(i).json);
        return out.append("]}").toString();
    }

    private static Transport http() {
        HttpClient client = HttpClient.newHttpClient();
        return request -> {
            HttpRequest.Builder builder = HttpRequest.newBuilder(request.uri).timeout(request.timeout)
                .method(request.method, HttpRequest.BodyPublishers.ofByteArray(request.body));
            request.headers.forEach(builder::header);
            return client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString()).thenApply(response ->
                new Transport.Reply(response.statusCode(), response.headers().firstValue("Retry-After").orElse(null), response.body()));
        };
    }

    private void debug(String message) {
        if (options.debug) System.err.println("Mode Metrics: " + message);
    }
}
