/*
 * Drives each editing tool end to end from the home screen. A tool card opens a source dialog, the
 * gallery choice starts the picker, and pick() answers the picker with a MediaStore video made by
 * ffmpeg. save() names a project and reads the scheduled work's output path, then Host.runJobs()
 * runs the job so that ffprobe can check the length, size or pixels of the real output. Some tests
 * save with run = false so they can inspect the progress dialog or the built -ss and -t before the
 * job runs, or instead of running it. Each test gets a fresh app from Host.start().
 */
package com.miravex.editvideo

import android.app.Activity
import android.content.Intent
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.miravex.editvideo.dialog.DialogVideoPlayer
import com.miravex.editvideo.home.ActivityHome
import com.miravex.editvideo.home.storage.FragmentTemporary
import com.miravex.editvideo.mediatool.EditUI
import com.miravex.editvideo.mediatool.cutvideo.RangeSeekBarView
import com.miravex.editvideo.mediatool.videoplayer.VideoView
import androidx.core.app.JobWork
import androidx.recyclerview.widget.RecyclerView
import com.miravex.editvideo.mediatool.crop.caculatecrop.EdgeCrop
import com.miravex.editvideo.service.RunJobIntentService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class EditTest {
    private val controller = Host.start()
    /**
     * This is a getter rather than a stored value because controller.recreate() swaps in a new
     * activity, and later lookups must reach the new one.
     */
    private val home: ActivityHome get() = controller.get()

    /** Edit tab: a tool card, the gallery choice, and the picker's answer (the host's part). */
    private fun open(card: Int, video: Uri): EditUI {
        home.findViewById<View>(card).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvGallery).performClick()
        pick(video)
        // The editor is the first child placed in ctEdit once the picked video has loaded.
        return home.findViewById<LinearLayout>(R.id.ctEdit).getChildAt(0) as EditUI
    }

    private fun pick(video: Uri) {
        // This consumes the picker request that the gallery click started, so the request is
        // answered only once.
        val request = shadowOf(home).nextStartedActivityForResult
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(video))
        Host.idle()
    }

    /** Drags a thumb (0 start, 1 end) of the range bar from one percent of the video to another. */
    private fun drag(ui: EditUI, thumb: Int, from: Float, to: Float) {
        val bar = ui.findViewById<RangeSeekBarView>(R.id.timeLineBar)
        val margin = bar.mThumbs[0].mWidthBitmap
        // The track spans the bar minus one thumb width at each side, and a thumb's centre sits
        // half a thumb into its own slot. With 50 px thumbs on a 1000 px bar, the range is 900,
        // and the end thumb at 100% is pressed at 75 + 900 = 975.
        val range = bar.width - 2 * margin
        val x = margin * (thumb + 0.5f) + from / 100 * range
        val time = SystemClock.uptimeMillis()
        // Down, move and up share one timestamp and a y of 10. The move and the release both land
        // on the target percent.
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to x, MotionEvent.ACTION_MOVE to x + (to - from) / 100 * range,
            MotionEvent.ACTION_UP to x + (to - from) / 100 * range)) {
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at, 10f, 0))
        }
    }

    /** Save, a new project in the dialog, then the scheduled job; returns the output. */
    private fun save(ui: EditUI, project: String = "Trip", run: Boolean = true): File {
        ui.findViewById<View>(R.id.btSave).performClick()
        // Waits for the project dialog, which can appear only after the main looper has run.
        Host.idle { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.edProjectName) != null }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edProjectName).setText(project)
        dialog.findViewById<View>(R.id.btSave).performClick()
        // The output path is read from the job before the job runs, so the caller knows the file
        // even when run is false.
        val output = File(KeptWorkJobScheduler.works.last().getStringExtra("KEY_OUTPUT")!!)
        if (run) Host.runJobs()
        return output
    }

    @Test
    fun cutKeepsTheSelectionInTheProjectAndShowsIt() {
        controller.recreate() // turned before editing: the pager holds restored tabs
        val ui = open(R.id.ctCut, Host.galleryVideo("clip.mp4", 10))
        drag(ui, 0, 0f, 20f)
        drag(ui, 1, 100f, 50f)
        // The job stays queued so the progress dialog can be captured before the job updates it.
        save(ui, run = false)
        val progress = ShadowDialog.getLatestDialog()
        Host.runJobs()
        val output = File(home.getExternalFilesDir(null), "Trip").listFiles()!!.single()
        assertTrue(output.name.startsWith("new"))
        // Thumbs at 20% and 50% of a 10 s clip select 2 s to 5 s, so the output should last 3000
        // ms.
        assertEquals(3000.0, Host.probe(output).duration.toDouble(), 100.0)
        assertEquals("100%", progress.findViewById<TextView>(R.id.textProgress).text.toString())
        // f0 and f1 are the pager's fragments for its first and second items. The finished edit
        // plays in a dialog under the first item while the pager shows the second.
        val fragment = home.supportFragmentManager.findFragmentByTag("f0")!!
        assertTrue(fragment.childFragmentManager.fragments.single() is DialogVideoPlayer)
        assertEquals(1, home.findViewById<ViewPager2>(R.id.vpHome).currentItem)
        val temporary = home.supportFragmentManager.findFragmentByTag("f1") as FragmentTemporary
        // The temporary list fills asynchronously, so the test waits for the new file's row.
        Host.idle { temporary.adapterFileTemporary!!.currentList.any { it.displayName == output.name } }
        // Turned while the result plays: the dialog comes back with the same video.
        controller.recreate()
        Host.idle()
        val restored = home.supportFragmentManager.findFragmentByTag("f0")!!.childFragmentManager.fragments.single()
        assertEquals(output.name, restored.requireView().findViewById<TextView>(R.id.tvName).text.toString())
    }

    @Test
    fun rotateTurnsPreviewAndOutput() {
        val ui = open(R.id.ctRotate, Host.galleryVideo("clip.mp4", 1))
        ui.findViewById<View>(R.id.icRotate).performClick()
        // One tap turns the preview by 90 degrees.
        assertEquals(90f, ui.findViewById<View>(R.id.videoView).rotation)
        // The player is read by reflection before saving, while the editor still holds it.
        val player = VideoView::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }
            .get(ui.findViewById(R.id.videoView)) as MediaPlayer
        val output = Host.probe(save(ui))
        // A 320x240 source turned by 90 degrees comes out 240 wide and 320 high.
        assertEquals(240 to 320, output.width to output.height)
        // The closed editor gives its player back.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun flipMirrorsPreviewAndOutput() {
        // The source is a red 320x240 frame whose right half, from x 160, is filled blue.
        val halves = "color=c=red:s=320x240:r=30,drawbox=x=160:w=160:h=240:c=blue:t=fill"
        val ui = open(R.id.ctFlip, Host.galleryVideo("halves.mp4", 1, source = halves))
        ui.findViewById<View>(R.id.icFlip).performClick()
        popup().findViewById<View>(R.id.ctHorizontal).performClick()
        // The horizontal mirror shows up as a negative scaleX.
        assertEquals(-1f, ui.findViewById<View>(R.id.videoView).scaleX)
        // Vertical replaces the horizontal mirror rather than adding to it.
        ui.findViewById<View>(R.id.icFlip).performClick()
        popup().findViewById<View>(R.id.ctVertical).performClick()
        ui.findViewById<View>(R.id.videoView).run { assertEquals(1f to -1f, scaleX to scaleY) }
        ui.findViewById<View>(R.id.icFlip).performClick()
        popup().findViewById<View>(R.id.ctHorizontal).performClick()
        // The last choice is horizontal, and (20, 120) lies in the left half. Only a horizontal
        // mirror brings the blue half there, so blue must be high and red low.
        val left = pixel(save(ui), 20, 120)
        assertTrue(left[2] > 200 && left[0] < 50)
    }

    @Test
    fun cropKeepsTheFramedArea() {
        val ui = open(R.id.ctCrop, Host.galleryVideo("clip.mp4", 4))
        ui.findViewById<View>(R.id.ctRatioVideo).performClick()
        popup().findViewById<View>(R.id.ctSquare).performClick()
        // Square ratio with thumbs at 25% and 75% of the 4 s clip selects 1 s to 3 s, so the
        // output should last 2000 ms.
        drag(ui, 0, 0f, 25f)
        drag(ui, 1, 100f, 75f)
        val square = Host.probe(save(ui))
        assertEquals(square.width, square.height)
        assertEquals(2000.0, square.duration.toDouble(), 100.0)
        // Custom: the top-left corner dragged inwards, 60 px across and 20 px down.
        popupAgain(ui, R.id.ctCustom)
        val crop = ui.findViewById<View>(R.id.cropView)
        val left = EdgeCrop.LEFT.coordinate
        val top = EdgeCrop.TOP.coordinate
        touch(crop, left, top, left + 60, top + 20)
        // The expected ratio is taken from the edges after the drag, so the check does not depend
        // on where the handle stopped. The output is compared within 0.03 because its size is in
        // whole pixels.
        val expected = EdgeCrop.width() / EdgeCrop.height()
        val custom = Host.probe(save(ui))
        assertEquals(expected.toDouble(), custom.width.toDouble() / custom.height, 0.03)
    }

    @Test
    fun aClipWithNoPictureStillOpens() {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "voice.mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies")
        }
        // The row has no MIME type, and the file written to it carries only a sine sound track
        // with no video stream.
        val voice = Host.app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)!!
        val file = File(Host.fileOf(voice)).apply { parentFile!!.mkdirs() }
        Host.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-t", "1", "-i", "sine", "-c:a", "aac", file.path)
        // Only a duration is recorded for the metadata reader, so width, height and rotation are
        // missing when the editor asks for them.
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        assertTrue(open(R.id.ctCut, voice).isShown)
    }

    private fun popupAgain(ui: EditUI, option: Int) {
        ui.findViewById<View>(R.id.ctRatioVideo).performClick()
        popup().findViewById<View>(option).performClick()
    }

    @Test
    fun mergeJoinsTheClipsInOrder() {
        val ui = open(R.id.ctMerge, Host.galleryVideo("a.mp4", 3))
        val list = ui.findViewById<RecyclerView>(R.id.rvListMerge)
        // The second clip comes back as a Downloads document with a raw: id rather than as a
        // MediaStore Uri.
        addClip(list, downloadsDocument(Host.fileOf(Host.galleryVideo("b.mp4", 2))))
        // The list holds the two clips plus the last row, whose thumbnail addClip taps to add
        // another clip.
        assertEquals(3, list.adapter!!.itemCount)
        // Joining 3 s and 2 s gives about 5000 ms.
        assertEquals(5000.0, Host.probe(save(ui)).duration.toDouble(), 200.0)
    }

    @Test
    fun mergeWarnsOfAnotherOrientationAndRemovesClips() {
        val ui = open(R.id.ctMerge, Host.galleryVideo("a.mp4", 1))
        val list = ui.findViewById<RecyclerView>(R.id.rvListMerge)
        // The clip is stored landscape, and the display rotation of 90 makes it portrait.
        val portrait = Host.galleryVideo("p.mp4", 1, rotate = 90)
        addClip(list, portrait)
        val warning = ShadowDialog.getLatestDialog()
        assertEquals(home.getString(R.string.warning_select_video_horizontal), warning.findViewById<TextView>(R.id.tv_noi_dung).text.toString())
        // While the warning is open, the portrait clip is not yet in the list: the list holds one
        // clip plus the add row.
        assertEquals(2, list.adapter!!.itemCount)
        warning.findViewById<View>(R.id.btCancel).performClick()
        assertEquals(2, list.adapter!!.itemCount)
        addClip(list, portrait)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btOk).performClick()
        Host.idle()
        // After OK the portrait clip joins, giving two clips plus the add row.
        assertEquals(3, list.adapter!!.itemCount)
        // The first clip has no remove button. The second row's button drops the portrait clip,
        // which leaves only the 1 s clip to save.
        assertEquals(View.GONE, row(list, 0).findViewById<View>(R.id.imgRemove).visibility)
        row(list, 1).findViewById<View>(R.id.imgRemove).performClick()
        Host.idle()
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(1000.0, Host.probe(save(ui)).duration.toDouble(), 200.0)
    }

    /** The picker's answer for a file chosen under Downloads: a document of the Downloads provider. */
    private fun downloadsDocument(path: String): Uri {
        val authority = "com.android.providers.downloads.documents"
        val provider = ResolveInfo().apply { providerInfo = ProviderInfo().also { it.authority = authority } }
        // Registers a provider for the document-provider interface under this authority, so
        // framework checks on whether a Uri belongs to a documents provider find one.
        shadowOf(home.packageManager).addResolveInfoForIntent(Intent(DocumentsContract.PROVIDER_INTERFACE), provider)
        return DocumentsContract.buildDocumentUri(authority, "raw:$path")
    }

    private fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    private fun addClip(list: RecyclerView, clip: Uri) {
        // The last row is the one that adds a clip.
        row(list, list.adapter!!.itemCount - 1).findViewById<View>(R.id.imgThumbnail).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvGallery).performClick()
        pick(clip)
    }

    @Test
    fun shortSelectionsStretchToOneSecond() {
        val ui = open(R.id.ctCut, Host.galleryVideo("clip.mp4", 10))
        drag(ui, 0, 0f, 20f)
        // Start at 20% and end at 25% of 10 s is a 500 ms selection, yet the saved command is
        // expected to have start 2000 and length 1000.
        drag(ui, 1, 100f, 25f)
        save(ui, run = false)
        val (start, length) = times()
        assertEquals(2000.0, start.toDouble(), 5.0)
        assertEquals(1000, length)
        // No room after the end: the start moves back instead.
        drag(ui, 1, 25f, 100f)
        drag(ui, 0, 20f, 96f)
        save(ui, run = false)
        val (start2, length2) = times()
        assertEquals(10000.0, (start2 + length2).toDouble(), 5.0)
        assertEquals(1000, length2)
    }

    /** -ss and -t of the last scheduled command, in milliseconds. */
    private fun times(): Pair<Int, Int> {
        val command = KeptWorkJobScheduler.works.last().getStringExtra("KEY_GET_CMD")!!
        // "00:00:02.000" splits into 0, 0, 2 and 0, giving ((0*60+0)*60+2)*1000+0 = 2000. The
        // fraction is read as milliseconds, so it must have three digits.
        fun ms(option: String) = command.substringAfter("$option ").substringBefore(" ").split(":", ".")
            .map { it.toInt() }.let { (h, m, s, f) -> ((h * 60 + m) * 60 + s) * 1000 + f }
        return ms("-ss") to ms("-t")
    }

    @Test
    fun progressShowsAFailureAndCancelStopsFfmpeg() {
        val video = Host.galleryVideo("clip.mp4", 1)
        val ui = open(R.id.ctCut, video)
        save(ui, run = false)
        val progress = ShadowDialog.getLatestDialog()
        // The source is overwritten before the queued job runs, so ffmpeg fails on it.
        File(Host.fileOf(video)).writeText("no longer a video")
        Host.runJobs()
        assertEquals(home.getString(R.string.editing_failed), progress.findViewById<TextView>(R.id.tvTime).text.toString())

        // 30 s at 1280x720 keeps the job running long enough to cancel it partway through.
        val long = open(R.id.ctCut, Host.galleryVideo("long.mp4", 30, source = "testsrc=size=1280x720:rate=30"))
        save(long, run = false)
        val running = ShadowDialog.getLatestDialog()
        // runJobs emptied the queue, so the only work left is this save's job.
        val work = KeptWorkJobScheduler.works.removeAt(0)
        val service = Robolectric.buildService(RunJobIntentService::class.java, work).create().get()
        // The job runs on its own thread so that the main looper can show progress and take the
        // cancel click in the meantime.
        val job = thread { JobWork.run(service, work) }
        Host.idle { running.findViewById<ProgressBar>(R.id.loading).progress > 0 }
        running.findViewById<View>(R.id.btCancel).performClick()
        job.join(5000)
        // Cancel must end the job within the 5 s join.
        assertFalse(job.isAlive)
        Host.idle()
        val fragment = home.supportFragmentManager.findFragmentByTag("f0")!!
        // A cancelled edit leaves no result dialog under the first tab.
        assertTrue(fragment.childFragmentManager.fragments.isEmpty())
    }

    private fun popup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView

    private fun touch(view: View, x: Float, y: Float, toX: Float, toY: Float) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, toX, toY, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, toY, 0))
    }

    /** The RGB of one pixel of the output's first frame. */
    private fun pixel(video: File, x: Int, y: Int): IntArray {
        val process = ProcessBuilder("ffmpeg", "-v", "error", "-i", video.path, "-frames:v", "1",
            "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start()
        val width = Host.probe(video).width
        val frame = process.inputStream.readBytes()
        // Bytes are made unsigned with and 0xff. In a 320-wide frame, (20, 120) starts at
        // (120*320+20)*3 = 115260, and channel 2, blue, is byte 115262.
        return IntArray(3) { frame[(y * width + x) * 3 + it].toInt() and 0xff }
    }
}
