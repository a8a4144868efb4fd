/*
 * Handles the temporary tab's delete button: it closes any open warning, counts the checked rows,
 * and asks to confirm. On confirm it deletes through the adapter using the attached activity. When
 * that finishes it leaves delete mode and reloads the current folder.
 */
package com.miravex.editvideo.home.storage

import android.view.View
import com.miravex.editvideo.R

internal class FragmentTemporaryDeleteClick(private val fragment: FragmentTemporary) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.dialogWarning?.run { if (isShow) dismiss() }
        fragment.dialogWarning?.hasCancelButton()
        val countSelected = fragment.adapterFileTemporary?.currentList?.count { it.isChecked } ?: 0
        val message = fragment.getString(R.string.delete) + " $countSelected file"
        fragment.dialogWarning?.show("", message) {
            fragment.loading?.visibility = View.VISIBLE
            // With no attached activity nothing is deleted.
            fragment.activity?.let { activity ->
                fragment.adapterFileTemporary?.deleteFile(activity) {
                    fragment.resetDelete()
                    // The reload happens only when a folder (mFolder) is selected.
                    fragment.mFolder?.let {
                        fragment.loadDataFile(it) {
                            fragment.adapterFileTemporary?.notifyDataSetChanged()
                            fragment.loading?.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }
}
