/*
 * Draws a horizontal strip of square video thumbnails for the file at path. A width change in
 * onSizeChanged records the sizes and starts getBitmap. getBitmap reads frames on the IO
 * dispatcher and hands the finished list to mBitmapList on the main thread, and onDraw then paints
 * the thumbnails left to right. path must be set before the view is sized or before reload is
 * called, or nothing loads.
 */
package com.miravex.editvideo.mediatool.cutvideo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaMetadataRetriever
import android.util.AttributeSet
import android.util.LongSparseArray
import android.view.View
import com.miravex.editvideo.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TimeLineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    var path: String? = null
    /**
     * Thumbnails keyed by index from 0. It is null until a load succeeds and is replaced whole by
     * each later successful load.
     */
    internal var mBitmapList: LongSparseArray<Bitmap>? = null
    /**
     * Pixel height from the frames_video_height dimension. It sets both the measured content
     * height and the side of every square thumbnail.
     */
    internal var mHeightView = 0
    private var mWidth: Int = 0
    /**
     * mW through mOldH keep the last onSizeChanged arguments that changed the width, so reload can
     * replay them.
     */
    private var mW: Int = 0
    private var mH: Int = 0
    private var mOldW: Int = 0
    private var mOldH: Int = 0
    /**
     * Invoked on the main thread when a launched load ends, whether or not a list was produced.
     */
    var loadFinish: (() -> Unit)? = null
    init {
        mHeightView = context.resources.getDimensionPixelOffset(R.dimen.frames_video_height)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desiredWidth = paddingLeft + paddingRight + suggestedMinimumWidth
        // The width asks only for padding plus the suggested minimum, so the parent's width spec
        // mostly decides it.
        val desiredHeight = paddingBottom + paddingTop + mHeightView
        val measureWidth = resolveSizeAndState(desiredWidth, widthMeasureSpec, 1)
        val measureHeight = resolveSizeAndState(desiredHeight, heightMeasureSpec, 1)
        setMeasuredDimension(measureWidth, measureHeight)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only width changes start a load, because the thumbnail count depends on width alone; a
        // height-only change keeps the current strip.
        if (w != oldw) {
            mW = w
            mH = h
            mOldW = oldw
            mOldH = oldh
            getBitmap(w)
        }
    }

    fun reload(){
        // The stored widths always differ, so after the first sizing this always reloads; before
        // any sizing both are 0 and nothing happens.
        onSizeChanged(mW, mH, mOldW, mOldH)
    }

    private fun getBitmap(viewWidth: Int) {
        if(path==null) return
        // The coroutine runs on GlobalScope rather than the view's lifetime, and overlapping loads
        // each publish their own result when done.
        GlobalScope.launch(Dispatchers.Main) {
            val loaded = withContext(Dispatchers.IO) {
                val bitmapList = LongSparseArray<Bitmap>()
                val mediaMetadataRetriever = MediaMetadataRetriever()
                // A file the reader can't open leaves the strip empty; the retriever is always
                // released.
                try {
                    mediaMetadataRetriever.setDataSource(path)
                    val duration =
                        mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: "0"
                    // A missing or zero duration yields no list, so the previous strip stays on
                    // screen.
                    if(duration=="0") return@withContext null
                    val timeMs = 1000
                    // Duration metadata is in milliseconds, and multiplying by 1000 gives the
                    // microseconds getFrameAtTime takes. A non-numeric value throws and lands in
                    // the outer catch.
                    val totalDuration = duration.toInt() * timeMs.toLong()

                    // Thumbnails are square, sized to the view height
                    val width = mHeightView
                    val height = mHeightView
                    // For example, a 1080 px width with 120 px height gives ceil(9.0) = 9
                    // thumbnails, while 1100 px gives 10, the last running past the edge.
                    val numThumbs = Math.ceil((viewWidth.toFloat() / width).toDouble()).toInt()
                    // A zero width gives no thumbnails and no interval.
                    val interval = if (numThumbs > 0) totalDuration / numThumbs else 0

                    for (i in 0 until numThumbs) {
                        // For example, 10 s of video is 10,000,000 µs, so 9 thumbnails give an
                        // interval of 1,111,111 µs. OPTION_CLOSEST_SYNC takes the nearest sync
                        // frame, so neighbouring thumbnails may repeat.
                        var bitmap =
                            mediaMetadataRetriever.getFrameAtTime(i * interval, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                        try {
                            // A null frame makes !! throw; the catch swallows it and null is
                            // stored at that index.
                            bitmap = Bitmap.createScaledBitmap(bitmap!!, width, height, false)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }


                        bitmapList.put(i.toLong(), bitmap)
                    }
                    bitmapList
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                } finally {
                    mediaMetadataRetriever.release()
                }
            }
            // The bitmap list is published and a redraw requested on the main thread, after the
            // retriever has been released.
            loaded?.also {
                this@TimeLineView.mBitmapList = it
                invalidate()
            }
            loadFinish?.invoke()

        }
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (mBitmapList != null) {
            canvas.save()
            var offsetX = 0
            // A null entry is skipped without advancing offsetX, so later thumbnails shift left to
            // close the gap.
            for (i in 0 until mBitmapList!!.size()) {
                val bitmap = mBitmapList!!.get(i.toLong())
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, offsetX.toFloat(), 0f, null)

                    offsetX += bitmap.width
                }
            }
        }
    }
}
