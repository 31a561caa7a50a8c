/*
 * Stand-in for androidx.core's NotificationManagerCompat (androidx.core:core): asks the
 * platform's NotificationManager whether the app may post notifications.
 */
package androidx.core.app

import android.app.NotificationManager
import android.content.Context

class NotificationManagerCompat private constructor(private val context: Context) {

    fun areNotificationsEnabled(): Boolean =
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()

    companion object {
        @JvmStatic
        fun from(context: Context) = NotificationManagerCompat(context)
    }
}
