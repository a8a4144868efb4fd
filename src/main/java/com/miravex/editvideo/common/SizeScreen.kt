package com.miravex.editvideo.common

import android.content.res.Resources

object SizeScreen {
    /**
     * The screen's width in pixels.
     */
    val width: Int
        get() = Resources.getSystem().displayMetrics.widthPixels
}
