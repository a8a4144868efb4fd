/*
 * Callback that receives a finished result as a path string.
 */
package com.miravex.editvideo.mediatool

interface OnEditListener {
    fun getResult(path: String)
}
