/*
 * Pluggable component started with a host; by default flush calls done at once and stop does
 * nothing.
 */
package com.cyrolin.metrics

interface ModePart {
    fun start(host: ModePartHost)

    fun flush(done: () -> Unit) {
        done()
    }

    fun stop() {}
}
