/*
 * Records one metrics log entry per HTTP request, with status, duration, content length and
 * content type, and captures thrown exceptions. doFilter builds or reuses a per-request State
 * around a RequestContext, both kept as request attributes. It runs the chain inside a scope
 * opened on that context, then finishOrListen logs at once or, for async requests, when the async
 * context completes. reportException is reached from both the filter and the async error listener.
 * Runtime exceptions from the metrics calls are caught and ignored, so the request proceeds
 * regardless.
 */
package com.cyrolin.metrics.servlet;

import com.cyrolin.metrics.ModeMetrics;
import com.cyrolin.metrics.RequestContext;

import jakarta.servlet.AsyncEvent;
import jakarta.servlet.AsyncListener;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

public class ModeMetricsFilter implements Filter {
  /**
   * Public so other code can read the context through context(request); all attribute names are
   * prefixed with this class's full name.
   */
  public static final String CONTEXT_ATTRIBUTE =
      ModeMetricsFilter.class.getName() + ".context";

  private static final String STATE_ATTRIBUTE =
      ModeMetricsFilter.class.getName() + ".state";
  private static final String ERROR_ATTRIBUTE =
      ModeMetricsFilter.class.getName() + ".error";

  private final ModeMetrics metrics;
  private final Function<HttpServletRequest, String> identifyRequest;

  public ModeMetricsFilter(ModeMetrics metrics) {
    this(metrics, null);
  }

  public ModeMetricsFilter(
      ModeMetrics metrics, Function<HttpServletRequest, String> identifyRequest) {
    this.metrics = metrics;
    this.identifyRequest = identifyRequest;
  }

  /**
   * Subclass hook. It is not called here but wrapped in a lambda on the context, and returning
   * null supplies no template.
   */
  protected String routeTemplate(HttpServletRequest request) {
    return null;
  }

  public static RequestContext context(HttpServletRequest request) {
    Object value = request.getAttribute(CONTEXT_ATTRIBUTE);
    return value instanceof RequestContext ? (RequestContext) value : null;
  }

  public static void reportException(
      ModeMetrics metrics, HttpServletRequest request, Throwable error) {
    try {
      // Locking the request makes the check-and-set of the error flag atomic, so a failure seen by
      // both the filter and onError is captured only once.
      synchronized (request) {
        if (request.getAttribute(ERROR_ATTRIBUTE) != null) return;
        request.setAttribute(ERROR_ATTRIBUTE, Boolean.TRUE);
      }
      // Unwraps one level: a ServletException caused by an IllegalStateException reports the
      // IllegalStateException, while one without a cause is reported as itself.
      Throwable captured = error instanceof ServletException && error.getCause() != null
          ? error.getCause()
          : error;
      RequestContext context = context(request);
      if (context != null) {
        // Opening the request's scope ties the capture to this request, even when called from an
        // async listener thread.
        try (RequestContext.Scope ignored = RequestContext.open(context)) {
          metrics.captureException(captured, null, Collections.emptyMap(), false, "middleware");
        }
        return;
      }
      metrics.captureException(captured, null, Collections.emptyMap(), false, "middleware");
    } catch (RuntimeException ignored) {
    }
  }

  @Override
  public void doFilter(ServletRequest incoming, ServletResponse outgoing, FilterChain chain)
      throws IOException, ServletException {
    // Non-HTTP traffic, or a filter built with null metrics, passes through unmeasured.
    if (!(incoming instanceof HttpServletRequest) ||
        !(outgoing instanceof HttpServletResponse) ||
        metrics == null) {
      chain.doFilter(incoming, outgoing);
      return;
    }

    HttpServletRequest request = (HttpServletRequest) incoming;
    HttpServletResponse response = (HttpServletResponse) outgoing;
    State state;
    try {
      state = state(request);
    } catch (RuntimeException ignored) {
      // If building the state fails, the request still runs, just without metrics.
      chain.doFilter(incoming, outgoing);
      return;
    }

    try (RequestContext.Scope ignored = RequestContext.open(state.context)) {
      try {
        chain.doFilter(request, response);
      } catch (IOException | ServletException | RuntimeException | Error error) {
        state.failed = true;
        reportException(metrics, request, error);
        throw error;
      } finally {
        // Runs on success and failure alike, so every request reaching this point gets a log entry
        // or a listener.
        finishOrListen(request, response, state);
      }
    }
  }

