/*
 * Starts an embedded Tomcat with ModeMetricsFilter registered the way a web application would
 * register it, then sends three requests through one servlet: one answered at once, one answered
 * asynchronously on another thread, and one that throws. The transport in the options records
 * every Request and answers 200. The assertions therefore read the event batches straight from the
 * recorded JSON bodies. The helpers unpack those batches, read a property under its Contract name,
 * pick the single event for a path, and write a plain-text reply with a known length.
 */
package com.cyrolin.metrics.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrolin.metrics.Contract;
import com.cyrolin.metrics.ModeMetrics;
import com.cyrolin.metrics.Options;
import com.cyrolin.metrics.RequestContext;
import com.cyrolin.metrics.Transport;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.FilterRegistration;
import jakarta.servlet.ServletRegistration;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The filter registered by hand in embedded Tomcat, checked by what reaches the Transport. */
class ModeMetricsFilterTest {
  /**
   * Serves as Tomcat's base directory and as the context's document base, and JUnit removes it
   * after the test.
   */
  @TempDir Path dir;

  /** Every event of every batch the client handed to the transport. */
  static List<Map<String, Object>> events(List<Transport.Request> sent) throws IOException {
    List<Map<String, Object>> out = new CopyOnWriteArrayList<>();
    for (Transport.Request r : sent) {
      // Each body is a JSON envelope whose "batch" array holds the events. An envelope with no
      // "batch" key makes the loop throw NullPointerException.
      Map<?, ?> envelope = new ObjectMapper().readValue(r.body, Map.class);
      for (Object e : (List<?>) envelope.get("batch")) out.add((Map<String, Object>) e);
    }
    return out;
  }

  static Object prop(Map<String, Object> event, String name) {
    // Looks the property up under the wire name that Contract.property gives for the short name,
    // so the test never spells wire names itself.
    return ((Map<?, ?>) event.get("properties")).get(Contract.property(name));
  }

  @Test
  void logsEachRequestOnceAndReportsChainExceptions() throws Exception {
    List<Transport.Request> sent = new CopyOnWriteArrayList<>();
    Options options = new Options("test-key", "http://127.0.0.1:9");
    // With "all", the test expects one http_request event for each of the three paths, including
    // the one that fails with 500.
    options.httpLogs = "all";
    // Completes at once with a 200 reply, so every batch counts as delivered without any network
    // traffic.
    options.transport = r -> {
      sent.add(r);
      return CompletableFuture.completedFuture(new Transport.Reply(200));
    };
    ModeMetrics metrics = new ModeMetrics(options);

    HttpServlet app = new HttpServlet() {
      @Override
      protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The container turns this into a 500 response, and the test expects exactly one exception
        // event for the whole run.
        if (req.getRequestURI().equals("/boom")) throw new IllegalStateException("boom");
        if (req.getRequestURI().equals("/async")) {
          // service returns before anything is written, and the body is written and completed
          // later on another thread. The /async event must therefore carry the final status 200
          // and 5 bytes, which is only known after completion.
          AsyncContext async = req.startAsync();
          async.start(() -> {
            write((HttpServletResponse) async.getResponse(), "later");
            async.complete();
          });
          return;
        }
        // The reply "user-9 true" shows two things: the distinct id came from the header, and the
        // context stored on the request is the same object as the thread's current one inside the
        // chain.
        RequestContext context = ModeMetricsFilter.context(req);
        write(resp, context.distinctId + " " + (context == RequestContext.current()));
      }
    };
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(dir.toString());
    // Port 0 lets the system pick a free port, which is read back from the connector once Tomcat
    // has started.
    tomcat.setPort(0);
    Context context = tomcat.addContext("", dir.toString());
    // Registered as a web application would do it: async supported, REQUEST and ASYNC, /*.
    context.addServletContainerInitializer((classes, servletContext) -> {
      FilterRegistration.Dynamic filter =
          servletContext.addFilter("modeMetrics", new ModeMetricsFilter(metrics));
      filter.setAsyncSupported(true);
      filter.addMappingForUrlPatterns(
          EnumSet.of(DispatcherType.REQUEST, DispatcherType.ASYNC), false, "/*");
      ServletRegistration.Dynamic servlet = servletContext.addServlet("app", app);
      servlet.setAsyncSupported(true);
      servlet.addMapping("/");
    }, null);
    // Creates the default connector, without which embedded Tomcat starts but listens on no port.
    tomcat.getConnector();
    tomcat.start();
    String base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
    HttpResponse<String> ok, async, boom;
    try {
      HttpClient client = HttpClient.newHttpClient();
      String idHeader = Contract.string("server", "headers", "distinct_id");
      ok = client.send(browser(base + "/hello?a=1").header(idHeader, "user-9").build(),
          HttpResponse.BodyHandlers.ofString());
      async = client.send(browser(base + "/async").build(), HttpResponse.BodyHandlers.ofString());
      boom = client.send(browser(base + "/boom").build(), HttpResponse.BodyHandlers.ofString());
    } finally {
      // Runs in finally, so the port is released even when a send fails.
      tomcat.stop();
      tomcat.destroy();
    }
    // The test closes metrics before reading sent and relies on the close to hand over any queued
    // events.
    metrics.close();

