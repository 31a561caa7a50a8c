package com.cyrolin.metrics

// The wire protocol contract: endpoints, limits, storage keys and attribution constants.
internal object Wire {
    const val LIB = "mode-kmp"
    const val LIB_VERSION = "0.1.1"

    // Endpoints.
    const val PATH_EVENTS = "/batch"
    const val PATH_IDENTITY = "/i"
    const val PATH_FLAGS = "/flags"

    // OpenTelemetry logs endpoint.
    const val PATH_LOGS = "/v1/logs"

    /**
     * Only the key goes through encodeComponent; the /array/ and /config segments around it are
     * fixed.
     */
    fun configPath(key: String): String = "/array/${encodeComponent(key)}/config"

    const val COMPRESS_MIN_BYTES = 16 * 1024 // compression threshold, 16 KiB
    /**
     * Counted in decimal bytes: 400_000 is about 390.6 KiB, while the compression threshold above
     * is 16 * 1024 = 16384 bytes.
     */
    const val BATCH_BYTES = 400_000 // batch size threshold in bytes

    // Storage keys.
    const val STORAGE_STATE = "mode_s"
    /**
     * Data already saved on the device stays under these exact strings, so renaming one leaves
     * that data unread.
     */
    const val STORAGE_QUEUE = "mode_q_"
    const val STORAGE_CONFIG = "mode_cfg_"
    const val STORAGE_FLAGS = "mode_flags_"
    const val STORAGE_OPT = "mode_opt"
    const val STORAGE_APP = "mode_app"

    // ── Attribution ──────────────────────────────────────────────────────────────
    // Ad-network click id parameters.
    val AD_CLICK_IDS = listOf(
        "gclid", "gbraid", "wbraid", "fbclid", "ttclid", "msclkid",
        "li_fat_id", "twclid", "rdt_cid", "epik", "sccid",
    )
    const val CLICK_ID_PARAM = "mclid"

    // Affiliate sub-id parameter names (sub1, sub_id2, aff_sub3, ...).
    val SUB_ID_PATTERN = Regex("^(aff_)?sub[_-]?(id)?[_-]?\\d*$", RegexOption.IGNORE_CASE)

    // Values that are placeholders rather than real user ids.
    val PLACEHOLDER_IDS = setOf(
        "0", "null", "nil", "none", "undefined", "nan", "true", "false",
        "anonymous", "anon", "guest", "unknown", "distinct_id", "distinctid",
        "id", "[object object]", "email", "not_authenticated",
    )

    // ── Usage cap status ─────────────────────────────────────────────────────────
    const val OVER_CAP_STATUS = 402

    object Props {
        /**
         * The backslash escapes the dollar sign, so each Props value is the literal text, such as
         * "$anonymous_id", not a string template.
         */
        const val ANON = "\$anonymous_id"
        const val FIRST = "\$first_touch"
        const val LAST = "\$last_touch"
        const val DEVICE = "\$device"
    }

    val CONSENT_KEYS = listOf("analytics_storage", "ad_storage", "ad_user_data", "ad_personalization")
}

// Properties recorded from the Android Install Referrer.
internal fun installReferrerProps(referrer: String, clickTs: Long, beginTs: Long): Map<String, Any?> =
    linkedMapOf<String, Any?>(
        "referrer" to Clean.text(referrer),
        "referrer_click_ts" to clickTs,
        "install_begin_ts" to beginTs,
    )
