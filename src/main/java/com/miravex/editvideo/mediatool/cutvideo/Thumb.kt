package com.miravex.editvideo.mediatool.cutvideo

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.miravex.editvideo.R

/**
 * One handle of RangeSeekBarView. value is a percentage (0–100) of the video, pos the matching
 * offset in px from the start of the timeline.
 */
class Thumb(val index: Int, val bitmap: Bitmap) {
    var value: Float = 0f
    var pos: Float = 0f
    val mWidthBitmap: Int = bitmap.width

    companion object {
        /**
         * Start thumb at 0 and end thumb at 100, so the whole video is selected by default.
         */
        fun initThumbs(resources: Resources): List<Thumb> {
            val bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_thumb_range)
            return listOf(Thumb(0, bitmap), Thumb(1, bitmap).apply { value = 100f })
        }
    }
}
