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
 * Each option reports its TypeCrop to click and then closes the popup.
 */
class PopupSelectEdit(context: Context, click: (TypeCrop) -> Unit) {
    enum class TypeCrop {
        CUT,
        ROTATE,
        FLIP,
        CROP
    }

    private val popupWindowCompat: PopupWindow = PopupWindow(context)
    private val ctCut: LinearLayout
    private val ctRotate: LinearLayout
    private val ctFlip: LinearLayout
    private val ctCrop: LinearLayout

    val isShow: Boolean
        get() = popupWindowCompat.isShowing

    fun show(view: View) {
        popupWindowCompat.showAsDropDown(view)
    }

    fun dismiss() {
        popupWindowCompat.dismiss()
    }

    init {
        // A background drawable is set so that outside touches and Back can dismiss the popup.
        popupWindowCompat.setBackgroundDrawable(BitmapDrawable())
        popupWindowCompat.isOutsideTouchable = true
        // No parent is available for a popup's content view, so layout params from the root are
        // not applied.
        @SuppressLint("InflateParams") val view =
            LayoutInflater.from(context).inflate(R.layout.popup_select_edit, null)
        popupWindowCompat.contentView = view
        ctCut = view.findViewById(R.id.ctCut)
        ctRotate = view.findViewById(R.id.ctRotate)
        ctFlip = view.findViewById(R.id.ctFlip)
        ctCrop = view.findViewById(R.id.ctCrop)
        // The callback runs before dismissal, so it sees the popup still showing.
        ctCut.setOnClickListener {
            click.invoke(TypeCrop.CUT)
            popupWindowCompat.dismiss()
        }
        ctRotate.setOnClickListener {
            click.invoke(TypeCrop.ROTATE)
            popupWindowCompat.dismiss()
        }
        ctFlip.setOnClickListener {
            click.invoke(TypeCrop.FLIP)
            popupWindowCompat.dismiss()
        }
        ctCrop.setOnClickListener {
            click.invoke(TypeCrop.CROP)
            popupWindowCompat.dismiss()
        }
    }
}
