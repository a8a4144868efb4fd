/*
 * Plays one video through a MediaPlayer drawn onto a TextureView, with a CropView overlay on top,
 * and turns the overlay's on-screen edges into a rectangle in video pixels. Loading a source
 * resets and synchronously prepares the player, resets the overlay, then reads width, height and
 * rotation from metadata into the bounds that getCropRect scales by. Texture callbacks attach a
 * Surface to the player when one exists and release it when the texture goes. A separate list of
 * players for later clips is built by setListDataSource, and detaching from the window releases
 * every player.
 */
package com.miravex.editvideo.mediatool.videoplayer

import android.content.Context
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import com.miravex.editvideo.R
import com.miravex.editvideo.mediatool.crop.CropView
import com.miravex.editvideo.mediatool.crop.caculatecrop.EdgeCrop
import com.miravex.editvideo.model.VideoMerge
import android.widget.FrameLayout
import java.io.File

/**
 * The class is its own texture and player listener, but the buffering, prepared, completion and
 * video-size callbacks are empty, so behaviour only comes from the setOn... methods below.
 */
class VideoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle), TextureView.SurfaceTextureListener,
    MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {

    private lateinit var textureView: TextureView
    lateinit var mCropView: CropView
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set only by onSizeChanged and used as divisors in getCropRect, so they stay 0 until the
     * first layout pass.
     */
    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * Stored in display orientation: fetchVideoInfo swaps width and height for 90 and 270 degree
     * rotations.
     */
    private var videoWidth = 0
    private var videoHeight = 0
    private var videoRotationDegrees = 0
    /**
     * Null until setListDataSource or setListMediaPlayer runs; kept apart from the main player.
     */
    private var listMediaPlayer: ArrayList<MediaPlayer>? = null
    private val guidelines = 1
    private var fixAspectRatio = false
    private var aspectRatioX = 1
    private var aspectRatioY = 1
    private var uri: Uri? = null
    private var urlVideo: String? = null
    private var surface: Surface? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.video_view, this, true)
        textureView = findViewById(R.id.textureView)
        mCropView = findViewById(R.id.cropView)

        textureView.surfaceTextureListener = this
        // Created once here; after onDetachedFromWindow it is null and every player call below
        // quietly does nothing.
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setOnBufferingUpdateListener(this)
        mediaPlayer?.setOnCompletionListener(this)
        mediaPlayer?.setOnPreparedListener(this)
        mediaPlayer?.setOnVideoSizeChangedListener(this)

        mediaPlayer?.setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())

        mCropView.setInitialAttributeValues(
            guidelines,
            fixAspectRatio,
            aspectRatioX,
            aspectRatioY
        )
    }

    fun isPlaying(): Boolean {
        // Reads false when the player has been released.
        return mediaPlayer?.isPlaying ?: false
    }

    fun currentPosition(): Int {
        return mediaPlayer?.currentPosition ?: 0
    }

    fun cropVisibility(visibility: Int) {
        mCropView.visibility = visibility
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        viewWidth = w
        viewHeight = h
        // The overlay's bounds are the whole view, so the EdgeCrop coordinates read by getCropRect
        // are in view pixels.
        val rect = Rect(0, 0, viewWidth, viewHeight)
        mCropView.setBitmapRect(rect)
        mCropView.resetCropOverlayView()
    }

    /**
     * Scales each edge by video size over view size. Example: view 1080x1920, video 720x1280,
     * edges left 108, right 540, top 192, bottom 960 give left 72, right 360, top 128, bottom 640,
     * then width 288 and height 512.
     */
    fun getCropRect(): Rect {
        val left = EdgeCrop.LEFT.coordinate
        val top = EdgeCrop.TOP.coordinate
        val right = EdgeCrop.RIGHT.coordinate
        val bottom = EdgeCrop.BOTTOM.coordinate

        val cropRect = Rect()
        // Conversion to Int truncates toward zero.
        cropRect.left = (left * videoWidth / viewWidth).toInt()
        cropRect.right = (right * videoWidth / viewWidth).toInt()
        cropRect.top = (top * videoHeight / viewHeight).toInt()
        cropRect.bottom = (bottom * videoHeight / viewHeight).toInt()
        // right and bottom end up holding the crop width and height
        cropRect.right -= cropRect.left
        cropRect.bottom -= cropRect.top
        return cropRect
    }

    fun seekTo(msec: Int) {
        // On API 26 and up SEEK_CLOSEST lands on the exact frame; older versions only have the
        // single-argument seek, which may land on a nearby key frame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaPlayer?.seekTo(msec.toLong(), MediaPlayer.SEEK_CLOSEST)
        } else {
            mediaPlayer?.seekTo(msec)
        }
    }

    fun setFixedAspectRatio(fixAspectRatio: Boolean) {
        mCropView.setFixedAspectRatio(fixAspectRatio)
    }

    /**
     * Kept in fields as well as forwarded to the overlay.
     */
    fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int) {
        this.aspectRatioX = aspectRatioX
        this.aspectRatioY = aspectRatioY
        mCropView.setAspectRatioX(this.aspectRatioX)
        mCropView.setAspectRatioY(this.aspectRatioY)
    }

    private fun initBounds(videoWidth: Int, videoHeight: Int, videoRotationDegrees: Int) {
        this.videoWidth = videoWidth
        this.videoHeight = videoHeight
        this.videoRotationDegrees = videoRotationDegrees
    }

    /**
     * Goes through the context so content URIs can be read; the String variant below opens a file
     * path instead.
     */
    private fun fetchVideoInfo(uri: Uri) {
        val metaRetriever = MediaMetadataRetriever()
        metaRetriever.setDataSource(context, uri)
        // An absent key, for example on a file with no video track, reads as 0.
        val width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
        val height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
        //get the rotation
        val degrees = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt() ?: 0
        // Released right away, since only the three values are needed.
        metaRetriever.release()

        // A rotated video reports its dimensions swapped
        if (degrees == 90 || degrees == 270) {
            initBounds(height, width, degrees)
        } else {
            initBounds(width, height, degrees)
        }
    }

    private fun fetchVideoInfo(uri: String) {
        val metaRetriever = MediaMetadataRetriever()
        // A relative path is made absolute before being opened.
        metaRetriever.setDataSource(File(uri).absolutePath)
        val width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
        val height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
        //get the rotation
        val degrees = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt() ?: 0
        metaRetriever.release()

        // A rotated video reports its dimensions swapped
        if (degrees == 90 || degrees == 270) {
            initBounds(height, width, degrees)
        } else {
            initBounds(width, height, degrees)
        }
    }

    fun getListMediaPlayer(): ArrayList<MediaPlayer>? {
        return listMediaPlayer
    }

    fun setListMediaPlayer(listMediaPlayer: ArrayList<MediaPlayer>?) {
        this.listMediaPlayer = listMediaPlayer
    }

    /**
     * The clip at index 0 and clips with a null file get no player, so list positions do not match
     * clip indices: for clips A, B with no file, and C, the list holds only C's player.
     */
    fun setListDataSource(listVideoClip: List<VideoMerge>){
        // Players prepared for an earlier list are released before new ones are made.
        listMediaPlayer?.forEach { it.release() }
        listMediaPlayer = ArrayList()
        val size = listVideoClip.size
        for (i in 0 until size){
            val clip = listVideoClip[i]
            if (i != 0 && clip.file != null){
                val mediaPlayer = MediaPlayer()
                mediaPlayer.setDataSource(clip.file!!.path)
                // Synchronous prepare blocks the calling thread for each clip and throws if the
                // file cannot be opened.
                mediaPlayer.prepare()
                listMediaPlayer?.add(mediaPlayer)
            }
        }
    }

    fun setDataSource(urlVideo: String) {
        this.urlVideo = urlVideo
        // reset returns the player to its idle state, which it must be in before a new data source
        // is accepted.
        mediaPlayer?.reset()
        mediaPlayer?.setDataSource(this.urlVideo)
        // Synchronous, so duration and seeking work as soon as this returns; the overlay reset and
        // metadata read follow it.
        mediaPlayer?.prepare()
        mCropView.resetCropOverlayView()
        fetchVideoInfo(urlVideo)
    }

    fun setVideoURI(uri: Uri) {
        this.uri = uri
        mediaPlayer?.reset()
        // The non-null assertion is on the value assigned just above.
        mediaPlayer?.setDataSource(context, this.uri!!)
        mediaPlayer?.prepare()
        mCropView.resetCropOverlayView()
        fetchVideoInfo(uri)
    }

    /**
     * Clears only the stored uri; the player keeps its current source.
     */
    fun resetData(){
        uri = null
    }

    fun duration(): Int {
        // Reads 0 once the player is released.
        return mediaPlayer?.duration ?: 0
    }

    fun stop() {
        mediaPlayer?.stop()
    }

    fun start() {
        mediaPlayer?.start()
    }

    fun pause() {
        mediaPlayer?.pause()
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        try {
            // A new Surface wraps each texture; if the player is already released, nothing is
            // attached.
            surface = Surface(surfaceTexture)
            //Can throw an exception: java.lang.IllegalStateException
            mediaPlayer?.setSurface(surface)
        } catch (exception: RuntimeException) {
            exception.printStackTrace()
        }
    }

    /**
     * Size changes need no handling here; crop bounds follow the view's own size in onSizeChanged.
     */
    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {

    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        // The Surface made for this texture is released here, and returning true lets the view
        // release the texture; a new one arrives through onSurfaceTextureAvailable.
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {

    }

    override fun onBufferingUpdate(mp: MediaPlayer?, percent: Int) {

    }

    override fun onCompletion(mp: MediaPlayer?) {

    }

    override fun onPrepared(mp: MediaPlayer?) {
    }

    override fun onVideoSizeChanged(mp: MediaPlayer?, width: Int, height: Int) {}

    /**
     * Players in the list are released before the main one, after which the main reference is
     * cleared.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The editor drops this view once it is detached, so its players are released with it.
        listMediaPlayer?.forEach { it.release() }
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * Replaces the listener registered in init, so this lambda becomes the only prepared callback.
     */
    fun setOnPreparedListener(onPreparedListener: (MediaPlayer) -> Unit) {
        mediaPlayer?.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer?) {
                onPreparedListener(mp!!)
            }
        })
    }

    fun setOnErrorListener(onErrorListener: (Int) -> Unit) {
        mediaPlayer?.setOnErrorListener(object : MediaPlayer.OnErrorListener {
            override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                onErrorListener(what)
                // Returning false tells MediaPlayer the error was not handled, so it goes on to
                // call the completion listener.
                return false
            }
        })
    }

    fun setOnCompletionListener(onCompletionListener: () -> Unit) {
        // Replaces the completion listener set in init; calling it before the player is released
        // is required, since afterwards nothing is registered.
        mediaPlayer?.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer?) {
                onCompletionListener()
            }
        })
    }
}
