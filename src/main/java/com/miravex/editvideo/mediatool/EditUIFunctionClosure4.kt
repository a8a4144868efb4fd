package com.miravex.editvideo.mediatool

import android.view.View

internal object EditUIFunctionClosure4 : View.OnClickListener {

    override fun onClick(v: View) {
        // do nothing
    }
}