    // context(request) is the context the filter opened around the chain.
    assertEquals("user-9 true", ok.body());
    assertEquals("later", async.body());
    assertEquals(500, boom.statusCode());
    List<Map<String, Object>> events = events(sent);
    String http = Contract.event("http_request");
    Map<String, Object> hello = one(events, http, "/hello");
    assertEquals("user-9", hello.get("distinct_id"));
    assertEquals(200, ((Number) prop(hello, "http_status")).intValue());
    // Eleven is the UTF-8 length of "user-9 true": 6 characters, plus 1 space, plus 4.
    assertEquals(11L, ((Number) prop(hello, "http_response_bytes")).longValue());
    assertEquals("text/plain;charset=UTF-8", prop(hello, "http_content_type"));
    // Only checked for being non-negative, because timing varies from run to run.
    assertTrue(((Number) prop(hello, "http_duration_ms")).doubleValue() >= 0);
    Map<String, Object> later = one(events, http, "/async");
    assertEquals(200, ((Number) prop(later, "http_status")).intValue());
    // "later" is 5 bytes, written by the async thread after the filter's chain call has already
    // returned.
    assertEquals(5L, ((Number) prop(later, "http_response_bytes")).longValue());
    assertEquals(500, ((Number) prop(one(events, http, "/boom"), "http_status")).intValue());
    assertEquals(1, events.stream()
        .filter(e -> Contract.event("exception").equals(e.get("event"))).count());
  }

  static HttpRequest.Builder browser(String url) {
    return HttpRequest.newBuilder(URI.create(url))
        .header("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0");
  }

  static Map<String, Object> one(List<Map<String, Object>> events, String name, String path) {
    List<Map<String, Object>> found = events.stream()
        .filter(e -> name.equals(e.get("event")) && path.equals(prop(e, "http_path"))).toList();
    // Fails on no match and on duplicates alike, so each request is logged exactly once. The
    // message lists every captured event, so a failure shows what was actually recorded.
    assertEquals(1, found.size(), name + " " + path + " in " + events);
    return found.get(0);
  }

  static void write(HttpServletResponse resp, String text) {
    try {
      byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
      resp.setContentType("text/plain;charset=UTF-8");
      // The length is set before writing, so the byte counts asserted above match the UTF-8 length
      // of the text.
      resp.setContentLength(bytes.length);
      resp.getOutputStream().write(bytes);
    } catch (IOException e) {
      // Wrapped because the Runnable passed to async.start cannot throw a checked IOException.
      throw new IllegalStateException(e);
    }
  }
}
