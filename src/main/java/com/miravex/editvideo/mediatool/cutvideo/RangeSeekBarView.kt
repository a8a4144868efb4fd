package com.miravex.editvideo.mediatool.cutvideo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.miravex.editvideo.R
import com.miravex.editvideo.mediatool.OnRangeSeekBarListener

/**
 * Two thumbs over the TimeLineView, which sits under this view with left and right margins of
 * mWidthBitmap. The start thumb is drawn left of its position and the end thumb right of it, so
 * their inner edges mark the selection. Values are percentages of the width between the margins.
 */
class RangeSeekBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    val mThumbs: List<Thumb> = Thumb.initThumbs(context.resources)
    private val mListeners = ArrayList<OnRangeSeekBarListener>()
    private val mHeightView: Int = context.resources.getDimensionPixelOffset(R.dimen.frames_video_height)
    private val mThumbWidth: Int = mThumbs[0].mWidthBitmap
    // Width between the margins in px, set in onSizeChanged.
    private var mPixelRangeMax = 0f
    // Largest selection as a percentage, 100 until initMaxWidth records one.
    private var mMaxValue = 100f
    private var mCurrentThumb = -1
    private var mTouchOffset = 0f
    private val mRect = RectF()
    private val mShadowPaint = Paint().apply { color = 0xB0000000.toInt() }
    private val mLinePaint = Paint().apply { color = Color.WHITE }
    private val mLineHeight = 2 * context.resources.displayMetrics.density

    fun addOnRangeSeekBarListener(listener: OnRangeSeekBarListener?) {
        if (listener != null) mListeners.add(listener)
    }

    /**
     * value is a percentage of the video. Listeners get onCreate, not onSeek, so the caller's own
     * positions are left as they are.
     */
    fun setThumbValue(index: Int, value: Float) {
        val thumb = mThumbs[index]
        thumb.value = value
        thumb.pos = value * mPixelRangeMax / 100f
        for (listener in mListeners) listener.onCreate(this, index, value)
        invalidate()
    }

    /**
     * The current distance between the thumbs becomes the longest selection a drag can make.
     */
    fun initMaxWidth() {
        mMaxValue = mThumbs[1].value - mThumbs[0].value
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desiredWidth = paddingLeft + paddingRight + suggestedMinimumWidth
        val desiredHeight = paddingBottom + paddingTop + mHeightView
        setMeasuredDimension(
            resolveSizeAndState(desiredWidth, widthMeasureSpec, 1),
            resolveSizeAndState(desiredHeight, heightMeasureSpec, 1)
        )
    }

    /**
     * Keeps the thumb values (0 and 100 by default) and moves them to the new width.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mPixelRangeMax = (w - 2 * mThumbWidth).toFloat()
        for (thumb in mThumbs) {
            thumb.pos = thumb.value * mPixelRangeMax / 100f
            for (listener in mListeners) listener.onCreate(this, thumb.index, thumb.value)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val start = mThumbs[0].pos + mThumbWidth
        val end = mThumbs[1].pos + mThumbWidth
        val h = height.toFloat()
        // Shade the timeline outside the selection.
        canvas.drawRect(mThumbWidth.toFloat(), 0f, start, h, mShadowPaint)
        canvas.drawRect(end, 0f, (width - mThumbWidth).toFloat(), h, mShadowPaint)
        // Frame the selection with a line at the top and at the bottom.
        canvas.drawRect(start, 0f, end, mLineHeight, mLinePaint)
        canvas.drawRect(start, h - mLineHeight, end, h, mLinePaint)
        for (thumb in mThumbs) {
            val left = thumb.pos + thumb.index * mThumbWidth
            mRect.set(left, 0f, left + mThumbWidth, h)
            canvas.drawBitmap(thumb.bitmap, null, mRect, null)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Picks the thumb whose centre is nearer to the touch.
                val centre0 = mThumbs[0].pos + mThumbWidth / 2f
                val centre1 = mThumbs[1].pos + mThumbWidth * 1.5f
                mCurrentThumb = if (Math.abs(x - centre0) <= Math.abs(x - centre1)) 0 else 1
                val thumb = mThumbs[mCurrentThumb]
                mTouchOffset = x - thumb.pos
                for (listener in mListeners) listener.onSeekStart(this, thumb.index, thumb.value)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (mCurrentThumb == -1) return false
                val thumb = mThumbs[mCurrentThumb]
                val maxWidth = mMaxValue * mPixelRangeMax / 100f
                val newPos = x - mTouchOffset
                // The start stays before the end, the end after the start, and the selection
                // within maxWidth.
                thumb.pos = if (mCurrentThumb == 0) {
                    newPos.coerceIn(Math.max(0f, mThumbs[1].pos - maxWidth), mThumbs[1].pos)
                } else {
                    newPos.coerceIn(mThumbs[0].pos, Math.min(mPixelRangeMax, mThumbs[0].pos + maxWidth))
                }
                thumb.value = thumb.pos * 100f / mPixelRangeMax
                for (listener in mListeners) listener.onSeek(this, thumb.index, thumb.value)
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (mCurrentThumb == -1) return false
                val thumb = mThumbs[mCurrentThumb]
                mCurrentThumb = -1
                for (listener in mListeners) listener.onSeekStop(this, thumb.index, thumb.value)
                return true
            }
        }
        return false
    }
}
