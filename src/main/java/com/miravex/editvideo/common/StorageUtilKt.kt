@file:JvmName("StorageUtilKt")

package com.miravex.editvideo.common

/**
 * 1 GB, the least free space checkStorageNotLow accepts.
 */
const val NUM_BYTES_NEEDED_FOR_MY_APP: Long = 1024L * 1024L * 1024L
