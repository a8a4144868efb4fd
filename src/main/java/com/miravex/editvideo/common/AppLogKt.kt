@file:JvmName("AppLogKt")

package com.miravex.editvideo.common

/**
 * Master switch for AppLog output; while false, every AppLog call is a no-op.
 */
val IS_LOG = false
