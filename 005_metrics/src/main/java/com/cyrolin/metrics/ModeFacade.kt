package com.cyrolin.metrics

/**
 * Entry point that forwards every call to the current [client]; calls are no-ops while no client
 * is set.
 */
abstract class ModeFacade {

    /**
     * Volatile so a client assigned on one thread becomes visible to callers on every other thread
     * without locking.
     */
    @Volatile
    var client: ModeClient? = null
        /**
         * Only code in this module can swap or clear the client; everyone else only reads it.
         */
        internal set

    /**
     * Records [event] with optional [properties].
     */
    fun capture(event: String, properties: Map<String, Any?>? = null) {
        // Each forwarding call reads client once through ?., so a concurrent clear between check
        // and call cannot throw; the call is dropped instead. Two consecutive calls may reach
        // different clients if it is swapped between them.
        client?.capture(event, properties)
    }

    /**
     * Records a view of the screen [name].
     */
    fun screen(name: String, properties: Map<String, Any?>? = null) {
        client?.screen(name, properties)
    }

    /**
     * Identifies the user as [id]; [set] overwrites person properties and [setOnce] sets only
     * absent ones.
     */
    fun identify(
        id: String,
        set: Map<String, Any?>? = null,
        setOnce: Map<String, Any?>? = null,
    ) {
        // Without a client, identity, property and consent calls are lost rather than queued, so a
        // client set later never sees them.
        client?.identify(id, set, setOnce)
    }

    /**
     * Links [alias] to [original].
     */
    fun alias(alias: String, original: String? = null) {
        client?.alias(alias, original)
    }

    /**
     * Associates the user with the group [key] of [type], optionally setting group properties.
     */
    fun group(type: String, key: String, set: Map<String, Any?>? = null) {
        client?.group(type, key, set)
    }

    /**
     * Sets person properties: [set] overwrites, [setOnce] sets only absent ones.
     */
    fun setPersonProperties(set: Map<String, Any?>, setOnce: Map<String, Any?>? = null) {
        client?.setPersonProperties(set, setOnce)
    }

    /**
     * Removes the given person properties.
     */
    fun unsetPersonProperties(names: List<String>) {
        client?.unsetPersonProperties(names)
    }

    /**
     * Registers super-properties.
     */
    fun register(props: Map<String, Any?>) {
        client?.register(props)
    }

    /**
     * Like [register] but only sets keys that are not already set.
     */
    fun registerOnce(props: Map<String, Any?>) {
        client?.registerOnce(props)
    }

    /**
     * Registers properties for the current session only.
     */
    fun registerForSession(props: Map<String, Any?>) {
        client?.registerForSession(props)
    }

    /**
     * Remove a single registered super-property.
     */
    fun unregister(name: String) {
        client?.unregister(name)
    }

    /**
     * Clears the current identity.
     */
    fun reset() {
        client?.reset()
    }

    /**
     * Sets the consent [grant].
     */
    fun setConsent(grant: Grant) {
        client?.setConsent(grant)
    }

    /**
     * Sets consent for several signals at once.
     */
    fun setConsent(signals: Map<String, Grant>) {
        client?.setConsent(signals)
    }

    /**
     * Opts out of capture.
     */
    fun optOut() {
        // Opting out without a client has no effect, and hasOptedOut then reports false.
        client?.optOut()
    }

    /**
     * Opts back in to capture.
     */
    fun optIn() {
        client?.optIn()
    }

    /**
     * Whether capture is opted out; false without a client.
     */
    fun hasOptedOut(): Boolean = client?.hasOptedOut() ?: false

    /**
     * Opens [url].
     */
    fun openUrl(url: String) {
        client?.openUrl(url)
    }

    /**
     * Reports a received push with its [data].
     */
    fun pushReceived(data: Map<String, Any?>) {
        client?.pushReceived(data)
    }

    /**
     * Reports an opened push, with the chosen [action] if any.
     */
    fun pushOpened(data: Map<String, Any?>, action: String? = null) {
        client?.pushOpened(data, action)
    }

    /**
     * Registers a push [token] from [provider].
     */
    fun registerPushToken(token: String, provider: String) {
        client?.registerPushToken(token, provider)
    }

    /**
     * Reports that the permission [permissionType] changed to [state].
     */
    fun permissionChanged(permissionType: String, state: String) {
        client?.permissionChanged(permissionType, state)
    }

    /**
     * Records [error] as an exception event, with optional [properties].
     */
    fun captureException(error: Throwable, properties: Map<String, Any?>? = null) {
        client?.captureException(error, properties)
    }

    /**
     * Records a log [message] at [level].
     */
    fun log(level: String, message: String, attributes: Map<String, Any?>? = null) {
        client?.log(level, message, attributes)
    }

    /**
     * The value of the feature flag [key], or null.
     */
    fun getFeatureFlag(key: String): Any? = client?.getFeatureFlag(key)

    /**
     * Whether the feature flag [key] is enabled; false without a client.
     */
    fun isFeatureEnabled(key: String): Boolean = client?.isFeatureEnabled(key) ?: false

    /**
     * The payload of the feature flag [key], or null.
     */
    fun getFeatureFlagPayload(key: String): Any? = client?.getFeatureFlagPayload(key)

    /**
     * All feature flag values; empty without a client.
     */
    fun getAllFlags(): Map<String, Any?> = client?.getAllFlags() ?: emptyMap()

    /**
     * Fetches the feature flags again.
     */
    fun reloadFlags() {
        client?.reloadFlags()
    }

    /**
     * Registers [callback] to receive the feature flags.
     */
    fun onFeatureFlags(callback: (Map<String, Any?>) -> Unit) {
        // With no client the callback is dropped, not kept for a client set later, so it must be
        // registered after the client exists.
        client?.onFeatureFlags(callback)
    }

    /**
     * The current distinct id; empty without a client.
     */
    val distinctId: String
        get() = client?.getDistinctId() ?: ""

    /**
     * The current session id; empty without a client.
     */
    val sessionId: String
        get() = client?.getSessionId() ?: ""

    /**
     * Sends queued events.
     */
    fun flush() {
        // Does nothing without a client; events recorded before a client was set were never queued
        // and cannot be flushed.
        client?.flush()
    }
}
