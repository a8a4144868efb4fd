/*
 * Copies an existing media file into the gallery under a progress dialog. It then posts
 * EXPORT_TO_GALLERY_COMPLETE, which FragmentGallery answers by reloading and scrolling to the top.
 */
package com.miravex.editvideo.home.storage

import androidx.lifecycle.lifecycleScope
import com.miravex.editvideo.model.MediaFile
import com.miravex.editvideo.model.MessageEvent
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

// Exports an existing media file to the gallery while showing the progress dialog.
internal class FragmentTemporaryExport(private val temporary: FragmentTemporary) : (MediaFile?) -> Unit {
    override fun invoke(mediaFile: MediaFile?) {
        // A null path or a missing file returns without showing anything.
        val path = mediaFile?.path ?: return
        val file = File(path)
        if (!file.exists()) return
        temporary.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            temporary.context ?: return@launch
            // A dialog left open is closed so that show below starts fresh.
            if (temporary.progressDialog?.isShow == true)
                temporary.progressDialog?.dismiss()
            // copyToGallery reports 1 KB chunks, the last one partial.
            val sizeKb = (file.length() + 1023) / 1024

            // The maximum is 100 because FragmentTemporaryCopyToGallery sets percents; sizeKb
            // rounds up, so 2500 bytes gives 3.
            temporary.progressDialog?.maxProgress = 100
            temporary.progressDialog?.show()
            // This suspends here until the copy ends, so the event and the dismiss follow it.
            withContext(Dispatchers.IO, FragmentTemporaryCopyToGallery(temporary, file, sizeKb))
            EventBus.getDefault()
                    .post(MessageEvent(MessageEvent.Message.EXPORT_TO_GALLERY_COMPLETE.ordinal))
            temporary.progressDialog?.dismiss()
        }
    }
}
