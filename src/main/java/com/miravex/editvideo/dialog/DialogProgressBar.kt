package com.miravex.editvideo.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView

import com.miravex.editvideo.R

/**
 * Non-cancelable dialog with a horizontal bar and an "N%" text; the caller dismisses it when
 * the work is done.
 */
class DialogProgressBar(context: Context) {
    private val dialog = Dialog(context)
    private val progressBar: ProgressBar
    private val tvPercent: TextView

    init {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_progress_bar)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        progressBar = dialog.findViewById(R.id.progressBar)
        tvPercent = dialog.findViewById(R.id.tvPercent)
        updateViews(0)
    }

    val isShow: Boolean
        get() = dialog.isShowing

    var maxProgress: Int
        get() = progressBar.max
        set(value) {
            progressBar.max = value
        }

    /**
     * May be set from a worker thread; the views are then updated through a post to the bar.
     */
    var progress: Int = 0
        set(value) {
            field = value
            if (Looper.myLooper() == Looper.getMainLooper()) {
                updateViews(value)
            } else {
                progressBar.post { updateViews(value) }
            }
        }

    @SuppressLint("SetTextI18n")
    private fun updateViews(value: Int) {
        progressBar.progress = value
        tvPercent.text = "$value%"
    }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
