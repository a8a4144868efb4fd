package com.miravex.editvideo.home.storage

/**
 * Log tag for this package file; nothing shown here reads it.
 */
private const val TAG = "AdapterFile"
