package com.cyrolin.metrics.spring;

import com.cyrolin.metrics.ModeMetrics;
import com.cyrolin.metrics.servlet.ModeMetricsFilter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

/**
 * Spring {@link HandlerExceptionResolver} adapter that reports exceptions
 * through the Jakarta filter. It does not resolve the exception itself.
 */
public final class ModeMetricsExceptionResolver implements HandlerExceptionResolver {
  private final ModeMetrics metrics;

  public ModeMetricsExceptionResolver(ModeMetrics metrics) {
    this.metrics = metrics;
  }

  @Override
  public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response,
      Object handler, Exception error) {
    // This only reports the exception.
    ModeMetricsFilter.reportException(metrics, request, error);
    // Returning null marks the exception as unresolved, so Spring tries the next resolver.
    return null;
  }
}
