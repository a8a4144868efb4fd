/*
 * Plays the video in the intent's data URI full screen, with a title from an extra or from the
 * URI's last segment. Orientation and seek position are kept in Pref between launches. The zoom
 * listener pauses, switches between portrait and landscape, stores the new orientation and marks
 * the position to be kept. onDestroy then stores the current position only when zoom was used and
 * stores 0 otherwise, and loadVideo reads that value as the start point.
 */
package com.miravex.editvideo.videolist

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.miravex.editvideo.R
import com.miravex.editvideo.base.ActivityBase
import com.miravex.editvideo.common.KEY_NAME_FROM_URI
import com.miravex.editvideo.common.PREF_PLAYER_ORIENTATION
import com.miravex.editvideo.common.PREF_SEEK_TO
import com.miravex.editvideo.common.Pref
import com.miravex.editvideo.mediatool.videoplayer.VideoPlayer
import java.io.File

class ActivityPlayer : ActivityBase() {

    private lateinit var videoView: VideoPlayer
    private lateinit var toolbar : LinearLayout
    private lateinit var btBack : RelativeLayout
    /**
     * Only the zoom listener sets this; without it the saved seek position is reset, so a normal
     * open starts from the beginning.
     */
    private var enableSavePos : Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView so the stored orientation is requested before any layout is
        // built.
        firstCheckOrientation()
        // requestWindowFeature has to come before setContentView, or the window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_video_player)
        videoView = findViewById(R.id.videoView)
        val title : TextView = findViewById(R.id.title)
        btBack = findViewById(R.id.btBack)
        toolbar = findViewById(R.id.toolbar)

        btBack.setOnClickListener {
            finish()
        }

        videoView.setOnStartAndStopListener {
            // The player passes a visibility value, which the toolbar uses as is, so the toolbar
            // shows and hides along with the player.
            toolbar.visibility = it
        }

        videoView.setOnZoomListener {
            videoView.pause()
            enableSavePos = true
            // Portrait becomes landscape; any other value, landscape included, becomes portrait.
            // The choice is saved first so firstCheckOrientation brings it back.
            requestedOrientation = if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                Pref.putInt(applicationContext, PREF_PLAYER_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }else{
                Pref.putInt(applicationContext, PREF_PLAYER_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

        }
        val uri : Uri? = intent.data
        val fileName :String? = intent.getStringExtra(KEY_NAME_FROM_URI)
        uri?.apply {
            // The File is used only to take the last path segment as a fallback title, such as
            // "clip.mp4" from ".../clip.mp4".
            val file = File(this.toString())
            if (fileName != null && fileName != ""){
                title.text = fileName
            }else{
                title.text = file.name
            }

            loadVideo(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (enableSavePos){
            Pref.putInt(this, PREF_SEEK_TO, videoView.currentPosition())
        }else{
            Pref.putInt(this, PREF_SEEK_TO, 0)
        }
    }

    private fun loadVideo(uri : Uri) {
        // Reads the position saved by onDestroy, 0 when none is stored.
        val seekTo = Pref.getInt(this, PREF_SEEK_TO, 0)
        videoView.setVideoSeekToURI(uri, seekTo)
    }

    private fun firstCheckOrientation(){
        // Portrait is the default until a zoom has stored a different orientation.
        requestedOrientation = Pref.getInt(
            applicationContext,
            PREF_PLAYER_ORIENTATION,
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        )
    }
}
