package com.miravex.editvideo.mediatool.flip

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import android.widget.RelativeLayout
import com.miravex.editvideo.R

class PopupSelectFlip(context: Context,click:(TypeFlip)->Unit){
    private var popupWindowCompat=PopupWindow(context)
    private var ctNone:RelativeLayout
    private var ctHorizontal:RelativeLayout
    private var ctVertical:RelativeLayout
    init {

        // A non-null background lets the popup receive outside touches and be dismissed by them.
        popupWindowCompat.setBackgroundDrawable(BitmapDrawable())
        popupWindowCompat.isOutsideTouchable=true
        val view=LayoutInflater.from(context).inflate(R.layout.popup_select_flip,null)
        popupWindowCompat.contentView=view
        ctNone=view.findViewById(R.id.ctNone)
        ctHorizontal=view.findViewById(R.id.ctHorizontal)
        ctVertical=view.findViewById(R.id.ctVertical)
        // Each option reports its flip type before dismissing, so the callback runs while the
        // popup is still showing.
        ctNone.setOnClickListener {
            click(TypeFlip.NONE)
            popupWindowCompat.dismiss()
        }
        ctHorizontal.setOnClickListener {
            click(TypeFlip.HORIZONTAL)
            popupWindowCompat.dismiss()
        }
        ctVertical.setOnClickListener {
            click(TypeFlip.VERTICAL)
            popupWindowCompat.dismiss()
        }

    }
    fun show(view: View){
        // Anchors the popup below the given view.
        popupWindowCompat.showAsDropDown(view)
    }
    fun dismiss(){
        popupWindowCompat.dismiss()
    }
    fun isShow():Boolean{
        return popupWindowCompat.isShowing
    }
    enum class TypeFlip{
        NONE,HORIZONTAL,VERTICAL
    }
}
