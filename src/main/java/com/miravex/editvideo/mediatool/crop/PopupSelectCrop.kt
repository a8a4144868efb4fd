/*
 * Shows a dropdown popup of crop choices and reports the tapped one to the click callback as a
 * TypeCrop. The constructor inflates the layout, finds the seven rows and attaches their
 * listeners, so show can be called right after construction. isShow and dismiss let the caller
 * toggle the popup from outside.
 */
package com.miravex.editvideo.mediatool.crop

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import android.widget.RelativeLayout
import com.miravex.editvideo.R

class PopupSelectCrop(context: Context, click: (TypeCrop) -> Unit) {
    private val popupWindow by lazy { PopupWindow(context) }
    private val ctCustom: RelativeLayout
    private val ctSquare: RelativeLayout
    private val cPortrait: RelativeLayout
    private val cLandscape: RelativeLayout
    private val ct43: RelativeLayout
    private val ct169: RelativeLayout
    private val ct189: RelativeLayout

    enum class TypeCrop {
        CUSTOM,
        SQUARE,
        PORTRAIT,
        LANDSCAPE,
        S43,
        S169,
        S189,
    }

    init {
        popupWindow.apply {
            setBackgroundDrawable(BitmapDrawable())
            // Allowing outside touches lets a tap elsewhere on screen close the popup without a
            // choice, so the callback may never run.
            isOutsideTouchable = true
        }
        val view = LayoutInflater.from(context).inflate(R.layout.popup_select_crop, null)
        popupWindow.contentView = view

        ctCustom = view.findViewById(R.id.ctCustom)
        ctSquare = view.findViewById(R.id.ctSquare)
        cPortrait = view.findViewById(R.id.cPortrait)
        cLandscape = view.findViewById(R.id.cLandscape)
        ct43 = view.findViewById(R.id.ct43)
        ct169 = view.findViewById(R.id.ct169)
        ct189 = view.findViewById(R.id.ct189)

        // Each listener invokes the callback before dismissing, so the popup is still showing
        // while the callback runs and isShow reads true there.
        ctCustom.setOnClickListener {
            click.invoke(TypeCrop.CUSTOM)
            popupWindow.dismiss()
        }
        ctSquare.setOnClickListener {
            click.invoke(TypeCrop.SQUARE)
            popupWindow.dismiss()
        }
        cPortrait.setOnClickListener {
            click.invoke(TypeCrop.PORTRAIT)
            popupWindow.dismiss()
        }
        cLandscape.setOnClickListener {
            click.invoke(TypeCrop.LANDSCAPE)
            popupWindow.dismiss()
        }
        ct43.setOnClickListener {
            click.invoke(TypeCrop.S43)
            popupWindow.dismiss()
        }
        ct169.setOnClickListener {
            click.invoke(TypeCrop.S169)
            popupWindow.dismiss()
        }
        ct189.setOnClickListener {
            click.invoke(TypeCrop.S189)
            popupWindow.dismiss()
        }
    }

    val isShow
        get() = popupWindow.isShowing

    /**
     * The popup is anchored just below the given view's bottom-left corner.
     */
    fun show(view: View) {
        popupWindow.showAsDropDown(view)
    }

    fun dismiss() {
        popupWindow.dismiss()
    }
}
