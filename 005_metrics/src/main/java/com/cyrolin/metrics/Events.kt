/*
 * Fixes the names of the events the SDK records on its own, each a string starting with a dollar
 * sign. The names are compile-time constants. PASSIVE gathers eight of them as a set:
 * backgrounding, quit, window focus and blur, and system suspend, resume, lock and unlock.
 */
package com.cyrolin.metrics

/** Canonical auto event names. */
public object Events {
    /**
     * The backslash keeps the dollar sign literal, so the value is the text $screen and not a
     * string template.
     */
    public const val SCREEN = "\$screen"
    public const val CLICK = "\$click"
    public const val RAGE_CLICK = "\$rage_click"
    public const val IDENTIFY = "\$identify"
    public const val FLAG_CALLED = "\$feature_flag_called"
    public const val EXCEPTION = "\$exception"
    public const val APP_INSTALLED = "\$app_installed"
    public const val APP_UPDATED = "\$app_updated"
    public const val APP_OPENED = "\$app_opened"
    public const val APP_BACKGROUNDED = "\$app_backgrounded"
    public const val APP_QUIT = "\$app_quit"
    public const val DEEP_LINK_OPENED = "\$deep_link_opened"
    public const val PUSH_RECEIVED = "\$push_received"
    public const val PUSH_OPENED = "\$push_opened"
    public const val PUSH_REGISTERED = "\$push_registered"
    public const val PERMISSION_CHANGE = "\$permission_change"
    public const val WINDOW_OPENED = "\$window_opened"
    public const val WINDOW_CLOSED = "\$window_closed"
    public const val WINDOW_FOCUS = "\$window_focus"
    public const val WINDOW_BLUR = "\$window_blur"
    public const val SYSTEM_SUSPEND = "\$system_suspend"
    public const val SYSTEM_RESUME = "\$system_resume"
    public const val SYSTEM_LOCK = "\$system_lock"
    public const val SYSTEM_UNLOCK = "\$system_unlock"

    /** Passive events. */
    public val PASSIVE: Set<String> = setOf(
        APP_BACKGROUNDED, APP_QUIT, WINDOW_BLUR, WINDOW_FOCUS,
        SYSTEM_SUSPEND, SYSTEM_RESUME, SYSTEM_LOCK, SYSTEM_UNLOCK,
    )
}
