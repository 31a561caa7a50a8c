/*
 * One recorded view (or Compose node): Walker and Compose fill it from the live tree, and
 * WireframeBuilder turns the tree into wireframes. Frames are in dp, relative to the window.
 */
package com.cyrolin.metrics.replay

import com.cyrolin.metrics.ModeReplayRule

/** A node of the recorded tree. */
class ReplayNode(val id: Int, var kind: Kind, val frame: Box) {
    enum class Kind { VIEW, TEXT, INPUT, IMAGE, WEB, PLACEHOLDER }

    var alpha: Float = 1f
    var rule: ModeReplayRule? = null
    val style = ReplayStyle()
    var label: String? = null
    var text: String? = null
    var value: String? = null
    var placeholder: String? = null
    var inputKind: String = "text"
    var secure = false
    var clips = false
    var hidden = false
    var checked: Boolean? = null
    val children = ArrayList<ReplayNode>()

    /** Encodes the image as a data URL when called; [imageKey] names it for the cache. */
    var image: (() -> String?)? = null
    var imageKey: String? = null
}
