/*
 * Builds a title-less dialog with two tappable rows, gallery and temporary, each wired to one
 * constructor callback. The window spans the full width and is only as tall as its content.
 * Nothing appears until showDialog, and the same instance can be shown again after it closes.
 */
package com.miravex.editvideo.dialog

import android.app.Activity
import android.app.Dialog
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import com.miravex.editvideo.R

/**
 * Asks where to pick a video from; a tap runs the matching callback and then closes the dialog.
 */
class DialogSelectVideo(activity: Activity, onGallery: () -> Unit, onTemporary: () -> Unit) {
    private val dialog = Dialog(activity)
    private val tvGallery: TextView
    private val tvTemporary: TextView

    init {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_select_video)
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        tvGallery = dialog.findViewById(R.id.tvGallery)
        tvTemporary = dialog.findViewById(R.id.tvTemporary)
        // The callback runs before dismiss, so whatever it starts begins while the dialog is still
        // up.
        tvGallery.setOnClickListener {
            onGallery()
            dialog.dismiss()
        }
        tvTemporary.setOnClickListener {
            onTemporary()
            dialog.dismiss()
        }
    }

    fun showDialog() {
        dialog.show()
    }
}
