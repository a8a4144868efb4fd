/*
 * Wraps a plain Dialog built from dialog_warning into a message box with a title row, a
 * description, an OK button and an optional Cancel button. The init block sizes the window,
 * centres it and hides Cancel. hasCancelButton shows Cancel and wires its callback. Each show call
 * fills the texts, rebinds OK to the given callback and opens the dialog. OK and Cancel both run
 * their callback first and close the dialog after.
 */
package com.miravex.editvideo.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.miravex.editvideo.R
import com.miravex.editvideo.common.SizeScreen

class DialogWarning(activity: Context) {
    private val dialog = Dialog(activity)
    private val tvDescription: TextView
    private val tvTitle: TextView
    private val parentTitle: LinearLayout
    private val btOk: Button
    private val btCancel: Button

    init {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_warning)
        val layoutParams = WindowManager.LayoutParams()
        // Starting from the window's current attributes means only width, height and gravity
        // change.
        layoutParams.copyFrom(dialog.window?.attributes)
        // 3 * width / 3 gives the full screen width: for 1080 it is 3240 / 3 = 1080.
        layoutParams.width = 3 * SizeScreen.width / 3
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.gravity = Gravity.CENTER
        dialog.window?.attributes = layoutParams
        tvDescription = dialog.findViewById(R.id.tv_noi_dung)
        tvTitle = dialog.findViewById(R.id.tv_title)
        btCancel = dialog.findViewById(R.id.btCancel)
        parentTitle = dialog.findViewById(R.id.parentTitle)
        // Cancel stays hidden unless hasCancelButton is called.
        btCancel.visibility = View.GONE
        btOk = dialog.findViewById(R.id.btOk)
    }

    fun setCanceledOnTouchOutside(enable: Boolean) {
        dialog.setCanceledOnTouchOutside(enable)
    }

    @JvmOverloads
    fun hasCancelButton(listener: (() -> Unit)? = null) {
        btCancel.visibility = View.VISIBLE
        btCancel.setOnClickListener {
            listener?.invoke()
            dismiss()
        }
    }

    /**
     * Without a callback, OK only closes the dialog.
     */
    fun show(title: String, description: String) {
        show(title, description, null)
    }

    fun show(title: String, description: String, listener: (() -> Unit)? = null) {
        // An empty title hides the whole title row instead of leaving an empty header.
        if (title.isEmpty()) {
            parentTitle.visibility = View.GONE
        } else {
            parentTitle.visibility = View.VISIBLE
            tvTitle.text = title
        }
        tvDescription.text = description
        // The OK listener is replaced on every show, so a callback from an earlier show no longer
        // runs.
        btOk.setOnClickListener {
            listener?.invoke()
            dialog.dismiss()
        }
        dialog.show()
    }

    val isShow: Boolean
        get() = dialog.isShowing

    fun dismiss() {
        dialog.dismiss()
    }
}
