/*
 * Empty click handler; setting it makes the delete bar consume taps.
 */
package com.miravex.editvideo.home.storage

import android.view.View

object FragmentGalleryDeleteBarClick: View.OnClickListener{
    override fun onClick(v: View) {}
}
