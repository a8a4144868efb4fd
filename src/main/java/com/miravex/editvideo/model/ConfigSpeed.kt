/*
 * Immutable value pairing a name and detail text with two integers, w and h.
 */
package com.miravex.editvideo.model

data class ConfigSpeed(
    val name: String,
    val detail: String,
    val w: Int,
    val h: Int
)
