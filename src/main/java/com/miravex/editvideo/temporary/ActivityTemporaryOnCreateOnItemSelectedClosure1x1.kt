package com.miravex.editvideo.temporary

import android.view.View

internal class ActivityTemporaryOnCreateOnItemSelectedClosure1x1(private val closure: ActivityTemporaryOnCreateClosure) :
    () -> Unit {
    override fun invoke() {
        closure.temporary.loading?.visibility = View.GONE

        closure.temporary.toTop()
    }
}
