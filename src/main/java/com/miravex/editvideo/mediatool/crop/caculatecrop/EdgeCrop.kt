package com.miravex.editvideo.mediatool.crop.caculatecrop

import android.graphics.Rect
import kotlin.math.max
import kotlin.math.min

/**
 * The four edges of the crop frame, in view pixels. There is one frame per process: CropView
 * moves these coordinates and VideoView.getCropRect reads them.
 */
enum class EdgeCrop {
    LEFT, TOP, RIGHT, BOTTOM;

    var coordinate = 0f

    fun offset(distance: Float) {
        coordinate += distance
    }

    /**
     * Frame length along this edge's axis if this edge were at (x, y); the opposite edge stays.
     * Example: RIGHT at 300, LEFT.lengthTo(100, 0) is 200.
     */
    fun lengthTo(x: Float, y: Float): Float {
        return when (this) {
            LEFT -> RIGHT.coordinate - x
            TOP -> BOTTOM.coordinate - y
            RIGHT -> x - LEFT.coordinate
            BOTTOM -> y - TOP.coordinate
        }
    }

    /** Largest frame length along this axis, reached with this edge on the bitmap rect. */
    fun maxLength(bitmapRect: Rect): Float {
        return when (this) {
            LEFT, TOP -> lengthTo(bitmapRect.left.toFloat(), bitmapRect.top.toFloat())
            RIGHT, BOTTOM -> lengthTo(bitmapRect.right.toFloat(), bitmapRect.bottom.toFloat())
        }
    }

    /** Places this edge so the frame is length long on its axis; the opposite edge stays. */
    fun setLength(length: Float) {
        coordinate = when (this) {
            LEFT -> RIGHT.coordinate - length
            TOP -> BOTTOM.coordinate - length
            RIGHT -> LEFT.coordinate + length
            BOTTOM -> TOP.coordinate + length
        }
    }

    /**
     * Moves this edge to x (LEFT, RIGHT) or y (TOP, BOTTOM), at least MIN_CROP_LENGTH from the
     * opposite edge. The bitmap rect wins over the minimum, so the edge never leaves the rect.
     */
    fun adjustCoordinate(x: Float, y: Float, bitmapRect: Rect) {
        setLength(min(max(lengthTo(x, y), MIN_CROP_LENGTH), maxLength(bitmapRect)))
    }

    companion object {
        /** Smallest frame side, in pixels. */
        const val MIN_CROP_LENGTH = 40f

        fun width(): Float = RIGHT.coordinate - LEFT.coordinate

        fun height(): Float = BOTTOM.coordinate - TOP.coordinate
    }
}
