/*
 * Builds mobile-ffmpeg command lines to merge, crop, rotate, flip and cut videos, and runs them.
 * Each builder checks its inputs and returns silently if any check fails. It turns start and end
 * into time strings with Util.videoTime, adds a scale filter based on widthEdit, and passes the
 * command, output path and lengthVideo to runCmdService. runCmdService logs the command and hands
 * it to RunJobIntentService. runCmd executes a command synchronously and reports START_EDIT, then
 * EDIT_COMPLETE or EDIT_FAIL, on the default EventBus; FragmentTemporary reloads its folders on
 * EDIT_COMPLETE.
 */
package com.miravex.editvideo.mediatool

import android.content.Context
import android.graphics.Rect
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS
import com.arthenica.mobileffmpeg.FFmpeg
import com.miravex.editvideo.common.AppLog
import com.miravex.editvideo.common.Util
import com.miravex.editvideo.mediatool.flip.PopupSelectFlip
import com.miravex.editvideo.model.MessageEvent
import com.miravex.editvideo.model.VideoMerge
import com.miravex.editvideo.service.RunJobIntentService
import java.io.File
import org.greenrobot.eventbus.EventBus

class CmdCommon {
    /**
     * Callback shape for trim results: onSuccess and onProgress carry a nullable message, while
     * onFailure carries none.
     */
    interface OnTrimListener {
        fun onSuccess(message: String?)
        fun onProgress(message: String?)
        fun onFailure()
    }

