package com.cyrolin.metrics

import android.content.Context

/**
 * Reads the install-referrer props. Implemented by an optional artifact and
 * resolved reflectively by [InstallReferrer].
 */
interface InstallReferrerReader {
    /**
     * Reads the referrer and reports its props and an optional event name to [done].
     */
    fun read(context: Context, done: (props: Map<String, Any?>, eventName: String?) -> Unit)
}
