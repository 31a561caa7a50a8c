/*
 * Reports once whether the Compose classes the reader touches can be loaded.
 */
package com.cyrolin.metrics.replay

/** Whether the Compose UI classes the reader needs are on the classpath. The classes
 *  are looked up by name, once per process. */
object ComposeCheck {
  val available: Boolean by lazy {
    try {
      val cl = ComposeCheck::class.java.classLoader
      // Passing false loads the class without running its static initializers.
      Class.forName("androidx.compose.ui.node.RootForTest", false, cl)
      Class.forName("androidx.compose.ui.semantics.SemanticsProperties", false, cl)
      true
    } catch (_: Throwable) {
      false
    }
  }
}