    companion object {
        private const val TAG = "TrimCmd"

        /**
         * fun merge videos into output
         *
         * @param listMerge   list video trim
         * @param widthEdit   widthEdit of video
         * @param heightEdit  heightEdit of video
         * @param output      path to save
         * @param lengthVideo length of video
         */
        fun merge(
                context: Context,
                listMerge: ArrayList<VideoMerge>,
                widthEdit: Int,
                heightEdit: Int,
                rotationFirst: Int,
                output: String,
                lengthVideo: Int,
        ) {
            // An empty output path ends the call with no command and no event.
            if (output == "") return
            // Entries with a null file are dropped first, so the ffmpeg input indices 0..n-1 match
            // the stream labels built below.
            val inputArray = ArrayList<VideoMerge>()
            for (videoMerge in listMerge) {
                if (videoMerge.file != null) inputArray.add(videoMerge)
            }
            val input = StringBuilder()
            for (videoMerge in inputArray) {
                if (videoMerge.file != null) input.append(
                    "-i \"" + videoMerge.file!!.path + "\" "
                )
            }
            // String.append returns the same builder, so overlay and input are one object holding
            // all the -i arguments.
            val overlay = input.append("-filter_complex")
            val filterInput = StringBuilder()
            // Only the first clip's rotation counts. With widthEdit 1280 and heightEdit 720,
            // rotation 90 gives setdar=720/1280, and any other rotation gives setdar=1280/720.
            val aspect =
                if (rotationFirst == 90 || rotationFirst == 270) "setdar=$heightEdit/$widthEdit" else "setdar=$widthEdit/$heightEdit"
            // Uses the WxH form, so every clip is forced to exactly widthEdit by heightEdit,
            // whatever its own ratio.
            val resize = "scale=${widthEdit}x$heightEdit"
            // Per input, the chain resets timestamps, sets square pixels, applies the display
            // aspect, scales, and fixes 30 fps so concat receives matching video streams. The
            // [i:a] label means every input must have an audio stream.
            for (i in inputArray.indices) {
                filterInput.append(
                    "[" + i + ":v]setpts=PTS-STARTPTS, setsar=1, " + aspect + ", " + resize
                            + ", fps=30[v" + i + "];[" + i + ":a]asetpts=PTS-STARTPTS[a" + i + "];"
                )
            }
            for (i in inputArray.indices) {
                filterInput.append("[v$i][a$i]")
            }
            // For two inputs the tail is "[v0][a0][v1][a1]concat=n=2:v=1:a=1[v][a]", joining the
            // pairs in list order into one video and one audio stream.
            filterInput.append("concat=n=" + inputArray.size + ":v=1:a=1[v][a]")
            // -b:v and -b:a set the video and audio bitrates in bits per second, and -y lets
            // ffmpeg overwrite an existing output.
            val cmd =
                "-map [v] -map [a] -b:v 42000000 -b:a 192000 \"" + output + "\" -y"
            // The quotes keep the filter graph, which contains spaces, together as one argument.
            overlay.append(" \"$filterInput\" $cmd")
            runCmdService(context, overlay.toString(), output, lengthVideo)
        }

        /**
         * fun crop video into output
         *
         * @param inputFile   file of video
         * @param widthEdit   widthEdit of video
         * @param heightEdit  heightEdit of video
         * @param output      path to save
         * @param lengthVideo length of video
         * @param start       time start trim
         * @param end         time end trim
         * @param rect        area crop rect.left || rect.top || rect.bottom || rect.right
         */
        fun crop(
                context: Context,
                inputFile: File,
                widthEdit: Int,
                heightEdit: Int,
                output: String,
                lengthVideo: Int,
                start: Int,
                end: Int,
                rect: Rect?,
        ) {
            // A missing or unreadable input, a null rect, or an empty output each return with no
            // command and no event.
            if (!inputFile.exists()) return
            if (!inputFile.canRead()) return
            if (rect == null) return
            if (output == "") return
            // Duration is end minus start in the same unit. For example, start 2000 and end 5000
            // become videoTime(2000) and videoTime(3000).
            val startTime: String = Util.videoTime(start)
            val duration: String = Util.videoTime(end - start)
            // ffmpeg's crop takes width:height:x:y, so rect.right and rect.bottom are used as the
            // size and rect.left and rect.top as the offset. For example, Rect(100, 50, 640, 360)
            // gives crop=640:360:100:50, a 640x360 area starting at (100, 50). exact=0 allows
            // ffmpeg to round the offsets to its chroma grid.
            val filter = String.format(
                "crop=%d:%d:%d:%d:exact=0",
                rect.right, rect.bottom, rect.left, rect.top
            )
            // -2 keeps the height even, as the encoder needs, whatever the frame's ratio.
            val resize = "scale=$widthEdit:-2"
            // Placing -ss before -i makes ffmpeg seek in the input before decoding.
            val cmd =
                " -y -ss $startTime -i \"" + inputFile.path + "\" -t " + duration + " -vf \" " + filter + ", " + resize + "\" -b:v 42000000 -b:a 192000 \"" + output + "\""
            runCmdService(context, cmd, output, lengthVideo)
        }

        /**
         * fun rotate video into output
         *
         * @param inputFile    file of video
         * @param widthEdit    widthEdit of video
         * @param heightEdit   heightEdit of video
         * @param output       path to save
         * @param lengthVideo  length of video
         * @param start        time start trim
         * @param end          time end trim
         * @param degreeRotate rotate degree
         */
        fun rotate(
                context: Context,
                inputFile: File,
                widthEdit: Int,
                heightEdit: Int,
                output: String,
                lengthVideo: Int,
                start: Int,
                end: Int,
                degreeRotate: Float,
        ) {
            // The empty-string checks depend on Util.videoTime returning "" for a start or span it
            // cannot format.
            val startTime: String = Util.videoTime(start)
            val duration: String = Util.videoTime(end - start)
            if (startTime == "") return
            if (duration == "") return
            if (!inputFile.exists()) return
            if (!inputFile.canRead()) return
            if (startTime.isEmpty() || duration.isEmpty()) return
            if (output == "") return
            // Only 0, 90, 180 and 270 are matched. Any other angle yields "", which drops the -vf
            // option entirely.
            val rotate = rotate(degreeRotate)
            val resize = "scale=$widthEdit:-1"
            // With a filter, scaling runs before the transpose, so for 90 or 270 degrees widthEdit
            // becomes the output height. For example, a 1920x1080 source with widthEdit 720 scales
            // to 720x405, then transposes to 405x720. Without a filter there is no scaling; the
            // trimmed segment is only re-encoded. Placing -ss after -i makes ffmpeg decode from
            // the start and discard frames until startTime.
            val cmd = if (rotate != "") "-i \"" + inputFile.path + "\" -ss " + startTime + " -t " + duration + " " +
                    "-vf \"" + resize + ", " + rotate + "\"" +
                    " -b:v 42000000 -b:a 192000 \"" + output + "\"" else "-i \"" + inputFile.path + "\" -ss " + startTime + " -t " + duration + " " +
                    " -b:v 42000000 -b:a 192000 \"" + output + "\""
            runCmdService(context, cmd, output, lengthVideo)
        }

        fun flip(
                context: Context,
                inputFile: File,
                widthEdit: Int,
                heightEdit: Int,
                output: String,
                lengthVideo: Int,
                start: Int,
                end: Int,
                flip: PopupSelectFlip.TypeFlip,
        ) {
            val startTime: String = Util.videoTime(start)
            val duration: String = Util.videoTime(end - start)
            if (startTime == "") return
            if (duration == "") return
            if (!inputFile.exists()) return
            if (!inputFile.canRead()) return
            if (startTime.isEmpty() || duration.isEmpty()) return
            if (output == "") return
            // TypeFlip.NONE maps to "", which omits -vf, so that case is not scaled.
            val flipFilter = flip(flip)
            val resize = "scale=$widthEdit:-1"
            // Flipping before scaling does not change the size, so the output width is widthEdit
            // and the height follows the ratio because of -1.
            val cmd = if (flipFilter != "") "-i \"" + inputFile.path + "\" -ss " + startTime + " -t " + duration + " " +
                    "-vf \"" + flipFilter + ", " + resize + "\"" +
                    " -b:v 42000000 -b:a 192000 \"" + output + "\"" else "-i \"" + inputFile.path + "\" -ss " + startTime + " -t " + duration + " " +
                    " -b:v 42000000 -b:a 192000 \"" + output + "\""
            runCmdService(context, cmd, output, lengthVideo)
        }

        fun cut(
                context: Context,
                inputFile: File,
                widthEdit: Int,
                heightEdit: Int,
                output: String,
                lengthVideo: Int,
                start: Int,
                end: Int,
        ) {
            val startTime: String = Util.videoTime(start)
            val duration: String = Util.videoTime(end - start)
            if (startTime == "") return
            if (duration == "") return
            if (!inputFile.exists()) return
            if (!inputFile.canRead()) return
            if (startTime.isEmpty() || duration.isEmpty()) return
            if (output == "") return
            // Cut always scales but passes no bitrate options, so ffmpeg's encoder defaults apply.
            val resize = "scale=$widthEdit:-1"

            val filter = "-vf \"$resize\""
            val cmd =
                "-i \"" + inputFile.path + "\" -ss " + startTime + " -t " + duration + " " + filter + " \"" + output + "\""
            runCmdService(context, cmd, output, lengthVideo)
        }

        /**
         * Logs the full command and hands it, with the output path and lengthVideo, to
         * RunJobIntentService.
         */
        private fun runCmdService(context: Context, cmd: String, output: String, lengthVideo: Int) {
            AppLog.e(TAG, "cmd $cmd")
            RunJobIntentService.startService(context, cmd, output, lengthVideo)
        }

        /**
         * Blocks the calling thread until ffmpeg finishes. START_EDIT is posted first. Success
         * posts EDIT_COMPLETE carrying the output path, cancellation posts nothing more, and any
         * other return code posts EDIT_FAIL with "FAIL". An exception is only logged, and no
         * further event is posted.
         */
        fun runCmd(cmd: String, output: String, lengthVideo: Int) {
            try {
                EventBus.getDefault()
                    .post(MessageEvent(MessageEvent.Message.START_EDIT.ordinal))
                val rc = FFmpeg.execute(cmd)
                if (rc == RETURN_CODE_SUCCESS) {
                    AppLog.e(TAG, "cmd RETURN_CODE_SUCCESS")
                    EventBus.getDefault()
                        .post(MessageEvent(MessageEvent.Message.EDIT_COMPLETE.ordinal, output))
                } else if (rc == RETURN_CODE_CANCEL) {
                    AppLog.e(TAG, "cmd RETURN_CODE_CANCEL")
                } else {
                    EventBus.getDefault()
                        .post(MessageEvent(MessageEvent.Message.EDIT_FAIL.ordinal, "FAIL"))
                    AppLog.e(TAG, "cmd FAIL")
                }
            } catch (e: Exception) {
                AppLog.e(TAG, "trim Exception " + e.message)
            }
        }

        private fun flip(flip: PopupSelectFlip.TypeFlip): String {
            // The when is exhaustive over TypeFlip, so adding a value to that enum requires a new
            // branch here.
            return when (flip) {
                PopupSelectFlip.TypeFlip.NONE -> ""
                PopupSelectFlip.TypeFlip.HORIZONTAL -> "hflip"
                PopupSelectFlip.TypeFlip.VERTICAL -> "vflip"
            }
        }

        /**
         * In ffmpeg, transpose=1 turns the video 90° clockwise and transpose=2 turns it 90°
         * counterclockwise, so applying it twice turns it 180°. The float comparison is exact: 90f
         * matches, but 89.9f falls through to "".
         */
        private fun rotate(degreeRotate: Float): String {
            if (degreeRotate == 0f) {
                return ""
            }
            if (degreeRotate == 90f) {
                return "transpose = 1"
            }
            if (degreeRotate == 180f) {
                return "transpose = 2,transpose = 2"
            }
            return if (degreeRotate == 270f) {
                "transpose = 2"
            } else ""
        }
    }
}
