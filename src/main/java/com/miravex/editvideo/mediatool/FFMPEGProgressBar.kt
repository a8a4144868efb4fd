/*
 * Shows a modal, non-cancellable dialog that tracks an FFmpeg job's progress. Callers either set
 * the bar and percent text directly, or pass FFmpeg log lines, whose " time=" field is turned into
 * elapsed milliseconds and written to the bar. For log lines, set the maximum in milliseconds
 * first; the default of 100 only fits percent values. The Cancel button and fail() both stop the
 * running FFmpeg command.
 */
package com.miravex.editvideo.mediatool

import android.app.Dialog
import android.content.Context
import android.util.Log
import android.view.Window
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.arthenica.mobileffmpeg.FFmpeg
import com.miravex.editvideo.R
import java.io.File

class FFMPEGProgressBar(private val context: Context) {
    companion object{
        private const val TAG = "FFMPEGProgressBar"
    }
    /**
     * The dialog and its views are bound once in init, so every method assumes the layout contains
     * all five ids.
     */
    private var progressbarDialog: Dialog = Dialog(context)
    private val loading: ProgressBar
    private val textProgress: TextView
    private val title: TextView
    private var tvTime: TextView
    private val cancel:Button
    /**
     * Holds the last parsed millisecond value, so a log line without a usable time re-applies it
     * instead of resetting the bar.
     */
    private var progress: Int = 0
    private var listProject: ArrayList<File> = ArrayList()

    init {
        with(progressbarDialog) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_ffmpeg_progress)
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            loading = findViewById(R.id.loading)
            textProgress = findViewById(R.id.textProgress)
            title = findViewById(R.id.title)
            tvTime = findViewById(R.id.tvTime)
            cancel = findViewById(R.id.btCancel)
            // setCancelable(false) blocks the back key and outside taps, so this button and
            // dismiss() are the only ways to close the dialog.
            cancel.setOnClickListener {
                FFmpeg.cancel()
                progressbarDialog.dismiss()
            }
        }
    }
    /**
     * Leaves the dialog open with the failure text, so the caller still has to call dismiss().
     */
    fun fail(){
        tvTime.text = context.getString(R.string.editing_failed)
        FFmpeg.cancel()
    }

    fun isShow():Boolean{
        return progressbarDialog.isShowing
    }

    fun show(){
        progressbarDialog.show()
    }

    fun setTime(time:String){
        tvTime.text = time
    }

    fun setPercent(percent: Int){
        textProgress.text = "$percent%"
    }

    fun setProgress(progress: Int) {
       loading.progress = progress
    }

    fun setProgress(message: String?) {
        parseFFMPEGProgressBar(message)
    }

    fun setMaxProgress(max: Int = 100) {
        Log.e(TAG,"max $max")
        loading.max = max
    }

    fun dismiss() {
        progressbarDialog.dismiss()
    }

    private fun calculatePercent(progress: Int): Int {
        return ((progress * 100)/loading.max)
    }

    // Reads the " time=HH:MM:SS.xx" field of an ffmpeg log line, shows it and turns it into the progress value.
    private fun parseFFMPEGProgressBar(message: String?): Int {
        if (message != null && message.contains(" time=")) {
            val halves = message.split(" time=")
            if (halves.size > 1) {
                val fields = halves[1].split(" ")
                // The line is used only if at least two more space-separated fields follow the
                // time value.
                if (fields.size > 2) {
                    val time = fields[0]
                    if (time.isNotEmpty()) {
                        // post queues the label change through the view's handler, but the bar at
                        // the end is updated directly.
                        tvTime.post{
                            tvTime.text = time
                        }

                        val clock = time.split(":")
                        if (clock.size > 2) {
                            // toInt throws NumberFormatException if any clock part is not numeric,
                            // and nothing here catches it.
                            val h = clock[0].toInt()
                            val m = clock[1].toInt()
                            val seconds = clock[2].split(".")
                            if(seconds.size > 1) {
                                val s = seconds[0].toInt()
                                // Pads the fraction to three digits: "5" becomes 500, "50" becomes
                                // 500 and "123" stays 123.
                                val ms = (seconds[1] + "00").substring(0, 3).toInt()
                                // Progress is total milliseconds, e.g. "00:01:02.50" gives 60000 +
                                // 2000 + 500 = 62500, so the bar max must be set in milliseconds
                                // too.
                                progress = h * 60 * 60 * 1000 + m * 60 * 1000 + s * 1000 + ms
                            }
                        }
                    }
                }
            }
        }
        loading.progress = progress
        return progress
    }
}
