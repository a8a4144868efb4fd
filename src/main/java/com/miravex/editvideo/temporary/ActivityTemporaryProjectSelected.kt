/*
 * Spinner listener that stores the folder at the chosen position as the activity's mFolder and
 * loads its files. ActivityTemporaryFilesLoaded then hides the loading view.
 */
package com.miravex.editvideo.temporary

import android.view.View
import android.widget.AdapterView
import com.miravex.editvideo.common.AppLog

class ActivityTemporaryProjectSelected (internal val temporary : ActivityTemporary) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        AppLog.e("ActivityTemporary", "onItemSelectedListener $position")
        temporary.apply {
            // With no adapter or list, mFolder becomes null and no load starts.
            mFolder = adapterSelectFolder?.listFile?.get(position)
            mFolder?.apply {
                loadDataFile(this, ActivityTemporaryFilesLoaded(this@ActivityTemporaryProjectSelected))}
        }

    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
