/*
 * Turns incoming intents, push payloads and notification settings into analytics events on a
 * ModeClient. fromIntent sends a VIEW intent that carries data to opened, and sends push-marked
 * extras to pushOpened. payload turns maps, Bundles and, when Firebase is present, Firebase
 * messages into string-keyed maps. opened drops repeats through a lock-guarded last-link pair
 * shared across calls, then records the opener and captures the event inside client.async. Each
 * entry point returns early when its config capture switch is off.
 */
package com.cyrolin.metrics

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

// Central deep-link and push decoding for this platform.
internal object Links {
    /**
     * One intent can give both a deep-link event and a push-open event. The nested Bundle under
     * PUSH_EXTRA wins over the raw extras, which count as a push only when one of the two message
     * id keys is present.
     */
    fun fromIntent(client: ModeClient, activity: Activity, intent: Intent, cold: Boolean) {
        val uri = intent.dataString
        if (intent.action == Intent.ACTION_VIEW && !uri.isNullOrEmpty())
            opened(client, uri, referrer(activity), cold)
        val extras = intent.extras ?: return
        val mode = extras.getBundle(PUSH_EXTRA)
        if (mode != null) pushOpened(client, bundle(mode), "default")
        else if (extras.containsKey("google.message_id") ||
                extras.containsKey("gcm.message_id")
        ) pushOpened(client, bundle(extras), "default")
    }

    private fun referrer(activity: Activity): String? {
        // Activity.referrer needs API 22. Below that, or when reading it throws, no referrer is
        // passed on.
        if (Build.VERSION.SDK_INT < 22) return null
        return try {
            activity.referrer?.toString()?.let(Clean::text)
        } catch (e: Exception) {
            null
        }
    }

    fun opened(client: ModeClient, url: String, referrer: String?, cold: Boolean) {
        if (!client.config.captureDeepLinks) return
        val clean = Clean.text(url)
        val now = client.now()
        // Example: the same cleaned URL at 1000 ms and again at 2500 ms is dropped (1500 < 2000)
        // and last keeps 1000. At 3100 ms the gap is 2100, so the link is accepted and last is
        // updated. The check compares cleaned text, so URLs that clean to the same string count as
        // repeats.
        val duplicate = synchronized(lock) {
            val previous = last
            if (previous != null && previous.first == clean && now - previous.second < 2_000)
                true else {
                last = clean to now
                false
            }
        }
        if (duplicate) return
        // A missing referrer is sent as an empty string.
        val ref = referrer.orEmpty()
        client.async {
            client.opener.url = clean
            client.opener.notedAt = now
            client.land(clean, ref, now)
            // The explicit land call just above already used the same URL, referrer and time; the
            // options only put them into the event's context.
            client.capture(
                "\$deep_link_opened", LinkParts.properties(clean, cold),
                ModeClient.Options(url = clean, referrer = ref, date = now)
            )
        }
    }

    /**
     * Keys are turned into strings, so a null key becomes "null". Bundles keep only the listed id
     * and campaign keys. Any other type gives null unless Firebase is present.
     */
    fun payload(message: Any): Map<String, Any?>? {
        if (message is Map<*, *>) return message.entries.associate {
            "${it.key}" to it.value
        }
        if (message is Bundle) return bundle(message)
        return if (Optional.firebase) FirebasePush.payload(message) else null
    }

    /**
     * Bundle.getString gives null for absent or non-string values, so those keys are skipped and
     * the result can be empty.
     */
    private fun bundle(b: Bundle): Map<String, Any?> = buildMap {
        listOf(
            "google.message_id", "gcm.message_id", "message_id",
            "mode_message_id", "mode_campaign", "utm_campaign", "campaign"
        ).forEach { k ->
            b.getString(k)?.let { put(k, it) }
        }
    }

    fun pushReceived(client: ModeClient, data: Map<String, Any?>, foreground: Boolean) {
        if (!client.config.capturePush) return
        val p = PushFields.properties(data)
        // foreground is added on top of the fields that PushFields builds.
        p["foreground"] = foreground
        client.async { client.capture("\$push_received", p) }
    }

    fun pushOpened(client: ModeClient, data: Map<String, Any?>, action: String) {
        if (!client.config.capturePush) return
        val p = PushFields.properties(data)
        p["action"] = Clean.scrub(action)
        // The time is read before the async hop, so the opener and the event share the moment of
        // the open.
        val now = client.now()
        client.async {
            client.opener.push = true
            client.opener.notedAt = now
            client.capture(
                "\$push_opened", p,
                ModeClient.Options(date = now)
            )
        }
    }

    fun checkPermission(client: ModeClient, context: Context) {
        if (!client.config.capturePush) return
        // enabled is null when no source applies (below API 24 without the compat path) or when
        // the lookup throws. The function then returns without reporting anything.
        val enabled: Boolean? = try {
            when {
                Optional.notificationsCompat -> CompatNotifications.enabled(context)
                Build.VERSION.SDK_INT >= 24 -> (context.getSystemService(
                    Context.NOTIFICATION_SERVICE
                ) as? NotificationManager)?.areNotificationsEnabled()
                else -> null
            }
        } catch (e: Exception) {
            null
        }
        val status = enabled?.let { if (it) "granted" else "denied" } ?: return
        client.async { client.notificationPermission(status) }
    }

    /**
     * Extras key under which a nested Bundle of push fields is looked for.
     */
    const val PUSH_EXTRA = "com.cyrolin.metrics.push"
    private val lock = Any()
    /**
     * Last accepted cleaned deep link and its time, read and written only under lock.
     */
    private var last: Pair<String, Long>? = null
}
