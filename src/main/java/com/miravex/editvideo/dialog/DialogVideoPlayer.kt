/*
 * Plays one local video file in a dialog fragment and blocks the usual ways of closing it. The
 * path is kept in the arguments bundle and read back on each access. onCreateView inflates the
 * layout and turns off cancel for both the back key and outside touches. It shows the file name
 * and passes the path to the player. The close icon posts EDIT_COMPLETE on the default EventBus
 * and then dismisses the dialog.
 */
package com.miravex.editvideo.dialog

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.miravex.editvideo.R
import com.miravex.editvideo.common.KEY_PATH
import com.miravex.editvideo.mediatool.videoplayer.VideoPlayer
import com.miravex.editvideo.model.MessageEvent

import java.io.File

import org.greenrobot.eventbus.EventBus

@SuppressLint("SetTextI18n")
class DialogVideoPlayer() : DialogFragment() {
    // Kept in the arguments, so the framework can re-create the dialog after a restart.
    constructor(path: String) : this() {
        arguments = Bundle().apply { putString(KEY_PATH, path) }
    }

    /**
     * Read again on each access; it throws if the no-argument constructor was used without a path,
     * because both requireArguments and the !! fail on a missing value.
     */
    private val path: String get() = requireArguments().getString(KEY_PATH)!!
    private lateinit var videoView: VideoPlayer
    private lateinit var tvName: TextView
    private lateinit var icX: ImageView


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_video_play, container, false)
        // Cancel is off, so the close icon is the only way out, and that is the path that posts
        // EDIT_COMPLETE before dismissing.
        dialog!!.setCancelable(false)
        dialog!!.setCanceledOnTouchOutside(false)
        videoView = view.findViewById(R.id.videoView)
        tvName = view.findViewById(R.id.tvName)
        icX = view.findViewById(R.id.icX)
        icX.setOnClickListener {
            EventBus.getDefault().post(MessageEvent(MessageEvent.Message.EDIT_COMPLETE.ordinal))
            dismiss()
        }
        // If the file is gone, the name stays blank and the player gets no source, but the dialog
        // still opens.
        if (File(path).exists()) {
            tvName.text = File(path).name
            videoView.setDataSource(path)
        }
        return view
    }

}
