package com.miravex.editvideo.home.storage

import com.miravex.editvideo.model.MediaFile
import java.util.Comparator
import kotlin.comparisons.compareValues

class FragmentGalleryLoadDataInvokeSuspendInlinedCompareByDescendingClosure1x1<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int = compareValues((p1 as MediaFile).dateTaken, (p0 as MediaFile).dateTaken)
}
