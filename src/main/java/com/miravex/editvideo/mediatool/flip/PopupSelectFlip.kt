/*
 * Shows a drop-down popup with three flip choices, anchored below a given view. Each choice passes
 * its TypeFlip to the click callback and then dismisses the popup. show, dismiss and isShow all
 * act on the one PopupWindow created with the instance.
 */
package com.miravex.editvideo.mediatool.flip

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import android.widget.RelativeLayout
import com.miravex.editvideo.R

class PopupSelectFlip(context: Context,click:(TypeFlip)->Unit){
    private var popupWindow=PopupWindow(context)
    private var ctNone:RelativeLayout
    private var ctHorizontal:RelativeLayout
    private var ctVertical:RelativeLayout
    init {

        // The background together with outside-touchable lets a tap outside the popup dismiss it.
        popupWindow.setBackgroundDrawable(BitmapDrawable())
        popupWindow.isOutsideTouchable=true
        // The layout is inflated with a null parent, so its root's layout params from the XML are
        // not applied.
        val view=LayoutInflater.from(context).inflate(R.layout.popup_select_flip,null)
        popupWindow.contentView=view
        ctNone=view.findViewById(R.id.ctNone)
        ctHorizontal=view.findViewById(R.id.ctHorizontal)
        ctVertical=view.findViewById(R.id.ctVertical)
        ctNone.setOnClickListener {
            // The callback runs before dismissal, so isShow still reports true inside it.
            click(TypeFlip.NONE)
            popupWindow.dismiss()
        }
        ctHorizontal.setOnClickListener {
            click(TypeFlip.HORIZONTAL)
            popupWindow.dismiss()
        }
        ctVertical.setOnClickListener {
            click(TypeFlip.VERTICAL)
            popupWindow.dismiss()
        }

    }
    fun show(view: View){
        popupWindow.showAsDropDown(view)
    }
    fun dismiss(){
        popupWindow.dismiss()
    }
    fun isShow():Boolean{
        return popupWindow.isShowing
    }
    /**
     * The values handed to the click callback, one per row in the popup.
     */
    enum class TypeFlip{
        NONE,HORIZONTAL,VERTICAL
    }
}
