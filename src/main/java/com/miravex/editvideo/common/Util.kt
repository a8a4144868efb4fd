package com.miravex.editvideo.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.miravex.editvideo.videolist.ActivityPlayer
import java.io.File
import java.util.Locale

class Util {
    companion object {
        /**
         * A time ffmpeg accepts for -ss and -t, also shown as a duration in the lists: 62050 ms
         * gives "00:01:02.050".
         */
        fun videoTime(timeMs: Int): String = videoTime(timeMs.toLong())

        fun videoTime(timeMs: Long): String = String.format(
            Locale.US, "%02d:%02d:%02d.%03d",
            timeMs / 3600000, timeMs / 60000 % 60, timeMs / 1000 % 60, timeMs % 1000
        )

        /**
         * m:ss up to an hour and h:mm:ss beyond, as the player shows it: 65000 ms gives "01:05".
         */
        fun stringForTime(timeMs: Int): String {
            val totalSeconds = timeMs / 1000
            val hours = totalSeconds / 3600
            return if (hours > 0) {
                String.format(Locale.US, "%d:%02d:%02d", hours, totalSeconds / 60 % 60, totalSeconds % 60)
            } else {
                String.format(Locale.US, "%02d:%02d", totalSeconds / 60 % 60, totalSeconds % 60)
            }
        }

        private var progress = 0

        /**
         * Reads the " time=HH:MM:SS.xx" field of an ffmpeg log line as milliseconds: "00:01:02.50"
         * gives 62500. As in FFMPEGProgressBar, a line without that field gives the last value read.
         */
        fun parseFFMPEGProgressBar(message: String?): Int {
            val time = message?.substringAfter(" time=", "")?.substringBefore(" ") ?: return progress
            val parts = time.split(":")
            if (parts.size < 3) return progress
            val seconds = parts[2].split(".")
            try {
                val fraction = if (seconds.size > 1) (seconds[1] + "00").substring(0, 3).toInt() else 0
                progress = parts[0].toInt() * 3600000 + parts[1].toInt() * 60000 + seconds[0].toInt() * 1000 + fraction
            } catch (e: NumberFormatException) {
            }
            return progress
        }

        /**
         * Share of length reached by progress, in whole percent; both in milliseconds.
         */
        fun calculatePercent(progress: Int, length: Int): Int {
            return (progress.toLong() * 100 / length).toInt()
        }

        /**
         * Bytes as B, KB or MB with one decimal: 1572864 gives "1.5 MB". Null gives "".
         */
        fun showSizeFile(size: Long?): String {
            if (size == null) return ""
            return when {
                size < 1024 -> "$size B"
                size < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", size / 1024f)
                else -> String.format(Locale.US, "%.1f MB", size / (1024f * 1024f))
            }
        }

        /**
         * Opens the player on a video file; a null path opens nothing.
         */
        fun startVideo(context: Context, path: String?) {
            if (path == null) return
            val intent = Intent(context, ActivityPlayer::class.java)
            intent.data = Uri.fromFile(File(path))
            context.startActivity(intent)
        }
    }
}
