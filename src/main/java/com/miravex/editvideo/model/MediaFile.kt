/*
 * Describes one media item as a content Uri with optional metadata and a selection flag. Its
 * DiffUtil callback matches list items by id, then compares all constructor fields.
 */
package com.miravex.editvideo.model

import android.net.Uri
import androidx.recyclerview.widget.DiffUtil

data class MediaFile(
    val id: Long,
    val displayName: String?,
    val dateTaken: Long?,
    val type: String?,
    val contentUri: Uri,
    val path: String?,
    val parentPath: String?,
    val description: String?,
    val size: Long?,
    val videoDuration: Long? = 0L
) {
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it, and toggling it
     * alone never makes contents differ.
     */
    var isChecked = false

    companion object {
        val diffCallback = object :
            DiffUtil.ItemCallback<MediaFile>() {
            override fun areItemsTheSame(oldItem: MediaFile, newItem: MediaFile): Boolean =
                oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: MediaFile, newItem: MediaFile): Boolean =
                oldItem == newItem
        }
    }
}
