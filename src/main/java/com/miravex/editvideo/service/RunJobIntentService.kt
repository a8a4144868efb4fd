/*
 * Runs an FFmpeg command in the background through JobIntentService and reports its progress to
 * the app and to a notification. startService packs the command, output path and video length into
 * an Intent and enqueues it. onHandleWork unpacks them, installs a log callback that turns each
 * FFmpeg log line into a progress value and a percentage, sets up the notification, runs the
 * command, and then clears notifications. The callback posts both values on EventBus and updates
 * the notification once the builder and manager fields are set.
 */
package com.miravex.editvideo.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat

import com.arthenica.mobileffmpeg.Config
import com.miravex.editvideo.R
import com.miravex.editvideo.common.AppLog
import com.miravex.editvideo.common.KEY_GET_CMD
import com.miravex.editvideo.common.KEY_LENGTH_VIDEO
import com.miravex.editvideo.common.KEY_OUTPUT
import com.miravex.editvideo.common.Util
import com.miravex.editvideo.home.ActivityHome
import com.miravex.editvideo.mediatool.CmdCommon
import com.miravex.editvideo.model.MessageEvent

import org.greenrobot.eventbus.EventBus

class RunJobIntentService : JobIntentService() {
    companion object {
        const val TAG = "RunJobIntentService"
        private const val NOTIFY_CHANNEL_ID = "RunJobIntentService"
        private const val JOB_ID = 2
        /**
         * The length travels as a String and is parsed back with toInt in onHandleWork. Every
         * request uses the same JOB_ID, so work items are handled one after another by this
         * service.
         */
        fun startService(context: Context, cmd: String, output: String, length: Int) {
            val intent = Intent(context, RunJobIntentService::class.java).apply {
                putExtra(KEY_GET_CMD, cmd)
                putExtra(KEY_OUTPUT, output)
                putExtra(KEY_LENGTH_VIDEO, length.toString())
            }
            JobIntentService.enqueueWork(context, RunJobIntentService::class.java, JOB_ID, intent)

        }
    }

    /**
     * Holds the last value parsed from the FFmpeg log and is overwritten on every log line.
     */
    private var progress: Int = 0
    var notificationBuild: NotificationCompat.Builder? = null
    var manager: NotificationManager? = null
    override fun onDestroy() {
        super.onDestroy()
        AppLog.e(TAG, "JobIntentService onDestroy")
        // cancelAll removes every notification this app has posted, not only the progress one.
        manager?.cancelAll()
    }

    override fun onHandleWork(intent: Intent) {
        val cmd = intent.getStringExtra(KEY_GET_CMD)
        val pathOutPut = intent.getStringExtra(KEY_OUTPUT)
        val lengthVideo = intent.getStringExtra(KEY_LENGTH_VIDEO)?.toInt()
        // All three extras must be present and the length must be positive. Otherwise the job
        // returns without running anything or showing a notification.
        if (cmd != null && pathOutPut != null && lengthVideo != null && lengthVideo > 0) {
            // The callback is registered before createNotificationChannel runs. While
            // notificationBuild and manager are still null, the safe calls skip the notification
            // update and only the EventBus events go out.
            Config.enableLogCallback {
                AppLog.e(TAG, "message " + it.text)
                progress = Util.parseFFMPEGProgressBar(it.text)
                val percent = Util.calculatePercent(progress, lengthVideo)
                EventBus.getDefault()
                    .post(MessageEvent(MessageEvent.Message.PROGRESS_PERCENT.ordinal, percent))
                notificationBuild?.setContentText("$percent%")
                // Posting with the same tag and id 0 each time replaces one notification in place,
                // so the text moves from "10%" to "11%" instead of stacking new entries.
                manager?.notify(NOTIFY_CHANNEL_ID, 0, notificationBuild?.build())
                EventBus.getDefault().post(MessageEvent(MessageEvent.Message.PROGRESS_BAR.ordinal, progress))
            }
            // On O and above a channel must exist before notify can show anything, so this runs
            // before runCmd starts producing log output.
            createNotificationChannel()
            //run cmd
            CmdCommon.runCmd(cmd, pathOutPut, 0)
            manager?.cancelAll()
        }
    }

    private fun createNotificationChannel() {
        val intent = Intent(this, ActivityHome::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)
        notificationBuild = NotificationCompat.Builder(baseContext, NOTIFY_CHANNEL_ID)
            .setContentText(getText(R.string.app_name))
            .setSound(null)
            .setVibrate(null)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
        manager = getSystemService(NotificationManager::class.java)
        // Channels exist only from O onward. IMPORTANCE_LOW shows the notification without sound,
        // and the same string serves as both the channel id and its visible name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notifyChannel = NotificationChannel(
                NOTIFY_CHANNEL_ID,
                NOTIFY_CHANNEL_ID,
                NotificationManager.IMPORTANCE_LOW
            )
            manager?.createNotificationChannel(notifyChannel)
        }
    }
}
