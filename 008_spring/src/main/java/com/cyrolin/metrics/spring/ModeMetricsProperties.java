/*
 * Exposes the fields of one Options object as Spring Boot configuration properties under the
 * mode.metrics prefix. Each bound property is written straight through its setter into that object
 * and read back through the matching getter. No value is stored anywhere else.
 */
package com.cyrolin.metrics.spring;

import com.cyrolin.metrics.Options;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Binds {@code mode.metrics.*} configuration properties onto {@link Options}.
 */
@ConfigurationProperties(prefix = "mode.metrics")
public class ModeMetricsProperties {

  /**
   * Created once per properties object, and every setter changes it in place. Any property missing
   * from configuration keeps whatever value Options starts with.
   */
  private final Options options = new Options();

  /**
   * Returns the live instance, not a copy, so setter calls made after this still change what the
   * caller holds.
   */
  public Options toOptions() {
    return options;
  }

  public String getKey() {
    return options.key;
  }

  public void setKey(String key) {
    options.key = key;
  }

  public String getHost() {
    return options.host;
  }

  public void setHost(String host) {
    options.host = host;
  }

  public String getRelease() {
    return options.release;
  }

  public void setRelease(String release) {
    options.release = release;
  }

  public String getHttpLogs() {
    return options.httpLogs;
  }

  public void setHttpLogs(String httpLogs) {
    options.httpLogs = httpLogs;
  }

  public boolean isGeoip() {
    return options.geoip;
  }

  public void setGeoip(boolean geoip) {
    options.geoip = geoip;
  }

  public boolean isDisabled() {
    return options.disabled;
  }

  public void setDisabled(boolean disabled) {
    options.disabled = disabled;
  }

  public boolean isDebug() {
    return options.debug;
  }

  public void setDebug(boolean debug) {
    options.debug = debug;
  }

  public boolean isTrustProxy() {
    return options.trustProxy;
  }

  public void setTrustProxy(boolean trustProxy) {
    options.trustProxy = trustProxy;
  }

  public int getFlushAt() {
    return options.flushAt;
  }

  public void setFlushAt(int flushAt) {
    options.flushAt = flushAt;
  }

  /**
   * Relaxed binding maps a kebab-case key here, so mode.metrics.flush-interval-ms set to 5000
   * arrives as 5000.
   */
  public long getFlushIntervalMs() {
    return options.flushIntervalMs;
  }

  public void setFlushIntervalMs(long flushIntervalMs) {
    options.flushIntervalMs = flushIntervalMs;
  }

  public int getMaxQueue() {
    return options.maxQueue;
  }

  public void setMaxQueue(int maxQueue) {
    options.maxQueue = maxQueue;
  }

  public int getMaxBatchBytes() {
    return options.maxBatchBytes;
  }

  public void setMaxBatchBytes(int maxBatchBytes) {
    options.maxBatchBytes = maxBatchBytes;
  }

  public long getTimeoutMs() {
    return options.timeoutMs;
  }

  public void setTimeoutMs(long timeoutMs) {
    options.timeoutMs = timeoutMs;
  }

  public int getMaxRetries() {
    return options.maxRetries;
  }

  public void setMaxRetries(int maxRetries) {
    options.maxRetries = maxRetries;
  }

  public boolean isLocalFlags() {
    return options.localFlags;
  }

  public void setLocalFlags(boolean localFlags) {
    options.localFlags = localFlags;
  }

  public long getFlagRefreshIntervalMs() {
    return options.flagRefreshIntervalMs;
  }

  /**
   * The bound property name comes from the setter name, flagRefreshIntervalMs, not from the
   * parameter name ms.
   */
  public void setFlagRefreshIntervalMs(long ms) {
    options.flagRefreshIntervalMs = ms;
  }

  public List<String> getExcludePaths() {
    return options.excludePaths;
  }

  /**
   * Stores the given list reference itself, so Options and whoever passed the list share one
   * instance; a null argument is stored as null.
   */
  public void setExcludePaths(List<String> excludePaths) {
    options.excludePaths = excludePaths;
  }
}
