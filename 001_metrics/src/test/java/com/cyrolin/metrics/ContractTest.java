package com.cyrolin.metrics;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ContractTest {
    @Test
    void responseActionAndRetryDelay() {
        assertEquals("done", Contract.responseAction(204));
        assertEquals("pause", Contract.responseAction(402));
        assertEquals("drop", Contract.responseAction(400));
        assertEquals("drop", Contract.responseAction(404));
        for (int status : new int[]{0, 101, 302, 408, 429, 500, 503}) assertEquals("retry", Contract.responseAction(status), "status " + status);
        assertEquals(2500, Contract.retryDelay(429, "2.5", 0, 0));
        assertEquals(60000, Contract.retryDelay(503, "999", 0, 0));
        assertEquals(1000, Contract.retryDelay(500, "2", 0, 0));
        assertEquals(2000, Contract.retryDelay(429, "Wed, 21 Oct 2015 07:28:00 GMT", 1, 0));
        assertEquals(1000, Contract.retryDelay(503, "-1", -3, 0));
        assertEquals(30000, Contract.retryDelay(500, null, 99, 0));
        assertEquals(1100, Contract.retryDelay(500, null, 0, 0.5));
        assertEquals(1200, Contract.retryDelay(500, null, 0, 7));
    }

    @Test
    void httpEventByModeMethodPathAndAgent() {
        List<String> excluded = List.of("/health");
        assertNull(Contract.httpEvent("off", "GET", "/", "Googlebot", excluded));
        assertEquals("$http_log", Contract.httpEvent("bots", "get", "/a", "Googlebot/2.1", excluded));
        assertEquals("$http_log", Contract.httpEvent("all", "GET", "/a", "", excluded));
        assertEquals("$http_log", Contract.httpEvent("bots", "GET", "/a", null, excluded));
        assertNull(Contract.httpEvent("bots", "GET", "/a", "Mozilla/5.0", excluded));
        assertEquals("$http_request", Contract.httpEvent("all", "POST", "/a", "Mozilla/5.0", excluded));
        assertNull(Contract.httpEvent("all", "head", "/a", "Mozilla/5.0", excluded));
        assertNull(Contract.httpEvent("all", "GET", "/site.CSS?v=2", "Mozilla/5.0", excluded));
        assertEquals("$http_request", Contract.httpEvent("all", "GET", "/css?f=a.css", "Mozilla/5.0", excluded));
        assertNull(Contract.httpEvent("all", "GET", "/health/db", "Mozilla/5.0", excluded));
        assertEquals("$http_request", Contract.httpEvent("all", "GET", "/Health", "Mozilla/5.0", excluded));
    }

    @Test
    void validIdRejectsBlankPlaceholderControlAndOversized() {
        assertTrue(Contract.validId("user-1"));
        assertTrue(Contract.validId("é".repeat(100)));
        for (String id : new String[]{null, "", " \u00a0", "null", " Anonymous ", "a\u0007b", "a\u0085", "é".repeat(101)})
            assertFalse(Contract.validId(id), String.valueOf(id));
    }

    @Test
    void cleanerStripsSecretsAndMasksEmails() {
        assertEquals("", Cleaner.text(null));
        assertEquals("mailto:", Cleaner.text("  MAILTO:bob@example.com"));
        assertEquals("/p?a=1", Cleaner.text("/p?token=x&a=1"));
        assertEquals("/p?a=1#top", Cleaner.text("/p?a=1&api_key=k#top"));
        assertEquals("/p?a=1", Cleaner.text("/p?a=1;session=s"));
        assertEquals("/p", Cleaner.text("/p?code=1"));
        assertEquals("/cb?next=/x", Cleaner.text("/cb?next=/x&auth_token%3Dy"));
        assertEquals("/cb?next=/x&state=%3D", Cleaner.text("/cb?next=/x&state=%3D"));
        assertEquals("write to [email].", Cleaner.text("write to bob.smith+x@mail.example.com."));
        assertEquals("/u/[email]/p", Cleaner.text("/u/bob%40example.com/p"));
        assertEquals("a@b and @x.io", Cleaner.text("a@b and @x.io"));
        assertTrue(Cleaner.secretKey(" $$Session-Token "));
        assertTrue(Cleaner.secretKey("UserPassword1"));
        assertFalse(Cleaner.secretKey("api_key"));
        Map<String, Object> input = new LinkedHashMap<>();
        input.put("user", Map.of("password", "p", "mail", "a@example.org"));
        input.put("list", List.of("x@example.org", 7, 1.5, true));
        input.put("jwt", "t");
        input.put("big", new java.math.BigInteger("123456789012345678901234567890"));
        assertEquals(Map.of("user", Map.of("mail", "[email]"), "list", List.of("[email]", 7L, 1.5, true),
            "big", new java.math.BigInteger("123456789012345678901234567890")), Cleaner.value(input));
    }

    @Test
    void requestContextFromHeadersCookieProxyAndScopes() {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("user-agent", "Mozilla/5.0");
        headers.put("x-mode-distinct-id", "null");
        headers.put("X-Forwarded-For", " 203.0.113.9 , 10.0.0.2");
        String cookie = "other=1; mode_metrics=%7B%22anonymous_id%22%3A%22anon-1%22%2C%22session%22%3A%5B%22s-9%22%2C5%5D%7D";
        RequestContext c = RequestContext.from(headers, cookie, "https://a.test/p?token=x&q=1", "GET", "/p", "a.test", "10.0.0.1", true, () -> "never");
        assertEquals("anon-1", c.distinctId);
        assertEquals("s-9", c.sessionId);
        assertEquals("203.0.113.9", c.context.get("ip"));
        assertEquals("https://a.test/p?q=1", c.context.get("url"));
        assertEquals("", c.context.get("referrer"));
        assertEquals("Mozilla/5.0", c.context.get("user_agent"));
        assertEquals("GET", c.properties.get("$http_method"));

        headers.put("x-mode-distinct-id", "user-1");
        headers.put("X-Mode-Session-Id", "s-h");
        c = RequestContext.from(headers, cookie, "/", "GET", "/", "a.test", "10.0.0.1", false, null);
        assertEquals("user-1", c.distinctId);
        assertEquals("s-h", c.sessionId);
        assertEquals("10.0.0.1", c.context.get("ip"));

        c = RequestContext.from(Map.of(), "mode_metrics={broken", "/", "GET", "/", "a.test", null, true, () -> "user-2");
        assertEquals("user-2", c.distinctId);
        assertNull(c.sessionId);
        assertFalse(c.context.containsKey("ip"));
        c = RequestContext.from(null, null, "/", "GET", "/", "a.test", null, false, () -> { throw new IllegalStateException(); });
        assertNull(c.distinctId);

        RequestContext outer = new RequestContext(), inner = new RequestContext();
        RequestContext.Scope a = RequestContext.open(outer);
        RequestContext.Scope b = RequestContext.open(inner);
        assertSame(inner, RequestContext.current());
        b.close();
        assertSame(outer, RequestContext.current());
        b.close();
        assertSame(outer, RequestContext.current());
        a.close();
        assertNull(RequestContext.current());
    }
}
