package com.miravex.editvideo.common

import android.content.Context
import android.content.Intent
import android.net.Uri

object IntentCommon {
    /**
     * Offers the text to any app that takes plain text.
     */
    fun share(context: Context, text: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        context.startActivity(Intent.createChooser(intent, null))
    }

    /**
     * Opens the address in the app that handles it, usually the browser.
     */
    fun openUrl(context: Context, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
