/*
 * Answers lazily, once per dependency, whether optional libraries are on the classpath, so callers
 * can guard code that references them; each answer comes from looking up marker classes without
 * initializing them.
 */
package com.cyrolin.metrics

/**
 * Detects whether an optional dependency is present at runtime. Classes are
 * looked up with `Class.forName(name, false, …)` so they are not initialized.
 * Each check runs once, lazily.
 */
internal object Optional {
    /**
     * Any failure to load, linkage errors included, counts as absent instead of propagating.
     */
    private fun has(name: String): Boolean = try {
        Class.forName(name, false, Optional::class.java.classLoader); true
    } catch (_: Throwable) { false }

    /** androidx.fragment present. */
    val fragments: Boolean by lazy { has("androidx.fragment.app.FragmentActivity") }

    /** androidx.navigation present. */
    val navigation: Boolean by lazy { has("androidx.navigation.NavController") }

    /** The Compose UI classes `RootForTest` and `SemanticsActions` present. */
    val compose: Boolean by lazy {
        // Flags that list several classes need all of them, so one missing class makes the flag
        // false.
        has("androidx.compose.ui.node.RootForTest") &&
            has("androidx.compose.ui.semantics.SemanticsActions")
    }

    /** com.android.billingclient present. */
    val billing: Boolean by lazy {
        // Billing counts as present only when both BillingClient and PendingPurchasesParams load.
        has("com.android.billingclient.api.BillingClient") &&
            has("com.android.billingclient.api.PendingPurchasesParams")
    }

    /** Firebase Messaging present. */
    val firebase: Boolean by lazy { has("com.google.firebase.messaging.RemoteMessage") }

    /** OnNewIntentProvider and Consumer present. */
    val newIntents: Boolean by lazy {
        has("androidx.core.app.OnNewIntentProvider") &&
            has("androidx.core.util.Consumer")
    }

    /** NotificationManagerCompat present. */
    val notificationsCompat: Boolean by lazy {
        has("androidx.core.app.NotificationManagerCompat")
    }
}
