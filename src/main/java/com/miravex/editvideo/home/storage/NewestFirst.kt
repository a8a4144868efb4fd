/*
 * Compares second to first, so a larger dateTaken sorts earlier.
 */
package com.miravex.editvideo.home.storage

import com.miravex.editvideo.model.MediaFile
import java.util.Comparator
import kotlin.comparisons.compareValues

class NewestFirst : Comparator<MediaFile> {
    override fun compare(first: MediaFile, second: MediaFile): Int = compareValues(second.dateTaken, first.dateTaken)
}
