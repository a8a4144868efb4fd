/*
 * Wraps an optional File for use as a list item, with a DiffUtil callback for list updates.
 */
package com.miravex.editvideo.model

import androidx.recyclerview.widget.DiffUtil
import java.io.File

data class VideoMerge(
    val file: File?,
) {

    companion object {
        val diffCallback = object :
            DiffUtil.ItemCallback<VideoMerge>() {
            // Every entry is treated as a distinct item.
            override fun areItemsTheSame(oldItem: VideoMerge, newItem: VideoMerge): Boolean =
                false

            // Data class equality compares only the wrapped File, so two entries holding equal
            // files count as the same contents.
            override fun areContentsTheSame(oldItem: VideoMerge, newItem: VideoMerge): Boolean =
                oldItem == newItem
        }
    }
}
