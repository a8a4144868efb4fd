/*
 * Plays one video through a MediaPlayer drawn onto a TextureView, with a seek bar, elapsed and
 * total time labels, a play icon and a zoom button inflated from a layout. The player is created
 * once in init, and a data source call prepares it, after which onPrepared sizes the texture view
 * to the video's aspect ratio, fills the labels and starts playback. The texture's surface becomes
 * the player's output when it is available, and destroying that surface stops and releases the
 * player with no replacement. While playing, a runnable posted on the seek bar refreshes progress
 * and elapsed time. Pause and completion remove that runnable and show the play icon, and the
 * start/stop listener is handed the same visibility values the icon gets.
 */
package com.miravex.editvideo.mediatool.videoplayer

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.view.ViewCompat

import com.miravex.editvideo.R

import java.util.Formatter

/**
 * Registers itself as the texture's surface listener and as the player's buffering, completion,
 * prepared and size listener, so every callback lands in the overrides below.
 */
class VideoPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle),
    TextureView.SurfaceTextureListener, MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {

    private var mUrlVideo: String? = null
    private var mTextureView: TextureView

    private var timeBar: AppCompatSeekBar? = null
    private var cVideoView: RelativeLayout? = null
    private var tvTime: TextView? = null
    private var tvTimeTotal: TextView? = null
    private var icPlay: ImageView? = null
    private var icZoom: ImageView? = null
    private var btZoom: RelativeLayout? = null
    /**
     * Receives View.VISIBLE when playback is paused or completes, and View.GONE when the refresh
     * runnable first sees the player running.
     */
    private var startAndStopListener: ((Int) -> Unit)? = null
    /**
     * Nullable because onSurfaceTextureDestroyed clears it; after that every call through it does
     * nothing and the getters fall back to false or 0.
     */
    private var mMediaPlayer: MediaPlayer? = null
    /**
     * Duration in milliseconds, set in onPrepared; until then it is 0, so the refresh runnable
     * clamps any position to 0.
     */
    private var timeTotal = 0

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.video_player, this, true)
        mTextureView = findViewById(R.id.textureView)
        timeBar = findViewById(R.id.seekBar)
        cVideoView = findViewById(R.id.cVideoView)
        tvTime = findViewById(R.id.tvTime)
        tvTimeTotal = findViewById(R.id.tvTimeTotal)
        icPlay = findViewById(R.id.icPlay)
        icZoom = findViewById(R.id.icZoom)
        btZoom = findViewById(R.id.btZoom)
        mTextureView.surfaceTextureListener = this
        mMediaPlayer = MediaPlayer().also {
            it.setOnBufferingUpdateListener(this)
            it.setOnCompletionListener(this)
            it.setOnPreparedListener(this)
            it.setOnVideoSizeChangedListener(this)
            // Audio attributes exist from API 21; older devices select the music stream type
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val audioAttributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
                it.setAudioAttributes(audioAttributes)
            } else {
                it.setAudioStreamType(AudioManager.STREAM_MUSIC)
            }
        }

        // Tapping the video toggles between pause and playback.
        mTextureView.setOnClickListener {
            if (isPlaying()) {
                pause()
            } else {
                start()
                timeBar?.also { it.post(onEverySecond) }
            }
        }

        timeBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The refresh runnable's own setProgress calls also reach here with fromUser
                // false, so this guard keeps them from pausing and seeking; pausing first removes
                // the runnable so it stops moving the thumb while the user drags.
                if (fromUser) {
                    pause()
                    seekTo(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // do nothing
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // do nothing
            }
        })
    }

    fun isPlaying(): Boolean {
        return mMediaPlayer?.isPlaying ?: false
    }

    fun currentPosition(): Int {
        return mMediaPlayer?.currentPosition ?: 0
    }

    fun setOnStartAndStopListener(listener: ((Int) -> Unit)) {
        startAndStopListener = listener
    }

    fun setOnZoomListener(onClick: () -> Unit) {
        icZoom?.setOnClickListener {
            onClick.invoke()
        }
    }

    fun updateIconZoom(resIcon: Int) {
        icZoom?.setImageResource(resIcon)
    }

    /**
     * Positions are in milliseconds; from API 26 SEEK_CLOSEST lands on the closest frame, older
     * devices use the plain seek.
     */
    fun seekTo(position: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mMediaPlayer?.seekTo(position.toLong(), MediaPlayer.SEEK_CLOSEST)
        } else {
            mMediaPlayer?.seekTo(position)
        }
    }

    /**
     * prepare blocks until the source is ready and the player then reports onPrepared, which
     * starts playback; errors from either call reach the caller, unlike the URI variants below.
     */
    fun setDataSource(urlVideo: String) {
        mUrlVideo = urlVideo
        mMediaPlayer?.setDataSource(urlVideo)
        mMediaPlayer?.prepare()
    }

    /**
     * A null URI, or any exception from setDataSource or prepare, shows a short "Not found" toast
     * instead of throwing.
     */
    fun setVideoURI(uri: Uri?) {
        try {
            if (uri != null) {
                mMediaPlayer?.setDataSource(context, uri)
                mMediaPlayer?.prepare()
            } else {
                Toast.makeText(context, "Not found", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Not found", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Same handling as setVideoURI, then seeks the prepared player to current milliseconds.
     */
    fun setVideoSeekToURI(uri: Uri?, current: Int) {
        try {
            if (uri != null) {
                mMediaPlayer?.setDataSource(context, uri)
                mMediaPlayer?.prepare()
                seekTo(current)
            } else {
                Toast.makeText(context, "Not found", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Not found", Toast.LENGTH_SHORT).show()
        }
    }

    fun duration(): Int {
        return mMediaPlayer?.duration ?: 0
    }

    fun stop() {
        mMediaPlayer?.stop()
    }

    /**
     * The runnable re-posts itself, so the refresh loop keeps running until pause or completion
     * removes it.
     */
    fun start() {
        mMediaPlayer?.start()
        timeBar?.also { it.post(onEverySecond) }
    }

    /**
     * The play icon is shown at once here, but only the refresh runnable hides it again.
     */
    fun pause() {
        mMediaPlayer?.pause()
        icPlay?.visibility = View.VISIBLE
        startAndStopListener?.invoke(View.VISIBLE)
        timeBar?.also { it.removeCallbacks(onEverySecond) }
    }

    /**
     * Wraps the texture in a Surface and hands it to the player; a RuntimeException is only
     * printed, leaving playback without a visible output.
     */
    override fun onSurfaceTextureAvailable(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        try {
            val s = Surface(surface)
            mMediaPlayer?.setSurface(s)
        } catch (ex: RuntimeException) {
            ex.printStackTrace()
        }
    }

    override fun onSurfaceTextureSizeChanged(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) {

    }

    /**
     * Returning false tells the TextureView not to release the texture itself, which is done on
     * the line above.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        mMediaPlayer?.stop()
        mMediaPlayer?.release()
        mMediaPlayer = null
        mTextureView.surfaceTexture?.release()
        return false
    }

    // Updates the seek bar and elapsed time label, re-posting itself every 100 ms
    private val onEverySecond = object: Runnable {
        // Example: at position 65500 with timeTotal 120000, progress becomes 65500 and the label
        // "01:05"; a position past timeTotal is clamped to it. Animated progress is used from API
        // 24.
        override fun run() {
            var cur = currentPosition()
            if (cur >= timeTotal) {
                cur = timeTotal
                timeBar?.also {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        it.setProgress(timeTotal, true)
                    } else {
                        it.progress = timeTotal
                    }
                }
            } else {
                timeBar?.also {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        it.setProgress(cur, true)
                    } else {
                        it.progress = cur
                    }
                }
            }
            // Checking the icon's visibility means the listener gets View.GONE once per pause or
            // completion, not on every tick.
            if (isPlaying() && icPlay?.visibility == View.VISIBLE) {
                icPlay?.visibility = View.GONE
                startAndStopListener?.invoke(View.GONE)
            }
            tvTime?.text = stringForTime(cur)
            timeBar?.postDelayed(this, 100)
        }
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

    }

    override fun onBufferingUpdate(mp: MediaPlayer?, percent: Int) {
    }

    /**
     * Fits the video inside cVideoView keeping its aspect ratio. Example: a 1920x1080 video (ratio
     * 1.78) in a 1080x1920 container (0.5625) is wider, so width becomes 1080 and height
     * 1080/1.78, which truncates to 607.
     */
    override fun onPrepared(mp: MediaPlayer) {
        timeTotal = mp.duration
        val videoProportion = mp.videoWidth.toFloat() / mp.videoHeight.toFloat()
        cVideoView?.also {
            // Container sizes are only valid after layout; otherwise the same calculation waits
            // for the next layout pass.
            if (ViewCompat.isLaidOut(it) && !it.isLayoutRequested) {
                val screenWidth = it.width
                val screenHeight = it.height
                val screenProportion = screenWidth.toFloat() / screenHeight.toFloat()
                val lp = mTextureView.layoutParams
                if (videoProportion > screenProportion) {
                    lp?.width = screenWidth
                    lp?.height = ((screenWidth.toFloat() / videoProportion).toInt())
                } else {
                    lp?.width = (videoProportion * screenHeight.toFloat()).toInt()
                    lp?.height = screenHeight
                }
                mTextureView.layoutParams = lp
            } else {
                it.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // Removing itself first keeps the resize to a single layout pass.
                        view.removeOnLayoutChangeListener(this)
                        val screenWidth = view.width
                        val screenHeight = view.height
                        val screenProportion = screenWidth.toFloat() / screenHeight.toFloat()
                        val lp = mTextureView.layoutParams
                        if (videoProportion > screenProportion) {
                            lp?.width = screenWidth
                            lp?.height = ((screenWidth.toFloat() / videoProportion).toInt())
                        } else {
                            lp?.width = (videoProportion * screenHeight.toFloat()).toInt()
                            lp?.height = screenHeight
                        }
                        mTextureView.layoutParams = lp
                    }
                })
            }
        }
        tvTimeTotal?.text = stringForTime(mp.duration)
        // Making the maximum the duration means seek bar progress values are milliseconds,
        // matching seekTo and currentPosition.
        timeBar?.max = mp.duration
        start()
    }

    /**
     * Integer division drops milliseconds; minutes wrap at 60 only because hours are shown
     * separately. Example: 3725000 gives 3725 seconds, so "1:02:05", while 65500 gives "01:05".
     */
    fun stringForTime(timeMs: Int): String {
        val formatter = Formatter()
        val totalSeconds = timeMs / 1000
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600
        return if (hours > 0) formatter.format(
            "%d:%02d:%02d",
            hours,
            minutes,
            seconds
        ).toString() else formatter.format("%02d:%02d", minutes, seconds)
            .toString()
    }

    /**
     * Mirrors the interface side of pause without calling pause on the player, which has already
     * stopped at the end.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        icPlay?.visibility = View.VISIBLE
        startAndStopListener?.invoke(View.VISIBLE)
        timeBar?.also { it.removeCallbacks(onEverySecond) }
    }

    override fun onVideoSizeChanged(mp: MediaPlayer?, width: Int, height: Int) { }
}
