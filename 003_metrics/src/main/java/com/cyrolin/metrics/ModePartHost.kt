/*
 * Services a part gets from its host: context, key, origin and feature switches, current state and
 * remote config, flag lookup and event capture. It also covers POST requests whose callback gets a
 * nullable status and body, named string storage, JSON coding, listener registration and logging.
 */
package com.cyrolin.metrics

import android.app.Activity
import android.content.Context

interface ModePartHost {
    val context: Context
    val key: String
    val origin: String
    val replayOptions: ModeReplayOptions
    val surveysEnabled: Boolean
    val remoteConfigEnabled: Boolean
    val debug: Boolean
    val currentActivity: Activity?
    val foreground: Boolean

    fun state(): ModePartState
    fun remoteConfig(): Map<String, Any?>?
    fun flag(key: String): Any?
    fun capture(event: String, properties: Map<String, Any?>)
    fun post(path: String, body: Map<String, Any?>, gzip: Boolean, done: (Int?, ByteArray?) -> Unit)
    fun read(name: String): String?
    fun write(name: String, value: String?)
    fun encodeJson(value: Any?): String
    fun decodeJson(text: String): Any?
    fun addListener(listener: ModePartListener)
    fun removeListener(listener: ModePartListener)
    fun log(message: String)
}
