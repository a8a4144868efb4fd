/*
 * Saves the chosen spinner position as the gallery source, then reloads with the loading overlay
 * shown. The save must come before loadData, because loadData reads the preference, not the
 * position passed here.
 */
package com.miravex.editvideo.home.storage

import android.view.View
import android.widget.AdapterView
import com.miravex.editvideo.common.PREF_KEY_lIST_VIDEO_ROOT
import com.miravex.editvideo.common.Pref

class FragmentGalleryVideoRootSelected(private val gallery: FragmentGallery):
    AdapterView.OnItemSelectedListener {

    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        gallery.loading?.visibility =View.VISIBLE
        Pref.putInt(
            gallery.context!!,
            PREF_KEY_lIST_VIDEO_ROOT, position
        )
        gallery.loadData {
            gallery.loading?.visibility =View.GONE
        }
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) {}
}
