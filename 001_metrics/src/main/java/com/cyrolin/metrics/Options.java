/*
 * Holds client settings as public mutable fields, with delivery and server defaults read through
 * Contract lookups by section and key. Callers fill in the fields, and copy() turns them into a
 * normalized snapshot: counts and intervals are clamped to valid ranges, and the exclude list is
 * copied so later edits to the original do not reach it.
 */
package com.cyrolin.metrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class Options {
    public String key;
    public String host;
    public String release;
    public String httpLogs = Contract.string("server", "http_logs_default");
    public boolean geoip = Contract.bool("server", "geoip_default");
    public boolean disabled;
    public boolean debug;
    public boolean trustProxy;
    public int flushAt = Contract.number("delivery", "flush_at");
    public int maxQueue = Contract.number("delivery", "max_queue");
    public int maxBatchBytes = Contract.number("delivery", "max_batch_bytes");
    public int maxRetries = Contract.number("delivery", "max_retries");
    public long flushIntervalMs = Contract.number("delivery", "flush_interval_ms");
    public long timeoutMs = Contract.number("delivery", "request_timeout_ms");
    public Transport transport;
    public Function<Map<String, Object>, Map<String, Object>> beforeSend;
    public boolean localFlags = true;
    public long flagRefreshIntervalMs = 30000L;
    public List<String> excludePaths = new ArrayList<>();

    public Options() {}

    public Options(String key, String host) {
        this.key = key;
        this.host = host;
    }

    /**
     * Clamps while copying. For example, flushAt 0 becomes 1, maxRetries -2 becomes 0, and
     * flagRefreshIntervalMs 200 becomes 1000. maxBatchBytes is capped at the limits max_body_bytes
     * value and is never below 1.
     */
    Options copy() {
        Options copy = new Options(key, host);
        copy.release = release;
        copy.httpLogs = httpLogs;
        copy.geoip = geoip;
        copy.disabled = disabled;
        copy.debug = debug;
        copy.trustProxy = trustProxy;
        copy.flushAt = Math.max(1, flushAt);
        copy.maxQueue = Math.max(1, maxQueue);
        copy.maxBatchBytes = Math.max(1, Math.min(maxBatchBytes, Contract.number("limits", "max_body_bytes")));
        copy.maxRetries = Math.max(0, maxRetries);
        copy.flushIntervalMs = Math.max(1L, flushIntervalMs);
        copy.timeoutMs = Math.max(1L, timeoutMs);
        copy.transport = transport;
        copy.beforeSend = beforeSend;
        copy.localFlags = localFlags;
        copy.flagRefreshIntervalMs = Math.max(1000L, flagRefreshIntervalMs);
        // A null list becomes an empty one, so the copy never holds null.
        copy.excludePaths = excludePaths == null ? new ArrayList<>() : new ArrayList<>(excludePaths);
        return copy;
    }
}
