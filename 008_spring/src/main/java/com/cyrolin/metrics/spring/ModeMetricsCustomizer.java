package com.cyrolin.metrics.spring;

import com.cyrolin.metrics.Options;

/**
 * Optional customizer bean hooks for Mode Metrics Options.
 */
@FunctionalInterface
public interface ModeMetricsCustomizer {
  /**
   * Called with the bound options before ModeMetrics is built. A RuntimeException thrown here is
   * swallowed.
   */
  void customize(Options options);
}
