/*
 * Wraps android.util.Log at error, info and debug levels. Each call is dropped while IS_LOG is
 * false, as set here.
 */
package com.miravex.editvideo.common

import android.util.Log

val IS_LOG = false

class AppLog {
    companion object {
        fun e(tag: String, log: String) {
            if (IS_LOG)
                Log.e(tag, log)
        }
        fun logI(tag: String, log: String) {
            if (IS_LOG)
                Log.i(tag, log)
        }

        fun logD(tag: String, log: String) {
            if (IS_LOG)
                Log.d(tag, log)
        }
    }
}
