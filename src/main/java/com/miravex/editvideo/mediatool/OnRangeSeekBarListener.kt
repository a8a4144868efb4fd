package com.miravex.editvideo.mediatool

import com.miravex.editvideo.mediatool.cutvideo.RangeSeekBarView

interface OnRangeSeekBarListener {
    /**
     * A thumb got its value without a drag: on layout, or through setThumbValue.
     * value is a percentage (0–100) of the video.
     */
    fun onCreate(rangeSeekBarView: RangeSeekBarView, index: Int, value: Float)

    /**
     * The thumb at index (0 start, 1 end) was dragged to value, a percentage of the video.
     */
    fun onSeek(rangeSeekBarView: RangeSeekBarView?, index: Int, value: Float)

    fun onSeekStart(rangeSeekBarView: RangeSeekBarView?, index: Int, value: Float)

    fun onSeekStop(rangeSeekBarView: RangeSeekBarView?, index: Int, value: Float)
}
