/*
 * Sends one HTTP-style Request and asynchronously yields a Reply. Because it is a functional
 * interface, a lambda can supply it.
 */
package com.cyrolin.metrics;

import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletionStage;

@FunctionalInterface
public interface Transport {
    CompletionStage<Reply> send(Request request);

    final class Request {
        public final String method;
        public final URI uri;
        public final byte[] body;
        public final Map<String, String> headers;
        public final Duration timeout;
        /**
         * Without an explicit method, the request defaults to POST.
         */
        public Request(URI uri, byte[] body, Map<String, String> headers, Duration timeout) { this("POST", uri, body, headers, timeout); }
        public Request(String method, URI uri, byte[] body, Map<String, String> headers, Duration timeout) {
            // Clones the body and copies the headers into an unmodifiable, insertion-ordered map,
            // so the caller's later changes are not seen. A null body or null headers throws
            // NullPointerException.
            this.method = method; this.uri = uri; this.body = body.clone(); this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers)); this.timeout = timeout;
        }
    }

    final class Reply {
        public final int status;
        public final String retryAfter;
        public final String body;
        /**
         * Defaults to no retryAfter value and a "{}" body.
         */
        public Reply(int status) { this(status, null, "{}"); }
        public Reply(int status, String retryAfter, String body) { this.status = status; this.retryAfter = retryAfter; this.body = body; }
    }
}
