/*
 * Boots a Spring Boot web app with auto-configuration, two beans and a controller. One bean, a
 * customizer, sets the release and swaps in a transport that records into SENT; the other takes
 * the distinct id from the X-User header. Four requests go out, and the test checks the options
 * bound from properties and customizer, the replies, and the decoded events. A flush-at of 100 and
 * a ten-minute interval keep every event queued until the context closes, so the event checks run
 * only after close.
 */
package com.cyrolin.metrics.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrolin.metrics.Contract;
import com.cyrolin.metrics.ModeMetrics;
import com.cyrolin.metrics.Options;
import com.cyrolin.metrics.RequestContext;
import com.cyrolin.metrics.Transport;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/** A Boot web app with the starter on its class path, checked by what reaches the Transport. */
class ModeMetricsAutoConfigurationTest {
  /**
   * Static because Spring, not the test, creates the customizer that fills it. It is cleared at
   * the start of the test because it lives for the whole JVM.
   */
  static final List<Transport.Request> SENT = new CopyOnWriteArrayList<>();

  @SpringBootConfiguration
  @EnableAutoConfiguration
  @Import(Api.class)
  static class App {
    @Bean
    ModeMetricsCustomizer transport() {
      return options -> {
        // The test later reads this value back from the bound options, which shows the
        // customizer's changes are in the options ModeMetrics ends up with.
        options.release = "from-customizer";
        options.transport = r -> {
          SENT.add(r);
          return CompletableFuture.completedFuture(new Transport.Reply(200));
        };
      };
    }

    @Bean
    ModeMetricsRequestIdentifier identifier() {
      // Each request sends X-User "user-7", so this id is what both the /users/42 event and the
      // /slow reply are expected to carry.
      return request -> request.getHeader("X-User");
    }
  }

  @RestController
  static class Api {
    @GetMapping("/users/{id}")
    String user(@PathVariable("id") String id) {
      return "user " + id;
    }

    @GetMapping("/fail")
    String fail() {
      // Unhandled, so the app answers 500. Across all four requests the test expects exactly one
      // exception event, and it comes from this one.
      throw new IllegalStateException("fail");
    }

    @GetMapping("/slow")
    Callable<String> slow() {
      // Spring MVC runs the Callable on another thread, and the reply "slow user-7" shows that
      // RequestContext.current() is still set there.
      return () -> "slow " + RequestContext.current().distinctId;
    }

    @GetMapping("/health")
    String health() {
      return "up";
    }
  }

  @Test
  void startsWithTheAppAndReportsItsRequests() throws Exception {
    SENT.clear();
    // The flush interval of 600000 ms is ten minutes, far longer than the test runs, and flush-at
    // 100 exceeds the four requests, so nothing is sent early.
    ServletWebServerApplicationContext app = (ServletWebServerApplicationContext)
        new SpringApplicationBuilder(App.class).properties(
            "server.port=0", "mode.metrics.key=boot-key", "mode.metrics.host=http://127.0.0.1:9",
            "mode.metrics.http-logs=all", "mode.metrics.exclude-paths=/health",
            "mode.metrics.flush-at=100", "mode.metrics.flush-interval-ms=600000").run();
    List<HttpResponse<String>> replies = new ArrayList<>();
    try {
      // The key and http-logs come from the properties, while the release comes from the
      // customizer bean.
      Options options = app.getBean(ModeMetrics.class).getOptions();
      assertEquals("boot-key", options.key);
      assertEquals("all", options.httpLogs);
      assertEquals("from-customizer", options.release);
      HttpClient client = HttpClient.newHttpClient();
      String base = "http://127.0.0.1:" + app.getWebServer().getPort();
      for (String path : new String[] {"/users/42", "/fail", "/slow", "/health"}) {
        replies.add(client.send(HttpRequest.newBuilder(URI.create(base + path))
            .header("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0")
            .header("X-User", "user-7").build(), HttpResponse.BodyHandlers.ofString()));
      }
      // Queued only: flush-at and the interval are not reached before the context closes.
      assertTrue(SENT.isEmpty());
    } finally {
      // Closing the context is what the test relies on to hand the queued events to the transport,
      // since SENT was still empty just before.
      app.close();
    }

    assertEquals("user 42", replies.get(0).body());
    assertEquals(500, replies.get(1).statusCode());
    assertEquals("slow user-7", replies.get(2).body());
    List<Map<String, Object>> events = new ArrayList<>();
    for (Transport.Request r : SENT) {
      events.addAll((List<Map<String, Object>>) new ObjectMapper().readValue(r.body, Map.class).get("batch"));
    }
    String http = Contract.event("http_request");
    Map<String, Object> user = one(events, http, "/users/42");
    // The route is the mapping template "/users/{id}", while the path stays the raw "/users/42"
    // used to find the event.
    assertEquals("/users/{id}", prop(user, "http_route"));
    assertEquals("user-7", user.get("distinct_id"));
    assertEquals(500, ((Number) prop(one(events, http, "/fail"), "http_status")).intValue());
    assertEquals(200, ((Number) prop(one(events, http, "/slow"), "http_status")).intValue());
    // /health still answered its request, but exclude-paths leaves it with no events of any kind.
    assertEquals(0, events.stream().filter(e -> "/health".equals(prop(e, "http_path"))).count());
    assertEquals(1, events.stream()
        .filter(e -> Contract.event("exception").equals(e.get("event"))).count());
  }

  static Object prop(Map<String, Object> event, String name) {
    return ((Map<?, ?>) event.get("properties")).get(Contract.property(name));
  }

  static Map<String, Object> one(List<Map<String, Object>> events, String name, String path) {
    List<Map<String, Object>> found = events.stream()
        .filter(e -> name.equals(e.get("event")) && path.equals(prop(e, "http_path"))).toList();
    // Fails on zero or on several matches, and the message lists every decoded event for
    // diagnosis.
    assertEquals(1, found.size(), name + " " + path + " in " + events);
    return found.get(0);
  }
}
