/*
 * Used as the withContext block of FragmentTemporaryExport to copy a file to the gallery, turning
 * each count it gets into a percent of total.
 */
package com.miravex.editvideo.home.storage

import com.miravex.editvideo.common.StorageUtil
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class FragmentTemporaryCopyToGallery(
    private val fragment: FragmentTemporary,
    private val file: File,
    private val total: Long
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        return StorageUtil.copyToGallery(fragment.requireContext(), file) { read: Long ->
            val percent = (read * 100 / total).toInt()
            // This may run off the main thread; DialogProgressBar posts the view update itself.
            fragment.progressDialog?.progress = percent
        }
    }
}
