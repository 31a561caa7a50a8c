package com.cyrolin.metrics

import android.content.Context

/**
 * Reads the install-referrer props. Implemented by an optional artifact and
 * resolved reflectively by [InstallReferrer].
 */
interface InstallReferrerReader {
    /**
     * Reads the referrer and reports its props and the raw referrer, if any, to [done].
     */
    fun read(context: Context, done: (props: Map<String, Any?>, referrer: String?) -> Unit)
}
