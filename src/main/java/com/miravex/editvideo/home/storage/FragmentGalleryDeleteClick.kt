/*
 * Handles the delete button: it closes any open warning, counts the checked rows, and asks for
 * confirmation with "Delete N file". On confirm it deletes through the adapter. When that finishes
 * it leaves delete mode and reloads the list.
 */
package com.miravex.editvideo.home.storage

import android.view.View
import com.miravex.editvideo.R

class FragmentGalleryDeleteClick(private val gallery: FragmentGallery) : View.OnClickListener {

    override fun onClick(v: View) {
        if (gallery.dialogWarning != null && gallery.dialogWarning!!.isShow) {
            gallery.dialogWarning?.dismiss()
        }
        gallery.dialogWarning?.hasCancelButton()

        val data = gallery.adapterFileGallery?.currentList
        var num = 0
        data?.forEach {
            if (it.isChecked)
                num++
        }
        val mes = "${gallery.getString(R.string.delete)} $num file"
        gallery.dialogWarning?.show("", mes) {
            gallery.loading?.visibility = View.VISIBLE
            gallery.adapterFileGallery?.deleteFile(gallery.requireActivity()) {
                gallery.resetDelete()
                gallery.loadData {
                    // This runs after loadData has submitted the new list; the loading overlay
                    // shown at confirmation is hidden here.
                    gallery.adapterFileGallery?.notifyDataSetChanged()
                    gallery.loading?.visibility = View.GONE
                }
            }
        }
    }

}
