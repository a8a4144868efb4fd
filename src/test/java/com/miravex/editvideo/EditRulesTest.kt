/*
 * Checks the ffmpeg command text and time arithmetic that the editing code builds, and the limits
 * on the crop handles, without running any encoder. Each CmdCommon call schedules a job, and
 * command() reads the command string back from the newest work intent kept by
 * KeptWorkJobScheduler. The crop cases move the EdgeCrop edges, whose coordinates persist from one
 * call to the next, so each case sets all four edges before it starts.
 */
package com.miravex.editvideo

import android.graphics.Rect
import com.miravex.editvideo.common.Util
import com.miravex.editvideo.mediatool.CmdCommon
import com.miravex.editvideo.mediatool.crop.caculatecrop.CalculateCrop
import com.miravex.editvideo.mediatool.crop.caculatecrop.EdgeCrop
import com.miravex.editvideo.mediatool.flip.PopupSelectFlip.TypeFlip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditRulesTest {
    /**
     * The file only has to exist and its content is never decoded, because these tests read only
     * the command that is built.
     */
    private val input = File(Host.app.cacheDir, "in.mp4").apply { writeText("video") }

    private fun command(): String = KeptWorkJobScheduler.works.last().getStringExtra("KEY_GET_CMD")!!

    @Test
    fun ffmpegTimesAndProgress() {
        // 3662050 ms is 1 h, 1 min, 2 s and 50 ms, printed with two-digit hours and a three-digit
        // millisecond part.
        assertEquals("01:01:02.050", Util.videoTime(3662050))
        CmdCommon.cut(Host.app, input, 320, 240, "out.mp4", 3000, 2000, 5000)
        // Start 2000 and end 5000 give -ss 2 s and -t 3 s. In the crop command that follows, -ss
        // is expected before -i instead.
        assertTrue(command().contains("-ss 00:00:02.000 -t 00:00:03.000 "))
        CmdCommon.crop(Host.app, input, 320, 240, "out.mp4", 3000, 2000, 5000, Rect(0, 0, 100, 80))
        assertTrue(command().contains("-ss 00:00:02.000 -i \"${input.path}\" -t 00:00:03.000 "))
        // The time 00:01:02.50 is 62.5 s, which is 62500 ms.
        assertEquals(62500, Util.parseFFMPEGProgressBar("frame=  10 fps=0.0 q=-1.0 size=  0kB time=00:01:02.50 bitrate=N/A"))
        // A line without time= still yields 62500, the value parsed from the line before it.
        assertEquals(62500, Util.parseFFMPEGProgressBar("video:20kB audio:3kB subtitle:0kB"))
        assertEquals(50, Util.calculatePercent(1500, 3000))
    }

    @Test
    fun rotateAndFlipFilters() {
        val filters = listOf(0f, 90f, 180f, 270f).map {
            CmdCommon.rotate(Host.app, input, 320, 240, "out.mp4", 1000, 0, 1000, it)
            // When the command has no -vf, substringAfter falls back to "", which is what the
            // 0-degree case expects.
            command().substringAfter("-vf \"", "").substringBefore("\"")
        }
        // 90 degrees maps to one transpose=1, 270 to one transpose=2, and 180 to two transpose=2
        // in a row. Each turned case first scales to width 320.
        assertEquals(listOf("", "scale=320:-1, transpose = 1", "scale=320:-1, transpose = 2,transpose = 2",
            "scale=320:-1, transpose = 2"), filters)
        val flips = TypeFlip.values().map {
            CmdCommon.flip(Host.app, input, 320, 240, "out.mp4", 1000, 0, 1000, it)
            command().substringAfter("-vf \"", "").substringBefore("\"")
        }
        // The first TypeFlip value adds no filter. The other two put hflip or vflip before the
        // scale.
        assertEquals(listOf("", "hflip, scale=320:-1", "vflip, scale=320:-1"), flips)
    }

    private fun frame(left: Float, top: Float, right: Float, bottom: Float) {
        EdgeCrop.LEFT.coordinate = left
        EdgeCrop.TOP.coordinate = top
        EdgeCrop.RIGHT.coordinate = right
        EdgeCrop.BOTTOM.coordinate = bottom
    }

    @Test
    fun cropHandlesKeepTheRatioAndTheBounds() {
        val bitmap = Rect(0, 0, 320, 240)
        // This window is 160 by 90, which is already 16:9.
        frame(40f, 30f, 200f, 120f)
        // Dragging the top-left corner with a fixed 16:9 ratio must keep that ratio and leave the
        // opposite right and bottom edges where they were.
        CalculateCrop.TOP_LEFT.updateCropWindow(10f, 50f, bitmap, 16 / 9f)
        assertEquals(16 / 9.0, (EdgeCrop.width() / EdgeCrop.height()).toDouble(), 0.001)
        assertEquals(200f, EdgeCrop.RIGHT.coordinate)
        assertEquals(120f, EdgeCrop.BOTTOM.coordinate)

        frame(40f, 30f, 200f, 120f)
        CalculateCrop.LEFT.updateCropWindow(-50f, 60f, bitmap, null)
        // An edge dragged past the bitmap stops at its border: the left edge at 0 here, and the
        // bottom edge at 240 below.
        assertEquals(0f, EdgeCrop.LEFT.coordinate)
        CalculateCrop.LEFT.updateCropWindow(300f, 60f, bitmap, null)
        // When the left edge is dragged past the right edge, it stops MIN_CROP_LENGTH short of it.
        assertEquals(200f - EdgeCrop.MIN_CROP_LENGTH, EdgeCrop.LEFT.coordinate)
        CalculateCrop.BOTTOM.updateCropWindow(60f, 400f, bitmap, null)
        assertEquals(240f, EdgeCrop.BOTTOM.coordinate)
        assertFalse(EdgeCrop.TOP.coordinate < 0f)
    }
}
