/*
 * Callback that reports progress as a time, a maximum and a float scale.
 */
package com.miravex.editvideo.mediatool

interface OnProgressVideoListener {
    fun updateProgress(time: Int, max: Int, scale: Float)
}
