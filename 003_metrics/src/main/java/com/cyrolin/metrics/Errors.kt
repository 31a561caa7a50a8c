/*
 * Turns a Throwable or a frame array into capped strings for event properties: messages at 1,000
 * chars, stacks at 8,000.
 */
package com.cyrolin.metrics

import java.io.PrintWriter
import java.io.StringWriter

/** Shaping a Throwable into event properties. */
internal object Errors {
  fun type(e: Throwable): String = e::class.java.name

  fun stack(e: Throwable): String {
    val sw = StringWriter()
    e.printStackTrace(PrintWriter(sw))
    return cut(sw.toString(), 8_000)
  }

  fun stack(frames: Array<StackTraceElement>): String = cut(frames.joinToString("\n") { "\tat $it" }, 8_000)

  /**
   * Counts UTF-16 chars: a 9,000-char trace keeps its first 8,000.
   */
  fun cut(
    s: String,
    n: Int,
  ): String = if (s.length > n) s.substring(0, n) else s

  fun properties(
    e: Throwable,
    thread: String?,
  ): MutableMap<String, Any> {
    val p = mutableMapOf<String, Any>()
    p["type"] = type(e)
    p["message"] = cut(e.message ?: "", 1_000)
    p["stack"] = stack(e)
    // The thread key is left out when no name is given.
    if (thread != null) p["thread"] = thread
    return p
  }
}
