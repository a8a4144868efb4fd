/*
 * Runs once a folder's files have loaded: hides the loading view, then calls toTop.
 */
package com.miravex.editvideo.temporary

import android.view.View

internal class ActivityTemporaryFilesLoaded(private val listener: ActivityTemporaryProjectSelected) :
    () -> Unit {
    override fun invoke() {
        listener.temporary.loading?.visibility = View.GONE

        listener.temporary.toTop()
    }
}
