/*
 * Bridges new-intent callbacks to a plain function for activities implementing
 * OnNewIntentProvider, and listen returns an opaque handle that remove needs to unregister.
 */
package com.cyrolin.metrics

import android.app.Activity
import android.content.Intent
import androidx.core.app.OnNewIntentProvider
import androidx.core.util.Consumer

/**
 * Activity-compat adaptation for activities implementing
 * androidx.core.app.OnNewIntentProvider.
 */
internal object NewIntents {
    /** Registers receiver and returns its removal handle. */
    fun listen(activity: Activity, handle: (Intent) -> Unit): Any? {
        // Other activities get null and nothing is registered.
        val provider = activity as? OnNewIntentProvider ?: return null
        // A fresh Consumer per call gives each registration its own handle to remove later.
        val listener = Consumer<Intent> { handle(it) }
        provider.addOnNewIntentListener(listener)
        return listener
    }

    /** Removes the receiver returned by [listen] for this activity. */
    fun remove(activity: Activity, listener: Any) {
        (activity as? OnNewIntentProvider)?.removeOnNewIntentListener(
            listener as Consumer<Intent>,
        )
    }
}
