/*
 * Asks androidx.core whether the app may post notifications. Kept in its own object so its
 * class, and NotificationManagerCompat with it, loads only when Optional.notificationsCompat holds.
 */
package com.cyrolin.metrics

import android.content.Context
import androidx.core.app.NotificationManagerCompat

internal object CompatNotifications {
    fun enabled(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()
}
