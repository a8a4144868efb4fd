/*
 * Reloads the gallery list and scrolls it to the top; thrown exceptions are swallowed.
 */
package com.miravex.editvideo.home.storage

class FragmentGalleryReloadAfterExport(private val gallery: FragmentGallery) : Runnable {

    override fun run() {
        try {
            gallery.loadData {
                gallery.toTop()
            }
        } catch (e: Exception) {

        }
    }
}
