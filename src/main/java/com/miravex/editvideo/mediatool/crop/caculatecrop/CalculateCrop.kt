package com.miravex.editvideo.mediatool.crop.caculatecrop

import android.graphics.Rect
import com.miravex.editvideo.mediatool.crop.UtilCrop
import kotlin.math.max
import kotlin.math.min

/**
 * The crop frame handles. xEdge is the LEFT or RIGHT edge a handle moves, yEdge the TOP or
 * BOTTOM one; CENTER moves the whole frame.
 */
enum class CalculateCrop(private val xEdge: EdgeCrop?, private val yEdge: EdgeCrop?) {
    TOP_LEFT(EdgeCrop.LEFT, EdgeCrop.TOP),
    TOP_RIGHT(EdgeCrop.RIGHT, EdgeCrop.TOP),
    BOTTOM_LEFT(EdgeCrop.LEFT, EdgeCrop.BOTTOM),
    BOTTOM_RIGHT(EdgeCrop.RIGHT, EdgeCrop.BOTTOM),
    LEFT(EdgeCrop.LEFT, null),
    TOP(null, EdgeCrop.TOP),
    RIGHT(EdgeCrop.RIGHT, null),
    BOTTOM(null, EdgeCrop.BOTTOM),
    CENTER(null, null);

    /**
     * Moves this handle to (x, y), already corrected by the touch offset. targetAspectRatio is
     * width / height, or null when the ratio is free. Edges stay inside bitmapRect and at least
     * EdgeCrop.MIN_CROP_LENGTH apart; with a ratio the frame keeps it.
     */
    fun updateCropWindow(x: Float, y: Float, bitmapRect: Rect, targetAspectRatio: Float?) {
        val xEdge = xEdge
        val yEdge = yEdge
        if (this == CENTER) {
            moveCenter(x, y, bitmapRect)
        } else if (targetAspectRatio == null) {
            xEdge?.adjustCoordinate(x, y, bitmapRect)
            yEdge?.adjustCoordinate(x, y, bitmapRect)
        } else if (xEdge != null && yEdge != null) {
            moveCorner(xEdge, yEdge, x, y, bitmapRect, targetAspectRatio)
        } else if (xEdge != null) {
            // A side edge sets the width; the height follows, centred and kept in the rect.
            val minWidth = max(MIN, MIN * targetAspectRatio)
            val maxWidth = min(xEdge.maxLength(bitmapRect), bitmapRect.height() * targetAspectRatio)
            xEdge.setLength(min(max(xEdge.lengthTo(x, y), minWidth), maxWidth))
            val height = UtilCrop.calculateHeight(
                EdgeCrop.LEFT.coordinate, EdgeCrop.RIGHT.coordinate, targetAspectRatio
            )
            centerSpan(EdgeCrop.TOP, EdgeCrop.BOTTOM, height, bitmapRect.top, bitmapRect.bottom)
        } else if (yEdge != null) {
            val minHeight = max(MIN, MIN / targetAspectRatio)
            val maxHeight = min(yEdge.maxLength(bitmapRect), bitmapRect.width() / targetAspectRatio)
            yEdge.setLength(min(max(yEdge.lengthTo(x, y), minHeight), maxHeight))
            val width = UtilCrop.calculateWidth(
                EdgeCrop.TOP.coordinate, EdgeCrop.BOTTOM.coordinate, targetAspectRatio
            )
            centerSpan(EdgeCrop.LEFT, EdgeCrop.RIGHT, width, bitmapRect.left, bitmapRect.right)
        }
    }

    companion object {
        private const val MIN = EdgeCrop.MIN_CROP_LENGTH

        /**
         * The opposite corner stays. The width follows whichever axis the touch reaches
         * further, then is limited by the minimum size and by the bitmap rect on both axes.
         */
        private fun moveCorner(
            xEdge: EdgeCrop, yEdge: EdgeCrop, x: Float, y: Float, bitmapRect: Rect, ratio: Float
        ) {
            var width = max(xEdge.lengthTo(x, y), UtilCrop.calculateWidth(0f, yEdge.lengthTo(x, y), ratio))
            width = max(width, max(MIN, MIN * ratio))
            width = min(width, min(xEdge.maxLength(bitmapRect), yEdge.maxLength(bitmapRect) * ratio))
            xEdge.setLength(width)
            val left = EdgeCrop.LEFT.coordinate
            val right = EdgeCrop.RIGHT.coordinate
            if (yEdge == EdgeCrop.TOP) {
                EdgeCrop.TOP.coordinate = UtilCrop.calculateTop(left, right, EdgeCrop.BOTTOM.coordinate, ratio)
            } else {
                EdgeCrop.BOTTOM.coordinate = UtilCrop.calculateBottom(left, EdgeCrop.TOP.coordinate, right, ratio)
            }
        }

        /** Moves the frame so its centre is at (x, y), stopping at the bitmap rect. */
        private fun moveCenter(x: Float, y: Float, bitmapRect: Rect) {
            val left = EdgeCrop.LEFT.coordinate
            val top = EdgeCrop.TOP.coordinate
            val right = EdgeCrop.RIGHT.coordinate
            val bottom = EdgeCrop.BOTTOM.coordinate
            val dx = max(min(x - (left + right) / 2, bitmapRect.right - right), bitmapRect.left - left)
            val dy = max(min(y - (top + bottom) / 2, bitmapRect.bottom - bottom), bitmapRect.top - top)
            EdgeCrop.LEFT.offset(dx)
            EdgeCrop.RIGHT.offset(dx)
            EdgeCrop.TOP.offset(dy)
            EdgeCrop.BOTTOM.offset(dy)
        }

        /** Sets start..end to length about their current centre, shifted to stay in lower..upper. */
        private fun centerSpan(start: EdgeCrop, end: EdgeCrop, length: Float, lower: Int, upper: Int) {
            val center = (start.coordinate + end.coordinate) / 2
            start.coordinate = max(min(center - length / 2, upper - length), lower.toFloat())
            end.coordinate = start.coordinate + length
        }
    }
}
