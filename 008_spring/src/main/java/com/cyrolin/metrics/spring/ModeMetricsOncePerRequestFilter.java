/*
 * Adapts ModeMetricsFilter to Spring's OncePerRequestFilter. It supplies Spring's matched route
 * pattern as the route template and carries the request context onto threads that run async
 * Callables. Each pass goes through delegate.doFilter, whose inner chain registers a Callable
 * interceptor and then continues the real chain.
 */
package com.cyrolin.metrics.spring;

import com.cyrolin.metrics.ModeMetrics;
import com.cyrolin.metrics.RequestContext;
import com.cyrolin.metrics.servlet.ModeMetricsFilter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.async.CallableProcessingInterceptor;
import org.springframework.web.context.request.async.WebAsyncUtils;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.servlet.HandlerMapping;

/**
 * A single Spring-ordered servlet filter that also runs on async dispatches
 * and opens the request context around async callables.
 */
public final class ModeMetricsOncePerRequestFilter extends OncePerRequestFilter {
  private final ModeMetricsFilter delegate;

  public ModeMetricsOncePerRequestFilter(ModeMetrics metrics) {
    this(metrics, null);
  }

  public ModeMetricsOncePerRequestFilter(ModeMetrics metrics,
      ModeMetricsRequestIdentifier identifier) {
    // A null identifier gives the delegate no identification function.
    this.delegate = new ModeMetricsFilter(metrics,
        identifier == null ? null : identifier::identify) {
      @Override
      protected String routeTemplate(HttpServletRequest request) {
        // Holds the mapping's pattern, e.g. "/users/{id}" for a request to "/users/42"; it is null
        // when no handler mapping set it.
        Object pattern = request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
        return pattern == null ? null : pattern.toString();
      }
    };
  }

  @Override
  protected boolean shouldNotFilterAsyncDispatch() {
    return false;
  }

  @Override
  protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
      FilterChain chain) throws ServletException, IOException {
    delegate.doFilter(request, response, (incoming, outgoing) -> {
      // Looked up inside the delegate's chain, after the delegate's own pre-processing.
      RequestContext context = ModeMetricsFilter.context(request);
      if (context != null) {
        WebAsyncUtils.getAsyncManager(request).registerCallableInterceptor(
            getClass().getName(), new CallableProcessingInterceptor() {
              // preProcess and postProcess run on the executor thread, so a ThreadLocal keeps each
              // thread's scope separate.
              private final ThreadLocal<RequestContext.Scope> scope = new ThreadLocal<>();

              @Override
              public <T> void preProcess(NativeWebRequest request, Callable<T> task) {
                // Opens the captured context so code inside the Callable sees this request's
                // context.
                scope.set(RequestContext.open(context));
              }

              @Override
              public <T> void postProcess(NativeWebRequest request, Callable<T> task, Object result) {
                RequestContext.Scope opened = scope.get();
                // Closing and then removing keeps a pooled thread from carrying this scope into a
                // later task.
                if (opened != null) opened.close();
                scope.remove();
              }
            });
      }
      chain.doFilter(incoming, outgoing);
    });
  }
}
