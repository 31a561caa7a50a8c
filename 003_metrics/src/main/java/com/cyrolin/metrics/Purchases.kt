/*
 * Gates purchase capture. start and scan run only when config enables it and billing is available,
 * and every call swallows any Throwable so billing errors never reach callers.
 */
package com.cyrolin.metrics

import android.content.Context

internal object Purchases {
    fun start(client: ModeClient, app: Context) {
        if (!client.config.capturePurchases || !Optional.billing) return
        try { PlayBilling.start(client, app) } catch (_: Throwable) {}
    }

    fun scan(client: ModeClient) {
        if (!client.config.capturePurchases || !Optional.billing) return
        try { PlayBilling.scan(client) } catch (_: Throwable) {}
    }

    fun capture(client: ModeClient, purchase: Any) {
        try { PlayBilling.capture(client, purchase) } catch (_: Throwable) {}
    }
}
