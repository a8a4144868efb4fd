/*
 * Click handler with an empty body; a tap does nothing.
 */
package com.miravex.editvideo.mediatool

import android.view.View

internal object EditUIChangeBackgroundClick : View.OnClickListener {

    override fun onClick(v: View) {
        // do nothing
    }
}
