package com.miravex.editvideo.mediatool.crop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.Pair
import android.util.TypedValue
import android.view.View
import com.miravex.editvideo.mediatool.crop.caculatecrop.CalculateCrop
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

class UtilCrop {
    companion object {

        /*
             * Gets the rectangle the bitmap occupies when drawn centered inside the
             * view. Bitmaps larger than the view are scaled down to fit, smaller
             * bitmaps keep their size.
             */
        fun getBitmapRectCenterInside(bitmap: Bitmap, view: View): Rect {
            val bitmapWidth = bitmap.width
            val bitmapHeight = bitmap.height
            val viewWidth = view.width
            val viewHeight = view.height
            return getBitmapRectCenterInsideHelper(
                bitmapWidth,
                bitmapHeight,
                viewWidth,
                viewHeight
            )
        }

        fun getBitmapRectCenterInside(
            bitmapWidth: Int,
            bitmapHeight: Int,
            viewWidth: Int,
            viewHeight: Int
        ): Rect {
            return getBitmapRectCenterInsideHelper(
                bitmapWidth,
                bitmapHeight,
                viewWidth,
                viewHeight
            )
        }

        /**
         * Each axis scale is capped at 1.0, so a bitmap is shrunk but never enlarged. Example:
         * bitmap 2000x1000 in view 1000x1000 gives scales 0.5 and 1.0, size 1000x500 and Rect(0,
         * 250, 1000, 750).
         */
        private fun getBitmapRectCenterInsideHelper(
            bitmapWidth: Int,
            bitmapHeight: Int,
            viewWidth: Int,
            viewHeight: Int
        ): Rect {
            val resizeScaleWidth = if (viewWidth < bitmapWidth) {
                viewWidth.toDouble() / bitmapWidth.toDouble()
            } else {
                1.0
            }

            val resizeScaleHeight = if (viewHeight < bitmapHeight) {
                viewHeight.toDouble() / bitmapHeight.toDouble()
            } else {
                1.0
            }

            val width: Double
            val height: Double
            if (resizeScaleWidth == 1.0 && resizeScaleHeight == 1.0) {
                // The bitmap currently fits in the view, use it directly.
                width = bitmapWidth.toDouble()
                height = bitmapHeight.toDouble()
            } else if (resizeScaleWidth <= resizeScaleHeight) {
                width = viewWidth.toDouble()
                height = bitmapHeight * width / bitmapWidth
            } else {
                height = viewHeight.toDouble()
                width = bitmapWidth * height / bitmapHeight
            }
            var left: Int = 0
            var top: Int = 0


            if (width == viewWidth.toDouble()) {
                // The bitmap fills the width of the view, so the offset is relative to
                // the width.
                left = 0
                top = ((viewHeight - height) / 2.0).roundToInt()
            } else if (height == viewHeight.toDouble()) {
                // The bitmap fills the height of the view, so the offset is relative to
                // the height.
                top = 0
                left = ((viewWidth - width) / 2.0).roundToInt()
            } else {
                // The bitmap does not fill the view, either the height or the width, so the
                // offset will be relative to both values.
                top = ((viewHeight - height) / 2.0).roundToInt()
                left = ((viewWidth - width) / 2.0).roundToInt()
            }
            // ceil rounds a fractional size up so the rect covers the whole drawn bitmap; 333.3
            // becomes 334.
            return Rect(
                left,
                top,
                left + ceil(width).toInt(),
                top + ceil(height).toInt()
            )
        }

        /**
         * The 3 dp thickness becomes device pixels here; at density 2.0 it is 6 px.
         */
        fun newBorderPaint(context: Context): Paint {
            val lineThickness = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                this.lineThickness,
                context.resources.displayMetrics
            )
            return Paint().apply {
                color = Color.parseColor("#AAFFFFFF")
                strokeWidth = lineThickness
                style = Paint.Style.STROKE
            }
        }

        fun newGuidelinePaint(): Paint {
            return Paint().apply {
                color = Color.parseColor("#AAFFFFFF")
                // This is a raw 1 px, not dp-scaled, so guidelines stay hairline-thin on dense
                // screens.
                strokeWidth = 1f
            }
        }

        fun newBackgroundPaint(): Paint {
            return Paint().apply {
                color = Color.parseColor("#B0000000")
            }
        }

