/*
 * Event holding an integer code in what and an optional untyped payload, with Message listing
 * named event kinds.
 */
package com.miravex.editvideo.model

class MessageEvent(val what: Int, val message: Any? = null) {
    enum class Message {
        START_EDIT,
        EDIT_COMPLETE,
        EDIT_FAIL,
        FAST_CUT,
        FAST_ROTATE,
        FAST_FLIP,
        FAST_CROP,
        EXPORT_TO_GALLERY_COMPLETE,
        PROGRESS_BAR,
        PROGRESS_PERCENT,
        PROGRESS_TIME,
    }
}
