package com.cyrolin.metrics.spring;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Optional source for a request's distinct id.
 *
 * <p>Return an identifier (for example a Spring Security principal name) to
 * enable attribution. Return {@code null} or an invalid value to remain
 * anonymous.</p>
 */
@FunctionalInterface
public interface ModeMetricsRequestIdentifier {
  /** Return a stable identifier, or null for anonymous. */
  String identify(HttpServletRequest request);
}
