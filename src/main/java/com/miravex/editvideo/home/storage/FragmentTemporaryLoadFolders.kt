/*
 * Lists the project folders off the main thread and submits them to the folder spinner's adapter.
 * It then reselects the folder whose absolute path FragmentTemporaryProjectSelected saved last
 * time.
 */
package com.miravex.editvideo.home.storage

import com.miravex.editvideo.common.PREF_SELECTED_PROJECT
import com.miravex.editvideo.common.Pref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FragmentTemporaryLoadFolders(private val fragment: FragmentTemporary) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (fragment.context == null) return
        val folderList = withContext(Dispatchers.IO) {
            fragment.getFolder()
        }
        fragment.adapterSelectFolder?.submitList(folderList)
        val pathPref_SELECTED_PROJECT =
            Pref.getString(fragment.requireContext(), PREF_SELECTED_PROJECT, null)
        // Restore the previously selected project, or fall back to the first one
        if (pathPref_SELECTED_PROJECT == null || pathPref_SELECTED_PROJECT == "") {
            // With no saved path the first folder is selected.
            fragment.spProject.setSelection(0, true)
        } else {
            val size = folderList.size
            // Paths are compared exactly; when the saved folder is not in the list, no selection
            // is made.
            for (i in 0 until size) {
                if (folderList[i].absolutePath == pathPref_SELECTED_PROJECT) {
                    fragment.spProject.setSelection(i, true)
                    break
                }
            }
        }
    }
}
