/*
 * Shows a drop-down PopupWindow that offers four edit choices under an anchor view. The init block
 * inflates popup_select_edit and gives it a background and outside-touch dismissal. It then ties
 * each option row to one TypeEdit value. A tap passes that value to the click callback and then
 * closes the popup, so the caller gets one choice at most per showing.
 */
package com.miravex.editvideo.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow

import com.miravex.editvideo.R

/**
 * Each option reports its TypeEdit to click and then closes the popup.
 */
class PopupSelectEdit(context: Context, click: (TypeEdit) -> Unit) {
    enum class TypeEdit {
        CUT,
        ROTATE,
        FLIP,
        CROP
    }

    private val popupWindow: PopupWindow = PopupWindow(context)
    private val ctCut: LinearLayout
    private val ctRotate: LinearLayout
    private val ctFlip: LinearLayout
    private val ctCrop: LinearLayout

    val isShow: Boolean
        get() = popupWindow.isShowing

    fun show(view: View) {
        // Opens the popup just below the anchor view, aligned with its left edge.
        popupWindow.showAsDropDown(view)
    }

    fun dismiss() {
        popupWindow.dismiss()
    }

    init {
        // Together with isOutsideTouchable, the background lets a touch outside the popup close
        // it.
        popupWindow.setBackgroundDrawable(BitmapDrawable())
        popupWindow.isOutsideTouchable = true
        @SuppressLint("InflateParams") val view =
            LayoutInflater.from(context).inflate(R.layout.popup_select_edit, null)
        popupWindow.contentView = view
        ctCut = view.findViewById(R.id.ctCut)
        ctRotate = view.findViewById(R.id.ctRotate)
        ctFlip = view.findViewById(R.id.ctFlip)
        ctCrop = view.findViewById(R.id.ctCrop)
        // The callback runs while the popup is still showing, and the popup closes right after it
        // returns.
        ctCut.setOnClickListener {
            click.invoke(TypeEdit.CUT)
            popupWindow.dismiss()
        }
        ctRotate.setOnClickListener {
            click.invoke(TypeEdit.ROTATE)
            popupWindow.dismiss()
        }
        ctFlip.setOnClickListener {
            click.invoke(TypeEdit.FLIP)
            popupWindow.dismiss()
        }
        ctCrop.setOnClickListener {
            click.invoke(TypeEdit.CROP)
            popupWindow.dismiss()
        }
    }
}
