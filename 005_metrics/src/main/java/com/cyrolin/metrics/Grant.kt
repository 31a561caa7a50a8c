/*
 * Two permission outcomes, each carrying its lowercase string in wire.
 */
package com.cyrolin.metrics

public enum class Grant(public val wire: String) { GRANTED("granted"), DENIED("denied") }
