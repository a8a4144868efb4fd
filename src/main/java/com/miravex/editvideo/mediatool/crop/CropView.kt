package com.miravex.editvideo.mediatool.crop

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Pair
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.miravex.editvideo.mediatool.crop.caculatecrop.CalculateCrop
import com.miravex.editvideo.mediatool.crop.caculatecrop.EdgeCrop

/**
 * Crop frame drawn over the video. The frame lives in EdgeCrop, in view pixels, and is kept
 * inside the bitmap rect. A single tap, not a drag, calls the setSingleTapConfirm callback.
 */
class CropView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val backgroundPaint = UtilCrop.newBackgroundPaint()
    private val borderPaint = UtilCrop.newBorderPaint(context)
    private val cornerPaint = UtilCrop.newCornerPaint(context)
    private val guidelinePaint = UtilCrop.newGuidelinePaint()
    private val targetRadius = UtilCrop.getTargetRadius(context)
    private val cornerLength = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        20f,
        context.resources.displayMetrics
    )
    private var bitmapRect = Rect()
    private var pressedHandle: CalculateCrop? = null
    private var touchOffset: Pair<Float, Float>? = null

    // 0 never shows guidelines, 1 shows them while the frame is touched, 2 always.
    private var guidelines = 1
    private var fixAspectRatio = false
    private var aspectRatioX = 1
    private var aspectRatioY = 1
    private var singleTapConfirm: (() -> Unit)? = null

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            singleTapConfirm?.invoke()
            return true
        }
    })

    fun setInitialAttributeValues(guidelines: Int, fixAspectRatio: Boolean, aspectRatioX: Int, aspectRatioY: Int) {
        this.guidelines = guidelines
        this.fixAspectRatio = fixAspectRatio
        this.aspectRatioX = aspectRatioX
        this.aspectRatioY = aspectRatioY
    }

    fun setBitmapRect(rect: Rect) {
        bitmapRect = rect
    }

    fun setSingleTapConfirm(singleTapConfirm: () -> Unit) {
        this.singleTapConfirm = singleTapConfirm
    }

    /** Each of the ratio setters re-initialises the frame. */
    fun setFixedAspectRatio(fixAspectRatio: Boolean) {
        this.fixAspectRatio = fixAspectRatio
        resetCropOverlayView()
    }

    fun setAspectRatioX(aspectRatioX: Int) {
        this.aspectRatioX = aspectRatioX
        resetCropOverlayView()
    }

    fun setAspectRatioY(aspectRatioY: Int) {
        this.aspectRatioY = aspectRatioY
        resetCropOverlayView()
    }

    /**
     * Free ratio: the frame is the bitmap rect less a 10% margin on each side. Fixed ratio: the
     * largest frame of that ratio, centred in the bitmap rect.
     */
    fun resetCropOverlayView() {
        val rect = bitmapRect
        if (fixAspectRatio) {
            val ratio = aspectRatio()
            if (UtilCrop.calculateAspectRatio(rect) > ratio) {
                val width = UtilCrop.calculateWidth(rect.top.toFloat(), rect.bottom.toFloat(), ratio)
                EdgeCrop.TOP.coordinate = rect.top.toFloat()
                EdgeCrop.BOTTOM.coordinate = rect.bottom.toFloat()
                EdgeCrop.LEFT.coordinate = rect.exactCenterX() - width / 2
                EdgeCrop.RIGHT.coordinate = EdgeCrop.LEFT.coordinate + width
            } else {
                val height = UtilCrop.calculateHeight(rect.left.toFloat(), rect.right.toFloat(), ratio)
                EdgeCrop.LEFT.coordinate = rect.left.toFloat()
                EdgeCrop.RIGHT.coordinate = rect.right.toFloat()
                EdgeCrop.TOP.coordinate = rect.exactCenterY() - height / 2
                EdgeCrop.BOTTOM.coordinate = EdgeCrop.TOP.coordinate + height
            }
        } else {
            val marginX = rect.width() * 0.1f
            val marginY = rect.height() * 0.1f
            EdgeCrop.LEFT.coordinate = rect.left + marginX
            EdgeCrop.TOP.coordinate = rect.top + marginY
            EdgeCrop.RIGHT.coordinate = rect.right - marginX
            EdgeCrop.BOTTOM.coordinate = rect.bottom - marginY
        }
        invalidate()
    }

    private fun aspectRatio(): Float = aspectRatioX.toFloat() / aspectRatioY

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val left = EdgeCrop.LEFT.coordinate
        val top = EdgeCrop.TOP.coordinate
        val right = EdgeCrop.RIGHT.coordinate
        val bottom = EdgeCrop.BOTTOM.coordinate
        val rectLeft = bitmapRect.left.toFloat()
        val rectRight = bitmapRect.right.toFloat()

        // Dim the bitmap rect outside the frame: above, below, then left and right of it.
        canvas.drawRect(rectLeft, bitmapRect.top.toFloat(), rectRight, top, backgroundPaint)
        canvas.drawRect(rectLeft, bottom, rectRight, bitmapRect.bottom.toFloat(), backgroundPaint)
        canvas.drawRect(rectLeft, top, left, bottom, backgroundPaint)
        canvas.drawRect(right, top, rectRight, bottom, backgroundPaint)

        if (showGuidelines() && (guidelines == 2 || (guidelines == 1 && pressedHandle != null))) {
            val thirdWidth = EdgeCrop.width() / 3
            val thirdHeight = EdgeCrop.height() / 3
            for (i in 1..2) {
                canvas.drawLine(left + thirdWidth * i, top, left + thirdWidth * i, bottom, guidelinePaint)
                canvas.drawLine(left, top + thirdHeight * i, right, top + thirdHeight * i, guidelinePaint)
            }
        }

        canvas.drawRect(left, top, right, bottom, borderPaint)
        drawCorner(canvas, left, top, -1, -1)
        drawCorner(canvas, right, top, 1, -1)
        drawCorner(canvas, left, bottom, -1, 1)
        drawCorner(canvas, right, bottom, 1, 1)
    }

    /**
     * An L at the frame corner (x, y); dirX and dirY are -1 or 1, pointing out of the frame.
     * The thicker corner stroke shares the border's inner side and sticks out past it.
     */
    private fun drawCorner(canvas: Canvas, x: Float, y: Float, dirX: Int, dirY: Int) {
        val shift = (cornerPaint.strokeWidth - borderPaint.strokeWidth) / 2
        val cornerX = x + dirX * shift
        val cornerY = y + dirY * shift
        canvas.drawLine(cornerX + dirX * cornerPaint.strokeWidth / 2, cornerY, x - dirX * cornerLength, cornerY, cornerPaint)
        canvas.drawLine(cornerX, cornerY, cornerX, y - dirY * cornerLength, cornerPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> onActionDown(event.x, event.y)
            MotionEvent.ACTION_MOVE -> onActionMove(event.x, event.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onActionUp()
        }
        return true
    }

    private fun onActionDown(x: Float, y: Float) {
        val left = EdgeCrop.LEFT.coordinate
        val top = EdgeCrop.TOP.coordinate
        val right = EdgeCrop.RIGHT.coordinate
        val bottom = EdgeCrop.BOTTOM.coordinate
        pressedHandle = UtilCrop.getPressedHandle(x, y, left, top, right, bottom, targetRadius)
        touchOffset = UtilCrop.getOffset(pressedHandle, x, y, left, top, right, bottom)
        invalidate()
    }

    private fun onActionMove(x: Float, y: Float) {
        val handle = pressedHandle ?: return
        val offset = touchOffset ?: return
        handle.updateCropWindow(
            x + offset.first,
            y + offset.second,
            bitmapRect,
            if (fixAspectRatio) aspectRatio() else null
        )
        invalidate()
    }

    private fun onActionUp() {
        pressedHandle = null
        touchOffset = null
        invalidate()
    }

    companion object {
        private const val SHOW_GUIDELINES_LIMIT = 100f

        /**
         * True when the frame is at least 100 px on both sides. A smaller frame hides its
         * guidelines, and UtilCrop then lets the centre handle win over the edge handles so the
         * frame can still be moved.
         */
        fun showGuidelines(): Boolean {
            return EdgeCrop.width() >= SHOW_GUIDELINES_LIMIT && EdgeCrop.height() >= SHOW_GUIDELINES_LIMIT
        }
    }
}
