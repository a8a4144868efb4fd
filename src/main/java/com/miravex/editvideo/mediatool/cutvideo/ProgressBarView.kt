package com.miravex.editvideo.mediatool.cutvideo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.miravex.editvideo.mediatool.OnProgressVideoListener
import com.miravex.editvideo.mediatool.OnRangeSeekBarListener

/**
 * Thin bar under the timeline, with the same margins, showing playback inside the selection: it
 * runs from the start thumb to the current position and is hidden while a thumb moves.
 */
class ProgressBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), OnRangeSeekBarListener, OnProgressVideoListener {
    private val mHeightView: Int = (3 * context.resources.displayMetrics.density).toInt()
    private val mPaint = Paint().apply { color = Color.WHITE }
    // Start thumb value, a percentage of the video.
    private var mStartValue = 0f
    // Playback position as a fraction of the video, negative while hidden.
    private var mProgress = -1f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desiredWidth = paddingLeft + paddingRight + suggestedMinimumWidth
        val desiredHeight = paddingBottom + paddingTop + mHeightView
        setMeasuredDimension(
            resolveSizeAndState(desiredWidth, widthMeasureSpec, 1),
            resolveSizeAndState(desiredHeight, heightMeasureSpec, 1)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (mProgress < 0) return
        val left = width * mStartValue / 100f
        val right = width * mProgress
        if (right > left) canvas.drawRect(left, 0f, right, height.toFloat(), mPaint)
    }

    override fun updateProgress(time: Int, max: Int, scale: Float) {
        mProgress = time.toFloat() / max
        invalidate()
    }

    override fun onCreate(rangeSeekBarView: RangeSeekBarView, index: Int, value: Float) {
        onThumbMoved(index, value)
    }

    override fun onSeek(rangeSeekBarView: RangeSeekBarView?, index: Int, value: Float) {
        onThumbMoved(index, value)
    }

    override fun onSeekStart(rangeSeekBarView: RangeSeekBarView?, index: Int, value: Float) {
    }

    override fun onSeekStop(rangeSeekBarView: RangeSeekBarView?, index: Int, value: Float) {
    }

    /**
     * Records the start of the selection and hides the bar until the next progress update.
     */
    private fun onThumbMoved(index: Int, value: Float) {
        if (index == 0) mStartValue = value
        mProgress = -1f
        invalidate()
    }
}
