/*
 * Mutable holder of optional per-capture overrides; any field left unset stays null.
 */
package com.cyrolin.metrics;

import java.time.Instant;
import java.util.Map;

/** Per-capture attribution overrides. */
public final class CaptureOptions {
    public Map<String, String> groups;
    public Boolean geoip;
    public String uuid;
    public String sessionId;
    public Instant timestamp;
}
