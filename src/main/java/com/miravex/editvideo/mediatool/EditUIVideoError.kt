/*
 * Error callback that only logs the numeric reason it is given.
 */
package com.miravex.editvideo.mediatool

import android.util.Log

internal object EditUIVideoError : (Int) -> Unit {
    override fun invoke(reason: Int) {
        Log.e("TrimVideoUI", "Something went wrong reason : $reason")
    }
}
