/*
 * Mutable holder of four integers, w, h, x and y, that can be changed after creation.
 */
package com.miravex.editvideo.model

data class CropIndex(
    var w: Int,
    var h: Int,
    var x: Int,
    var y: Int
)
