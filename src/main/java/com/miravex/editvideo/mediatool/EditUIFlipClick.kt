/*
 * Opens a flip picker on click and mirrors the video preview to match: the popup's callback stores
 * the choice in ui.flipType, then sets the view's scale.
 */
package com.miravex.editvideo.mediatool

import android.view.View
import com.miravex.editvideo.mediatool.flip.PopupSelectFlip

internal class EditUIFlipClick(
    private val ui: EditUI
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val popupSelectFlip = PopupSelectFlip(ui.context) { flip: PopupSelectFlip.TypeFlip ->
            ui.flipType = flip
            // Each branch sets both axes, so a new choice also clears the previous mirror.
            when (ui.flipType) {
                PopupSelectFlip.TypeFlip.NONE -> {
                    ui.videoView?.scaleX = 1f
                    ui.videoView?.scaleY = 1f
                }

                PopupSelectFlip.TypeFlip.HORIZONTAL -> {
                    ui.videoView?.scaleX = -1f
                    ui.videoView?.scaleY = 1f
                }

                PopupSelectFlip.TypeFlip.VERTICAL -> {
                    ui.videoView?.scaleX = 1f
                    ui.videoView?.scaleY = -1f
                }

                else -> {}
            }
        }
        if (popupSelectFlip.isShow()) {
            popupSelectFlip.dismiss()
        } else {
            // v must be non-null here, because a null view throws.
            popupSelectFlip.show(v!!)
        }
    }
}
