/*
 * Declares the app identity and device data the SDK reads; the crash code builds a fallback
 * release string as appVersion+appBuild.
 */
package com.cyrolin.metrics

/** The handful of fields the SDK needs from the host app, resolved by a flavor-specific implementation. */
interface DeviceInfo {
  val appNamespace: String
  val appVersion: String
  val appBuild: String

  /** The User-Agent for outbound calls. */
  val userAgent: String

  /** Device/app/library context attached to events. */
  fun context(): Map<String, Any?>

  /** Device facts, kept apart from the event context. */
  fun facts(): Map<String, Any?>
}
