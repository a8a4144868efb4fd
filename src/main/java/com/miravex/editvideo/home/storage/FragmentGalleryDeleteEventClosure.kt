package com.miravex.editvideo.home.storage

import android.view.View

object FragmentGalleryDeleteEventClosure: View.OnClickListener{
    override fun onClick(v: View) {}
}
