package com.cyrolin.metrics

/**
 * Platform-supplied facts: app identity, user agent, and locale/timezone/screen/device details.
 */
interface PlatformInfo {
    val platform: String
    val appName: String
    val appVersion: String
    val appBuild: String
    val appNamespace: String
    val userAgent: String

    /** Current locale tag. */
    fun locale(): String

    /** Timezone id. */
    fun timezone(): String

    /** [width, height]. */
    fun screen(): IntArray

    /** Device descriptor map. */
    fun device(): Map<String, Any?>
}
