package com.miravex.editvideo.mediatool

import android.view.View

internal object EditUIFunctionClosure5 : View.OnClickListener {

    override fun onClick(v: View) {
        // do nothing
    }
}
