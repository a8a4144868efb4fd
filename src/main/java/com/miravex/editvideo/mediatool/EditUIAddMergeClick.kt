/*
 * Shows DialogSelectVideo, routing its two choices to EditUI's gotoGallery and gotoTemporary.
 * context must be an Activity; the cast throws otherwise.
 */
package com.miravex.editvideo.mediatool

import android.app.Activity
import android.content.Context
import com.miravex.editvideo.dialog.DialogSelectVideo

internal class EditUIAddMergeClick(private val ui: EditUI, private val context: Context)

    : () -> Unit {

    override fun invoke() {

        (context as Activity).let {

            DialogSelectVideo(
                it,
                { ui.gotoGallery() },
                { ui.gotoTemporary() }
            ).showDialog()
        }
    }
}