  /**
   * Reuses saved state when the filter runs again for the same request, such as on a later
   * dispatch, so timing starts at the first pass and one context is shared.
   */
  private State state(HttpServletRequest request) {
    synchronized (request) {
      Object saved = request.getAttribute(STATE_ATTRIBUTE);
      if (saved instanceof State) return (State) saved;

      Map<String, String> headers = new LinkedHashMap<>();
      Enumeration<String> names = request.getHeaderNames();
      if (names != null) {
        while (names.hasMoreElements()) {
          String name = names.nextElement();
          headers.put(name, request.getHeader(name));
        }
      }

      String url = request.getRequestURL().toString();
      if (request.getQueryString() != null) url += "?" + request.getQueryString();
      String host = request.getHeader("Host");
      if (host == null) host = request.getServerName();

      RequestContext context = RequestContext.from(
          headers,
          request.getHeader("Cookie"),
          url,
          request.getMethod(),
          request.getRequestURI(),
          host,
          request.getRemoteAddr(),
          metrics.getOptions().trustProxy,
          identifyRequest == null ? null : () -> identifyRequest.apply(request));
      context.routeTemplate = () -> routeTemplate(request);
      State state = new State(context);
      request.setAttribute(CONTEXT_ATTRIBUTE, context);
      request.setAttribute(STATE_ATTRIBUTE, state);
      return state;
    }
  }

  private void finishOrListen(
      HttpServletRequest request, HttpServletResponse response, State state) {
    try {
      if (request.isAsyncStarted()) {
        // The flag keeps repeated async dispatches from adding more than one listener.
        if (state.listening.compareAndSet(false, true)) {
          request.getAsyncContext().addListener(new AsyncListener() {
            @Override
            public void onComplete(AsyncEvent event) {
              finish(response, state);
            }

            @Override
            public void onTimeout(AsyncEvent event) {
              state.failed = true;
            }

            @Override
            public void onError(AsyncEvent event) {
              state.failed = true;
              if (event.getThrowable() != null) {
                reportException(metrics, request, event.getThrowable());
              }
            }

            @Override
            public void onStartAsync(AsyncEvent event) {
              // Re-registers on the new async cycle so its completion is still observed.
              event.getAsyncContext().addListener(this);
            }
          });
        }
      } else {
        finish(response, state);
      }
    } catch (RuntimeException ignored) {
      // If inspecting async state fails, the entry is logged immediately rather than lost.
      finish(response, state);
    }
  }

  private void finish(HttpServletResponse response, State state) {
    // Guarantees a single entry even if finish is reached from more than one path.
    if (!state.logged.compareAndSet(false, true)) return;
    try {
      Long bytes = null;
      String length = response.getHeader("Content-Length");
      if (length != null) {
        try {
          // A non-numeric header leaves bytes null.
          bytes = Long.parseLong(length);
        } catch (NumberFormatException ignored) {
        }
      }
      int status = response.getStatus();
      // A failure with status still 200 is logged as 500, while a failed 404 stays 404. Duration
      // is nanoseconds divided by a million, so 2,500,000 ns logs as 2.5 ms.
      if (state.failed && status < 400) status = 500;
      metrics.logRequest(
          state.context,
          status,
          (System.nanoTime() - state.started) / 1_000_000d,
          bytes,
          response.getContentType());
    } catch (RuntimeException ignored) {
    }
  }

  private static final class State {
    final RequestContext context;
    final long started = System.nanoTime();
    final AtomicBoolean logged = new AtomicBoolean();
    final AtomicBoolean listening = new AtomicBoolean();
    /**
     * Volatile because listener threads set it and finish may read it on another thread.
     */
    volatile boolean failed;

    State(RequestContext context) {
      this.context = context;
    }
  }
}
