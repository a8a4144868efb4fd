/*
 * When a project is picked in the spinner, this maps the position to a folder from the adapter's
 * listFile and stores it in mFolder. It then loads that folder's videos, hides the loading overlay
 * and scrolls to the top.
 */
package com.miravex.editvideo.home.storage

import android.view.View
import android.widget.AdapterView
import com.miravex.editvideo.common.AppLog
import com.miravex.editvideo.common.PREF_SELECTED_PROJECT
import com.miravex.editvideo.common.Pref

class FragmentTemporaryProjectSelected internal constructor(private val fragment: FragmentTemporary) :
    AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        AppLog.e("FragmentTemporary", "onItemSelectedListener $position")
        fragment.mFolder = fragment.adapterSelectFolder?.listFile?.get(position)
        // The path is saved for FragmentTemporaryLoadFolders to restore only when the folder
        // exists; a missing folder is still passed to loadDataFile.
        if (fragment.mFolder != null && fragment.mFolder?.exists() == true) {
            val context = fragment.requireContext()
            val absolutePath = fragment.mFolder!!.absolutePath
            Pref.putString(context, PREF_SELECTED_PROJECT, absolutePath)
        }
        if (fragment.mFolder != null) {
            fragment.mFolder?.let {
                fragment.loadDataFile(it) {
                    fragment.loading?.visibility = View.GONE
                    fragment.toTop()
                }
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
