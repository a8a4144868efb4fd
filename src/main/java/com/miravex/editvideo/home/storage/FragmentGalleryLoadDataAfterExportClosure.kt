package com.miravex.editvideo.home.storage

class FragmentGalleryLoadDataAfterExportClosure(private val gallery: FragmentGallery) : Runnable {

    override fun run() {
        try {
            gallery.loadData {
                gallery.toTop()
            }
        } catch (e: Exception) {

        }
    }
}