        fun newCornerPaint(context: Context): Paint {
            val cornerThickness = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                this.cornerThickness,
                context.resources!!.displayMetrics
            )
            return Paint().apply {
                strokeWidth = cornerThickness
                color = Color.WHITE
                style = Paint.Style.STROKE
            }
        }

        /**
         * Both thicknesses are in dp and are converted only when the paints are built.
         */
        val lineThickness = 3f

        val cornerThickness = 5f

        // Gets the required target radius, in the units of pixels, for the corner and side touch
        // handlers in order to ensure an accessible target size of at least 48 dp.
        fun getTargetRadius(context: Context): Float {
            // On a density 3.0 screen this is 72 px.
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                24f,
                context.resources!!.displayMetrics
            )
        }

        // Gets the symbolic handle fixed to the crop rectangle that is nearest to the specified coordinates
        fun getPressedHandle(
            x: Float,
            y: Float,
            left: Float,
            top: Float,
            right: Float,
            bottom: Float,
            targetRadius: Float
        ): CalculateCrop? {
            val handle: CalculateCrop?
            if (isInCornerTargetZone(x, y, left, top, targetRadius)) {
                handle = CalculateCrop.TOP_LEFT
            } else if (isInCornerTargetZone(x, y, right, top, targetRadius)) {
                handle = CalculateCrop.TOP_RIGHT
            } else if (isInCornerTargetZone(x, y, left, bottom, targetRadius)) {
                handle = CalculateCrop.BOTTOM_LEFT
            } else if (isInCornerTargetZone(x, y, right, bottom, targetRadius)) {
                handle = CalculateCrop.BOTTOM_RIGHT
            } else if (isInCenterTargetZone(x, y, left, top, right, bottom) && focusCenter()) {
                handle = CalculateCrop.CENTER
            } else if (isInHorizontalTargetZone(x, y, left, right, top, targetRadius)) {
                handle = CalculateCrop.TOP
            } else if (isInHorizontalTargetZone(x, y, left, right, bottom, targetRadius)) {
                handle = CalculateCrop.BOTTOM
            } else if (isInVerticalTargetZone(x, y, left, top, bottom, targetRadius)) {
                handle = CalculateCrop.LEFT
            } else if (isInVerticalTargetZone(x, y, right, top, bottom, targetRadius)) {
                handle = CalculateCrop.RIGHT
            } else if (isInCenterTargetZone(x, y, left, top, right, bottom) && !focusCenter()) {
                handle = CalculateCrop.CENTER
            } else {
                handle = null
            }
            return handle
        }

        /**
         * Offset from the touch point to the handle's anchor, so a drag can keep the handle where
         * it was relative to the finger instead of jumping. Example: left 100, touch x 110 gives
         * offsetX -10. Side handles zero the unused axis. Returns null when handle is null.
         */
        fun getOffset(
            handle: CalculateCrop?, x: Float, y: Float, left: Float, top: Float, right: Float, bottom: Float,
        ): Pair<Float, Float>? {
            return if (handle == null) {
                null
            } else {
                var touchOffsetX = 0F
                var touchOffsetY = 0f

                when (handle) {
                    CalculateCrop.TOP_LEFT -> {
                        touchOffsetX = left - x
                        touchOffsetY = top - y
                    }

                    CalculateCrop.TOP_RIGHT -> {
                        touchOffsetX = right - x
                        touchOffsetY = top - y
                    }

                    CalculateCrop.BOTTOM_LEFT -> {
                        touchOffsetX = left - x
                        touchOffsetY = bottom - y
                    }

                    CalculateCrop.BOTTOM_RIGHT -> {
                        touchOffsetX = right - x
                        touchOffsetY = bottom - y
                    }

                    CalculateCrop.LEFT -> {
                        touchOffsetX = left - x
                        touchOffsetY = 0f
                    }

                    CalculateCrop.TOP -> {
                        touchOffsetX = 0f
                        touchOffsetY = top - y
                    }

                    CalculateCrop.RIGHT -> {
                        touchOffsetX = right - x
                        touchOffsetY = 0f
                    }

                    CalculateCrop.BOTTOM -> {
                        touchOffsetX = 0f
                        touchOffsetY = bottom - y
                    }

                    CalculateCrop.CENTER -> {
                        val centerX = (right + left) / 2
                        val centerY = (top + bottom) / 2
                        touchOffsetX = centerX - x
                        touchOffsetY = centerY - y
                    }

                    else -> {}
                }

                Pair(touchOffsetX, touchOffsetY)
            }
        }


        private fun isInCornerTargetZone(
            x: Float,
            y: Float,
            handleX: Float,
            handleY: Float,
            targetRadius: Float
        ): Boolean {
            // Uses abs on each axis, so the zone is a square of side 2 * targetRadius, not a
            // circle.
            return abs(x - handleX) <= targetRadius && abs(y - handleY) <= targetRadius
        }

        private fun isInHorizontalTargetZone(
            x: Float,
            y: Float,
            handleXStart: Float,
            handleXEnd: Float,
            handleY: Float,
            targetRadius: Float
        ): Boolean {
            // Strict bounds exclude the edge's end points; those are covered by the corner zones,
            // which are checked first.
            return x > handleXStart && x < handleXEnd && abs(y - handleY) <= targetRadius
        }

        private fun isInVerticalTargetZone(
            x: Float,
            y: Float,
            handleX: Float,
            handleYStart: Float,
            handleYEnd: Float,
            targetRadius: Float
        ): Boolean {
            return abs(x - handleX) <= targetRadius && y > handleYStart && y < handleYEnd
        }

        private fun focusCenter(): Boolean {
            return !CropView.showGuidelines()
        }

        private fun isInCenterTargetZone(
            x: Float,
            y: Float,
            left: Float,
            top: Float,
            right: Float,
            bottom: Float
        ): Boolean {
            // Strictly inside; a touch exactly on the border is not in the center zone.
            return x > left && x < right && y > top && y < bottom
        }

        /**
         * Calculates the aspect ratio given a rectangle.
         */
        fun calculateAspectRatio(left: Float, top: Float, right: Float, bottom: Float): Float {
            // Float division: zero height gives Infinity or NaN rather than throwing.
            return (right - left) / (bottom - top)
        }

        /**
         * Calculates the x-coordinate of the left edge of the rectangle given the other three sides.
         * This is used for fixed aspect ratio adjusting.
         */
        fun calculateLeft(top: Float, right: Float, bottom: Float, targetAspectRatio: Float): Float {
            // Example: top 0, bottom 90, ratio 16/9 gives width 160; with right 200, left is 40.
            return right - targetAspectRatio * (bottom - top)
        }

        /**
         * Calculates the y-coordinate of the top edge of the rectangle given the other three sides.
         * This is used for fixed aspect ratio adjusting.
         */
        fun calculateTop(left: Float, right: Float, bottom: Float, targetAspectRatio: Float): Float {
            // Example: left 0, right 160, ratio 16/9 gives height 90; with bottom 100, top is 10.
            return bottom - (right - left) / targetAspectRatio
        }

        /**
         * Calculates the x-coordinate of the right edge of the rectangle given the other three sides.
         * This is used for fixed aspect ratio adjusting.
         */
        fun calculateRight(left: Float, top: Float, bottom: Float, targetAspectRatio: Float): Float {
            return left + targetAspectRatio * (bottom - top)
        }

        /**
         * Calculates the y-coordiante of the bottom edge of the rectangle given the other three sides.
         * This is used for fixed aspect ratio adjusting.
         */
        fun calculateBottom(left: Float, top: Float, right: Float, targetAspectRatio: Float): Float {
            return top + (right - left) / targetAspectRatio
        }

        /**
         * Calculates the width of the rectangle given the top, bottom, and target aspect ratio.
         */
        fun calculateWidth(top: Float, bottom: Float, targetAspectRatio: Float): Float {
            return targetAspectRatio * (bottom - top)
        }

        /**
         * Calculates the height of the rectangle given the left, right, and target aspect ratio.
         */
        fun calculateHeight(left: Float, right: Float, targetAspectRatio: Float): Float {
            return (right - left) / targetAspectRatio
        }

        /**
         * Calculates the aspect ratio given the rectangle
         *
         * @param rect the rectangle
         */
        fun calculateAspectRatio(rect: Rect): Float {
            // The width is converted to Float before dividing, so this is never integer division;
            // an empty rect gives NaN.
            return rect.width().toFloat() / rect.height()
        }
    }
}
