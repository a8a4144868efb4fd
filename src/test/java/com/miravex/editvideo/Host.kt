/*
 * Supplies what a device would: a media content provider, video sizes and durations measured from
 * real files with ffprobe, an answer to the storage prompt, the queued edit jobs, and test videos
 * encoded with ffmpeg. start() must run first in each test, because it installs the provider and
 * the player's media info and empties the job list. galleryVideo() then adds a MediaStore row and
 * writes a real file at its DATA path, and register() tells the metadata reader about that file.
 * runJobs() and idle() push queued work and the main looper forward so the tests can check
 * results.
 */
package com.miravex.editvideo

import android.app.Application
import android.content.ContentValues
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.core.app.JobWork
import com.miravex.editvideo.home.ActivityHome
import com.miravex.editvideo.service.RunJobIntentService
import com.miravex.editvideo.standin.MediaStoreStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The Android host's part, and only that: the user's answer to the permission prompt, the media
 * database, what the media player and metadata reader read from a real file (asked of ffprobe),
 * the scheduled job, and videos made with ffmpeg as test data.
 */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Boots the app at ActivityHome; the user then answers the storage prompt. */
    fun start(grant: Boolean = true): ActivityController<ActivityHome> {
        // Installed under the authority "media", so MediaStore Uris resolve to this provider.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        // The player's duration comes from probing the file behind its source, so playback time
        // matches the real video.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            ShadowMediaPlayer.MediaInfo(probe(File(fileOf(Uri.parse(ProbedMediaPlayer.pathOf(source))))).duration, 0)
        }
        KeptWorkJobScheduler.works.clear()
        val home = Robolectric.buildActivity(ActivityHome::class.java).setup()
        // The activity must have asked for a permission during setup. On grant, the permission is
        // given to the app before the result is delivered, so later permission checks agree with
        // the answer.
        val request = shadowOf(home.get()).lastRequestedPermission
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        home.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        idle()
        return home
    }

    /**
     * A content Uri maps to its DATA column, a bare path with no scheme maps to itself, and any
     * other Uri maps to its path.
     */
    fun fileOf(uri: Uri): String = when (uri.scheme) {
        "content" -> app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }
        null -> uri.toString()
        else -> uri.path!!
    }

    class Probe(val width: Int, val height: Int, val duration: Int, val rotation: Int)

    fun probe(file: File): Probe {
        val out = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
            "stream=width,height:stream_side_data=rotation:format=duration", "-of", "default=nw=1", file.path)
        /**
         * ffprobe prints key=value lines, and only those lines become entries.
         */
        val values = out.lines().filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") }
        /**
         * Rotation may print as a decimal or as a negative number; -90 becomes 270 through (r %
         * 360 + 360) % 360.
         */
        val rotation = values["rotation"]?.toDouble()?.toInt() ?: 0
        /**
         * A missing width or height, as in a sound-only file, becomes 0, but a missing duration
         * throws. A duration of "3.000000" s becomes 3000 ms.
         */
        return Probe(values["width"]?.toInt() ?: 0, values["height"]?.toInt() ?: 0,
            (values.getValue("duration").toDouble() * 1000).toInt(), (rotation % 360 + 360) % 360)
    }

    /** A test video with a sound track: lavfi [source] (a test pattern by default), [rotate] as display rotation. */
    fun video(file: File, seconds: Int, source: String = "testsrc=size=320x240:rate=30", rotate: Int = 0): File {
        file.parentFile?.mkdirs()
        // A turned video is first encoded to a side file, then copied stream by stream into the
        // target with the rotate tag, and the side file is deleted.
        val made = if (rotate == 0) file else File(file.path + ".mp4")
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-t", "$seconds", "-i", source, "-f", "lavfi", "-t", "$seconds",
            "-i", "sine=frequency=440", "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac",
            made.path)
        if (rotate != 0) {
            run("ffmpeg", "-y", "-v", "error", "-i", made.path, "-c", "copy", "-metadata:s:v:0", "rotate=$rotate", file.path)
            made.delete()
        }
        file.setLastModified(System.currentTimeMillis())
        register(file)
        return file
    }

    /** What Android's metadata reader reads from the file. */
    fun register(file: File) {
        val p = probe(file)
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "${p.width}")
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "${p.height}")
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "${p.rotation}")
        // The shadow reader answers only for paths registered here, keyed by absolute path.
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "${p.duration}")
    }

    /** A video already in the phone's gallery (put there by another app). */
    fun galleryVideo(name: String, seconds: Int, relativePath: String = "Movies", source: String = "testsrc=size=320x240:rate=30", rotate: Int = 0): Uri {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            // DATE_ADDED is stored in seconds.
            put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
        }
        val uri = app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)!!
        // The video is written at the DATA path that the provider assigned to the new row.
        video(File(fileOf(uri)), seconds, source, rotate)
        return uri
    }

    /** Runs the scheduled edit jobs, registering their outputs' media info once written. */
    fun runJobs() {
        // The jobs are copied and the queue emptied first, so any work enqueued while they run is
        // left for a later call.
        val works = ArrayList(KeptWorkJobScheduler.works)
        KeptWorkJobScheduler.works.clear()
        for (work in works) {
            val service = Robolectric.buildService(RunJobIntentService::class.java, work).create().get()
            JobWork.run(service, work)
            // A failed job may leave no output, so only outputs that exist are registered.
            File(work.getStringExtra("KEY_OUTPUT")!!).takeIf { it.exists() }?.let { register(it) }
        }
        idle()
    }

    /** Lets the main looper run, and background work finish, until [done] holds. */
    fun idle(done: () -> Boolean = { true }) {
        // 20 s of real time bounds the wait.
        val end = System.currentTimeMillis() + 20000
        do {
            // Each round moves the main looper's clock on by 300 ms, then sleeps 20 ms so that
            // background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS)
            if (done()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        throw AssertionError("timed out")
    }

    fun run(vararg command: String): String {
        // Stderr is merged into stdout and read to the end before waiting. A non-zero exit fails
        // with that output as the message.
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { out }
        return out
    }
}
