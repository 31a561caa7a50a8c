/*
 * Stores string values in an app-private SharedPreferences file, named "mode_metrics" by default.
 * set and remove use apply, which writes in the background. setNow uses commit, which blocks until
 * written.
 */
package com.cyrolin.metrics

import android.content.Context
import android.content.SharedPreferences

/**
 * Android [Storage] backed by app-private [SharedPreferences].
 */
public class SharedPreferencesStorage(
    context: Context,
    name: String = "mode_metrics",
) : Storage {
    /**
     * Uses the application context, so no Activity is held.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    override fun get(key: String): String? = prefs.getString(key, null)
    override fun set(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
    // commit() is synchronous.
    override fun setNow(key: String, value: String) {
        prefs.edit().putString(key, value).commit()
    }
    override fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}
