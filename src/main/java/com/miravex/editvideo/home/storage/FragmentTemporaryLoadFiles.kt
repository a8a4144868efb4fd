/*
 * Loads one folder's videos on the IO dispatcher, newest first. It submits them to the adapter,
 * runs the listener and sets the note text.
 */
package com.miravex.editvideo.home.storage

import com.miravex.editvideo.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FragmentTemporaryLoadFiles(
    private val fragment: FragmentTemporary,
    private val folder: File,
    private val completeListener: () -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A detached fragment returns before the listener runs.
        if (fragment.context == null) return
        // Newest files first
        val videoList = withContext(Dispatchers.IO) {
            fragment.getVideos(folder)
        }.sortedByDescending {
            it.dateTaken
        }
        fragment.adapterFileTemporary?.submitList(videoList)
        completeListener()
        // The note depends only on whether the folder has videos.
        if (videoList.isNotEmpty()) {
            fragment.note.text = fragment.getString(R.string.this_is_a_non_share_folder)
        } else {
            fragment.note.text = fragment.getString(R.string.not_found)
        }
    }
}
