/*
 * Optional host callbacks, each with an empty default, so implementers override only what they
 * need.
 */
package com.cyrolin.metrics

import android.app.Activity

interface ModePartListener {
    fun onScreen(name: String) {}
    fun onStateChanged() {}
    fun onForeground(foreground: Boolean) {}
    fun onActivityResumed(activity: Activity) {}
}
