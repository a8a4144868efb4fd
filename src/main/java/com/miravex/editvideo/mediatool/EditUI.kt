/*
 * A custom video-editing panel that plays one source clip, lets the user pick a time range on a
 * two-thumb bar, and runs a cut, crop, rotate, flip or merge command on it through CmdCommon.
 * Callers construct it, call setEditType, onCreateView, setActivityResult and then setVideoPath or
 * setVideoURI, in that order, because the layout tools and listeners depend on the chosen type.
 * Playback, seek bars and the range bar share the millisecond fields mDuration, mStartPosition and
 * mEndPosition, which every seek path reads and writes. A Handler loop pushes the player position
 * to the progress listeners while playing. Encoding progress and completion come back through
 * EventBus events to a progress dialog and an OnEditListener.
 */
package com.miravex.editvideo.mediatool

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.doOnLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.miravex.editvideo.R
import com.miravex.editvideo.common.AppLog
import com.miravex.editvideo.common.KEY_PATH
import com.miravex.editvideo.common.SizeScreen
import com.miravex.editvideo.common.StorageUtil
import com.miravex.editvideo.common.Util
import com.miravex.editvideo.dialog.DialogCreateProject
import com.miravex.editvideo.dialog.DialogWarning
import com.miravex.editvideo.mediatool.cutvideo.ProgressBarView
import com.miravex.editvideo.mediatool.cutvideo.RangeSeekBarView
import com.miravex.editvideo.mediatool.cutvideo.TimeLineView
import com.miravex.editvideo.mediatool.flip.PopupSelectFlip
import com.miravex.editvideo.mediatool.merge.AdapterListMerge
import com.miravex.editvideo.mediatool.videoplayer.VideoView
import com.miravex.editvideo.model.MessageEvent
import com.miravex.editvideo.model.VideoMerge
import com.miravex.editvideo.temporary.ActivityTemporary

import java.io.File
import java.lang.ref.WeakReference

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Shortest selection, in milliseconds, that calCutVideo lets through before an edit starts.
 */
private const val MIN_TIME_FRAME = 1000

private const val SHOW_PROGRESS = 2

class EditUI @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Set through setEditType before onCreateView. typeUi uses it to choose which tool rows show,
     * and onSaveClicked uses it to choose which CmdCommon command runs; EDIT_COMMON matches
     * neither.
     */
    enum class TypeEdit {
        ROTATE, FLIP, CUT, MERGE, CROP, EDIT_COMMON
    }

    companion object {
        private const val TAG = "TrimVideoUI"

        // message id used to drive the playback progress updates
        private const val MESSAGE_POSITION = 2

        /**
         * Drives the playback progress loop. Each message calls notifyProgressUpdate(true), then
         * queues another message 10 ms later for as long as the player reports it is playing. The
         * no-argument Handler binds to the looper of the thread that constructs the view.
         */
        class MessageHandler(editUI: EditUI) : Handler() {

            /**
             * The view is held weakly. Once it has been collected, get() returns null, nothing is
             * updated and the loop stops reposting.
             */
            private val mEditUI: WeakReference<EditUI> = WeakReference(editUI)

            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                val editUI = mEditUI.get()
                editUI?.notifyProgressUpdate(true)
                if (editUI?.videoView?.isPlaying() == true) {
                    sendEmptyMessageDelayed(0, 10)
                }
            }
        }
    }

    /**
     * Created during construction, so it is bound to the thread that builds the view.
     */
    private val mMessageHandler = MessageHandler(this)

    /**
     * Set from outside this class and passed unchanged to CmdCommon.flip when a FLIP edit is
     * saved.
     */
    internal var flipType = PopupSelectFlip.TypeFlip.NONE

    internal var dialogCreateProject: DialogCreateProject? = null
    private var onEditListener: OnEditListener? = null
    internal var loadingBar: RelativeLayout? = null
    private var mVideoSeekBarView: SeekBar? = null
    private var mVideoProgressIndicator: ProgressBarView? = null
    private var timeLineBar: RangeSeekBarView? = null
    private var mLinearVideo: RelativeLayout? = null
    internal var videoView: VideoView? = null
    private var iconVideoPlay: ImageView? = null
    private var imgPlayCrop: ImageView? = null
    private var timeInfoContainer: View? = null
    private var mTextSize: TextView? = null
    private var mTextTimeFrame: TextView? = null
    private var mTextTime: TextView? = null
    private var timeLineView: TimeLineView? = null
    /**
     * Created in onCreateView. The save branches reset and show it, onMessageEvent updates it, and
     * it is dismissed on detach.
     */
    private var mProgressDialog: FFMPEGProgressBar? = null
    private var icRotate: ImageView? = null
    private var icChangeBgr: ImageView? = null
    private var icText: ImageView? = null
    private var icFun: ImageView? = null
    private var icFlip: ImageView? = null
    private var ctRatioVideo: RelativeLayout? = null
    /**
     * Preview rotation in degrees, stepped by the rotate icon through 0, 90, 180 and 270. The same
     * value is handed to CmdCommon.rotate.
     */
    private var degreeRotate: Float = 0f
    private var ctCommon: RelativeLayout? = null
    private var ctToolCrop: RelativeLayout? = null
    private var ctToolCommon: HorizontalScrollView? = null
    private var rvListMerge: RecyclerView? = null
    private var ctMerge: LinearLayout? = null
    private var btCancel: Button? = null
    private var btSave: Button? = null
    /**
     * Starts true, so the first play seeks to mStartPosition. It is set true again when playback
     * passes mEndPosition, so the next play restarts at the selection start.
     */
    private var mResetSeekBar: Boolean = true
    /**
     * Position 0 forwards to updateVideoProgress and position 1 is the progress indicator.
     * notifyProgressUpdate(false) reads index 1 directly, so the order of additions matters.
     */
    private var mListeners: ArrayList<OnProgressVideoListener>? = null
    /**
     * Clip length in milliseconds from MediaPlayer. It stays 0 until the video is prepared, and
     * the progress math checks for 0 before dividing.
     */
    private var mDuration = 0
    private var mStartPosition = 0
    private var mEndPosition = 0
    /**
     * Length of the current selection (end minus start) in milliseconds. calCutVideo compares it
     * with MIN_TIME_FRAME.
     */
    private var mTimeVideo = 0
    private var mMaxDuration = 0
    internal var widthVideoFirst = 0
    internal var heightVideoFirst = 0
    private var rotationVideoFirst = 0
    private var editType: TypeEdit = TypeEdit.EDIT_COMMON
    private var pathFirst: String? = null
    private var mOriginSizeFile: Long = 0
    /**
     * Merge inputs in order. After setVideoPath it holds the first clip plus a trailing entry with
     * no file, and addVideoMerge keeps that entry last.
     */
    private val listMerge = ArrayList<VideoMerge>()
    private var adapterListMerge: AdapterListMerge? = null
    private var tvStatusMerge: TextView? = null
    private val view: View
    /**
     * Orientation of the first clip, derived from its rotation metadata. Each newly picked merge
     * clip is compared against it.
     */
    private var videoFirstIsHorizontal = true
    private var requestTemporary: ActivityResultLauncher<Intent>? = null
    private var requestGallery: ActivityResultLauncher<String>? = null
    private var requestGalleryIntent: ActivityResultLauncher<Intent>? = null
    private var cancelOnClick: (() -> Unit)? = null

    /**
     * Sets the callback invoked when the cancel button is clicked.
     */
    fun setCancelOnClick(cancel: () -> Unit) {
        cancelOnClick = cancel
    }

    /**
     * Delivered on the main thread, so the dialog can be updated directly. event.message must be a
     * String for PROGRESS_TIME and an Int for the bar and percent events, or the cast throws.
     * Priority 1 hands EDIT_COMPLETE and its output here before FragmentEditSimple removes this view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
    fun onMessageEvent(event: MessageEvent) {
        when {
            event.what == MessageEvent.Message.EDIT_COMPLETE.ordinal -> {
                AppLog.e(TAG, "edit ui complete")
                mProgressDialog?.dismiss()
                (event.message as? String)?.let { onEditListener?.getResult(it) }
            }

            event.what == MessageEvent.Message.EDIT_FAIL.ordinal -> mProgressDialog?.fail()
            event.what == MessageEvent.Message.PROGRESS_TIME.ordinal -> mProgressDialog?.setTime(event.message as String)
            event.what == MessageEvent.Message.PROGRESS_BAR.ordinal -> mProgressDialog?.setProgress(event.message as Int)
            event.what == MessageEvent.Message.PROGRESS_PERCENT.ordinal -> mProgressDialog?.setPercent(event.message as Int)
        }
    }

    fun setEditType(typeEdit: TypeEdit) {
        editType = typeEdit
    }

    /**
     * Registers three result launchers under fixed keys: one for ActivityTemporary, which returns
     * a path extra, one for GetContent and one for an ACTION_PICK intent. Each callback resolves
     * the result to a File and ignores it if it does not exist. It then compares the file's
     * orientation with the first clip's: a mismatch opens the warning dialog, and a match adds the
     * clip straight to the merge list.
     */
    fun setActivityResult(activityResultRegistry: ActivityResultRegistry) {
        requestTemporary = activityResultRegistry.register(
            "key1",
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val path = result.data?.getStringExtra(KEY_PATH)
            // A missing KEY_PATH extra, for example when the picker is cancelled, leaves the list
            // unchanged.
            path?.also {
                val file = createFileInput(it)
                if (file.exists()) {
                    val isHorizontal = videoIsHorizontal(getRotateVideo(file.absolutePath))
                    if (videoFirstIsHorizontal != isHorizontal) {
                        showDialogWarningSelectVideoMerge(file)
                    } else {
                        addVideoMerge(file)
                    }
                }
            }
        }
        // GetContent returns a null Uri on cancel, and StorageUtil may fail to resolve the Uri to
        // a file. Both cases are skipped.
        requestGallery = activityResultRegistry.register(
            "key2",
            ActivityResultContracts.GetContent()
        ) { result ->
            result?.also {
                val file = createFileInput(it)
                if (file?.exists() == true) {
                    val isHorizontal = videoIsHorizontal(getRotateVideo(file.absolutePath))
                    if (videoFirstIsHorizontal != isHorizontal) {
                        showDialogWarningSelectVideoMerge(file)
                    } else {
                        addVideoMerge(file)
                    }
                }
            }
        }
        requestGalleryIntent = activityResultRegistry.register(
            "key3",
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            result.data?.data?.also {
                val file = createFileInput(it)
                if (file?.exists() == true) {
                    val isHorizontal = videoIsHorizontal(getRotateVideo(file.absolutePath))
                    if (videoFirstIsHorizontal != isHorizontal) {
                        showDialogWarningSelectVideoMerge(file)
                    } else {
                        addVideoMerge(file)
                    }
                }
            }
        }
    }

    /**
     * The message names the orientation the first clip has. The callback given to the dialog adds
     * the mismatched file anyway, so the user can keep it.
     */
    private fun showDialogWarningSelectVideoMerge(file: File) {
        val dialog = DialogWarning(context)
        dialog.hasCancelButton()
        dialog.show(context.getString(R.string.warning), description = if (videoFirstIsHorizontal) {
            context.getString(R.string.warning_select_video_horizontal)
        } else {
            context.getString(R.string.warning_select_video_vertical)
        }) {
            addVideoMerge(file)
        }
    }

    /**
     * Does nothing if setActivityResult has not been called, because the launcher is still null.
     */
    internal fun gotoTemporary() {
        val intent = Intent(context, ActivityTemporary::class.java)
        requestTemporary?.launch(intent)
    }

    internal fun gotoGallery() {
        // Asks for any video MIME type; the result lands in the requestGallery callback.
        requestGallery?.launch("video/*")
    }

    private fun gotoGalleryIntent() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        intent.type = "video/*"
        requestGalleryIntent?.launch(
            intent
        )
    }

    private fun resetListMerge() {
        adapterListMerge?.notifyDataSetChanged()
    }

    /**
     * The adapter is built here, before the layout is inflated, so onCreateView can attach it to
     * the RecyclerView.
     */
    init {
        adapterListMerge = AdapterListMerge(clickItem = {
            it.file?.also { file ->
                enableInvalidate = true
                // Tapping a merge item previews that file. enableInvalidate makes loadUI force the
                // timeline to reload its frames.
                loadUI(file.path)
            }
        }, clickRemove = {
            listMerge.remove(it)
            resetListMerge()
        }, clickAdd = EditUIAddMergeClick(this, context))
        view = LayoutInflater.from(context).inflate(R.layout.view_trimer, this, true)

    }

    /**
     * Must run after setEditType. Several steps also dereference views with !!, so the layout must
     * contain the progress indicator, range bar and seek bar.
     */
    fun onCreateView() {
        loadingBar = view.findViewById(R.id.progressBar)
        mVideoSeekBarView = view.findViewById(R.id.handlerTop)
        mVideoProgressIndicator = view.findViewById(R.id.timeVideoView)
        timeLineBar = view.findViewById(R.id.timeLineBar)
        mLinearVideo = view.findViewById(R.id.ctVideoView)
        videoView = view.findViewById(R.id.videoView)
        iconVideoPlay = view.findViewById(R.id.iconVideoPlay)
        imgPlayCrop = view.findViewById(R.id.imgPlayCrop)
        timeInfoContainer = view.findViewById(R.id.timeInfoContainer)
        mTextSize = view.findViewById(R.id.textSize)
        mTextTimeFrame = view.findViewById(R.id.textTimeSelection)
        mTextTime = view.findViewById(R.id.textTime)
        timeLineView = view.findViewById(R.id.timeLineView)
        timeLineView?.loadFinish = { loadingBar?.visibility = GONE }
        icRotate = view.findViewById(R.id.icRotate)
        icFlip = view.findViewById(R.id.icFlip)
        ctRatioVideo = view.findViewById(R.id.ctRatioVideo)
        icChangeBgr = view.findViewById(R.id.icChangeBgr)
        icText = view.findViewById(R.id.icText)
        icFun = view.findViewById(R.id.icFun)
        rvListMerge = view.findViewById(R.id.rvListMerge)
        ctMerge = view.findViewById(R.id.ctMerge)
        btCancel = view.findViewById(R.id.btCancel)
        btSave = view.findViewById(R.id.btSave)
        ctCommon = view.findViewById(R.id.ctCommon)
        ctToolCrop = view.findViewById(R.id.ctToolCrop)
        ctToolCommon = view.findViewById(R.id.ctToolCommon)
        tvStatusMerge = view.findViewById(R.id.tvStatusMerge)
        mProgressDialog = FFMPEGProgressBar(context)

        // The preview container is a square as wide as the screen. onVideoPrepared later fits the
        // video inside it.
        mLinearVideo?.layoutParams =
            RelativeLayout.LayoutParams(SizeScreen.width, SizeScreen.width)

        rvListMerge?.setHasFixedSize(true)
        rvListMerge?.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        rvListMerge?.adapter = adapterListMerge
        // The adapter receives the same list instance that addVideoMerge and setVideoPath change
        // in place, which is why those methods call notifyDataSetChanged afterwards.
        adapterListMerge?.submitList(listMerge)

        // typeUi runs before the listeners are attached, so the chosen type decides which controls
        // are visible from the start.
        typeUi()
        setUpListeners()
        setUpMargins()
        setUpClickListeners()
    }

    /**
     * load project data from local
     */
    internal fun loadProjectData(context: Context): ArrayList<File> {
        // Returns the directories directly under the app's external files folder. The list is
        // empty if that folder is unavailable or holds no subdirectories; plain files are skipped.
        val listProject: ArrayList<File> = arrayListOf()
        val fileList: Array<File>? = context.getExternalFilesDir(null)?.listFiles()
        if (listProject.size > 0) {
            listProject.clear()
        }
        if (fileList != null) {
            for (item in fileList) {
                if (item.isDirectory) {
                    listProject.add(item)
                }
            }
        }
        return listProject
    }

    private fun setUpClickListeners() {
        // Stops playback first, then runs the caller's callback if one was set.
        btCancel?.setOnClickListener {
            onCancelClicked()
            cancelOnClick?.invoke()
        }
        btSave?.setOnClickListener(EditUISaveClick(this))

        // Each tap adds 90 and wraps at 360, so four taps bring the preview back to 0. Only the
        // view's rotation changes here; the video is rotated when saved.
        icRotate?.setOnClickListener {
            degreeRotate += 90
            if (degreeRotate >= 360) {
                degreeRotate = 0f
            }
            videoView?.rotation = degreeRotate
        }
        icChangeBgr?.setOnClickListener(EditUIChangeBackgroundClick)
        icText?.setOnClickListener(EditUITextClick)
        icFun?.setOnClickListener(EditUIFunClick)
        icFlip?.setOnClickListener(EditUIFlipClick(this))
        ctRatioVideo?.setOnClickListener(EditUICropRatioClick(this))
    }

    /**
     * Each branch shows the rows its tool needs and hides the others. CROP turns on the crop
     * overlay and hides the big play icon, because crop mode uses imgPlayCrop as its play button.
     */
    private fun typeUi() {
        when (editType) {
            TypeEdit.CUT -> {
                iconVideoPlay?.visibility = View.VISIBLE
                ctToolCommon?.visibility = View.GONE
                timeInfoContainer?.visibility = View.VISIBLE
                ctCommon?.visibility = View.VISIBLE
                ctMerge?.visibility = View.GONE
                ctToolCrop?.visibility = View.GONE
                videoView?.cropVisibility(View.GONE)
            }
            TypeEdit.MERGE -> {
                iconVideoPlay?.visibility = View.VISIBLE
                ctToolCommon?.visibility = View.GONE
                ctCommon?.visibility = View.VISIBLE
                ctMerge?.visibility = View.VISIBLE
                ctToolCrop?.visibility = View.GONE
                videoView?.cropVisibility(View.GONE)
                // Merge hides the range bar, so a merge always covers whole clips.
                timeLineBar?.visibility = View.GONE
            }
            TypeEdit.ROTATE -> {
                iconVideoPlay?.visibility = View.VISIBLE
                ctToolCommon?.visibility = View.VISIBLE
                timeInfoContainer?.visibility = View.VISIBLE
                ctCommon?.visibility = View.VISIBLE
                icRotate?.visibility = View.VISIBLE
                ctMerge?.visibility = View.GONE
                ctToolCrop?.visibility = View.GONE
                videoView?.cropVisibility(View.GONE)
                icFlip?.visibility = View.GONE
            }
            TypeEdit.FLIP -> {
                iconVideoPlay?.visibility = View.VISIBLE
                ctToolCommon?.visibility = View.VISIBLE
                timeInfoContainer?.visibility = View.VISIBLE
                ctCommon?.visibility = View.VISIBLE
                icFlip?.visibility = View.VISIBLE
                ctMerge?.visibility = View.GONE
                ctToolCrop?.visibility = View.GONE
                videoView?.cropVisibility(View.GONE)
                icRotate?.visibility = View.GONE
            }
            TypeEdit.CROP -> {
                videoView?.cropVisibility(View.VISIBLE)
                ctCommon?.visibility = View.VISIBLE
                timeInfoContainer?.visibility = View.VISIBLE
                ctToolCrop?.visibility = View.VISIBLE
                ctMerge?.visibility = View.GONE
                ctToolCommon?.visibility = View.GONE
                iconVideoPlay?.visibility = View.GONE
            }
            else -> {}
        }
    }

    /**
     * Files that no longer exist are ignored. With two or more entries, the new clip goes just
     * before the last one, so [first, empty] becomes [first, new, empty] and the entry with no
     * file stays at the end.
     */
    private fun addVideoMerge(file: File) {
        if (file.exists()) {
            val videoMerge = VideoMerge(file)
            if (listMerge.size >= 2) {
                listMerge.add(listMerge.size - 1, videoMerge)
            } else {
                listMerge.add(videoMerge)
            }
            adapterListMerge?.notifyDataSetChanged()
        }
    }

    /**
     * Runs on every progress tick. When the position reaches the selection end, it stops the loop,
     * pauses, restores the play control for the current mode and sets mResetSeekBar, so the next
     * play starts at mStartPosition again.
     */
    private fun updateVideoProgress(time: Int) {
        if (videoView == null) {
            return
        }

        if (time >= mEndPosition) {
            mMessageHandler.removeMessages(MESSAGE_POSITION)
            if (videoView?.isPlaying() == true) {
                videoView?.pause()
                if (editType == TypeEdit.CROP) {
                    imgPlayCrop?.setImageResource(R.drawable.ic_play)
                } else {
                    iconVideoPlay?.visibility = View.VISIBLE
                }
            }
            mResetSeekBar = true
            return
        }

        if (mVideoSeekBarView != null) {
            setProgressBarPosition(time)
        }
        setTimeVideo(time)
    }

    /**
     * Shows the selection as "start - end", both formatted by Util.stringForTime from
     * milliseconds.
     */
    private fun setTimeFrames() {
        val seconds = (Util.stringForTime(mStartPosition)
                + " - "
                + Util.stringForTime(mEndPosition))
        mTextTimeFrame?.text = seconds
    }

    private fun setTimeVideo(position: Int) {
        mTextTime?.text = Util.stringForTime(position)
    }

    /**
     * The seek bar works in thousandths of the clip. For example, 5000 ms of a 20000 ms clip gives
     * 1000 × 5000 / 20000 = 250. The step is skipped while the duration is unknown, to avoid
     * dividing by zero.
     */
    private fun setProgressBarPosition(position: Int) {
        if (mDuration > 0) {
            val pos = 1000L * position / mDuration
            mVideoSeekBarView?.progress = pos.toInt()
        }
    }

    private fun onCancelClicked() {
        videoView?.stop()
    }

    /**
     * Each branch stops the preview before encoding. The single-source types first pass through
     * calCutVideo, close any dialog still open, size the dialog's maximum to the selection length
     * and then start the command. Output, progress and failure come back later through
     * onMessageEvent.
     */
    internal fun onSaveClicked(projectName: String, width: Int, height: Int) {
        // The dialog hands over a project name: the output is a new file in that project's folder,
        // named as outputInternalMemory names it ("new" marks it unopened in the Temporary tab).
        val project = File(StorageUtil.getRootInternalMemory(context), projectName).apply { mkdirs() }
        val path = File(project, File(StorageUtil.outputInternalMemory(context)).name).absolutePath
        if (videoView?.isPlaying() == true) {
            videoView?.pause()
            if (editType == TypeEdit.CROP) {
                imgPlayCrop?.setImageResource(R.drawable.ic_play)
            } else {
                iconVideoPlay?.visibility = View.VISIBLE
            }
        }
        when (editType) {
            TypeEdit.CUT -> {
                pathFirst?.also {
                    val file = createFileInput(it)
                    if (file.exists()) {
                        calCutVideo(file.absolutePath)
                        // Dismissing and then showing again lets a new save start from a fresh
                        // dialog, even if an earlier run left it open.
                        if (mProgressDialog != null && mProgressDialog?.isShow() == true) {
                            mProgressDialog?.dismiss()
                        }
                        // Read after calCutVideo on purpose, because that call may have widened
                        // the selection to MIN_TIME_FRAME.
                        val timeEditVideo = (mEndPosition - mStartPosition)
                        mProgressDialog?.setMaxProgress(timeEditVideo)
                        mProgressDialog?.show()
                        CmdCommon.cut(
                            context = context,
                            output = path,
                            inputFile = file,
                            start = mStartPosition,
                            end = mEndPosition,
                            widthEdit = width,
                            heightEdit = height,
                            lengthVideo = timeEditVideo
                        )
                    }
                }
            }
            TypeEdit.MERGE -> {

                // The progress maximum for a merge is the sum of every clip's duration in
                // milliseconds. The trailing entry with no file is skipped, and a clip without
                // duration metadata adds 0.
                var timeEditVideo = 0

                val metadataRetriever = MediaMetadataRetriever()
                for (item in listMerge) {
                    if (item.file != null) {
                        metadataRetriever.setDataSource(item.file?.path)
                        timeEditVideo += (metadataRetriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION
                        )?.toInt() ?: 0)

                    }
                }
                metadataRetriever.release()

                if (mProgressDialog != null && mProgressDialog?.isShow() == true) {
                    mProgressDialog?.dismiss()
                }
                mProgressDialog?.setMaxProgress(timeEditVideo)
                mProgressDialog?.show()
                CmdCommon.merge(
                    context = context,
                    listMerge = listMerge,
                    widthEdit = width,
                    heightEdit = height,
                    rotationFirst = rotationVideoFirst,
                    output = path,
                    lengthVideo = timeEditVideo
                )
            }
            TypeEdit.CROP -> {
                // The crop rectangle is read from the overlay before the selection is adjusted, in
                // the video view's own coordinates.
                val rect: Rect? = videoView?.getCropRect()
                pathFirst?.also {
                    val file = createFileInput(it)
                    if (file.exists()) {
                        calCutVideo(file.absolutePath)
                        if (mProgressDialog?.isShow() == true) {
                            mProgressDialog?.dismiss()
                        }
                        val timeEditVideo = (mEndPosition - mStartPosition)
                        mProgressDialog?.setMaxProgress(timeEditVideo)
                        mProgressDialog?.show()
                        CmdCommon.crop(
                            context = context,
                            output = path,
                            inputFile = file,
                            start = mStartPosition,
                            end = mEndPosition,
                            widthEdit = width,
                            heightEdit = height,
                            rect = rect,
                            lengthVideo = timeEditVideo
                        )
                    }
                }
            }
            TypeEdit.ROTATE -> {
                pathFirst?.also {
                    val file = createFileInput(it)
                    if (file.exists()) {
                        calCutVideo(file.absolutePath)
                        if (mProgressDialog?.isShow() == true) {
                            mProgressDialog?.dismiss()
                        }
                        val timeEditVideo = (mEndPosition - mStartPosition)
                        mProgressDialog?.setMaxProgress(timeEditVideo)
                        mProgressDialog?.show()
                        CmdCommon.rotate(
                            context = context,
                            output = path,
                            inputFile = file,
                            start = mStartPosition,
                            end = mEndPosition,
                            degreeRotate = degreeRotate,
                            widthEdit = width,
                            heightEdit = height,
                            lengthVideo = timeEditVideo
                        )
                    }
                }
            }
            TypeEdit.FLIP -> {
                pathFirst?.also {
                    val file = createFileInput(it)
                    if (file.exists()) {
                        calCutVideo(file.absolutePath)
                        if (mProgressDialog?.isShow() == true) {
                            mProgressDialog?.dismiss()
                        }
                        val timeEditVideo = (mEndPosition - mStartPosition)
                        mProgressDialog?.setMaxProgress(timeEditVideo)
                        mProgressDialog?.show()
                        CmdCommon.flip(
                            context = context,
                            output = path,
                            inputFile = file,
                            start = mStartPosition,
                            end = mEndPosition,
                            flip = flipType,
                            widthEdit = width,
                            heightEdit = height,
                            lengthVideo = timeEditVideo
                        )
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Registration is guarded because the view can be attached more than once, and registering the
     * same subscriber twice makes EventBus throw.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Dismissing here keeps the dialog from staying on screen after the view leaves the
        // window; unregistering stops further events from reaching it.
        mProgressDialog?.dismiss()
        EventBus.getDefault().unregister(this)
    }

    private fun createFileInput(path: String): File {
       return File(path)
    }

    /**
     * Returns null when StorageUtil cannot turn the Uri into a file; callers check for null before
     * use.
     */
    private fun createFileInput(uri: Uri): File? {
        return StorageUtil.getFileFromUri(context, uri)
    }

    /**
     * Widens a selection shorter than MIN_TIME_FRAME. It moves the end forward when enough clip
     * remains after it, and otherwise moves the start back. Example: a 10000 ms clip with start
     * 4600 and end 5000 has mTimeVideo 400, so the gap is 600; since 10000 − 5000 > 600, the end
     * becomes 5600. A file with no duration metadata is left untouched.
     */
    private fun calCutVideo(path: String) {
        val mediaMetadataRetriever = MediaMetadataRetriever()
        mediaMetadataRetriever.setDataSource(path)
        val duration =
            mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?: "0"
        if (duration == "0") {
            return
        }
        val cutVideoTime = duration.toLong()
        if (mTimeVideo < MIN_TIME_FRAME) {
            if (cutVideoTime - mEndPosition > MIN_TIME_FRAME - mTimeVideo) {
                mEndPosition += (MIN_TIME_FRAME - mTimeVideo)
            } else if (mStartPosition > MIN_TIME_FRAME - mTimeVideo) {
                mStartPosition -= (MIN_TIME_FRAME - mTimeVideo)
            }
        }
    }

    /**
     * Toggles playback. Crop mode swaps imgPlayCrop between play and pause, and the other modes
     * show or hide the big play icon. Pending progress messages are cleared before a new loop is
     * started, so two loops never run at once.
     */
    private fun onClickVideoPlayPause() {
        mMessageHandler.removeMessages(MESSAGE_POSITION)
        if (videoView?.isPlaying() == true) {
            if (editType == TypeEdit.CROP) {
                imgPlayCrop?.setImageResource(R.drawable.ic_play)
            } else {
                iconVideoPlay?.visibility = View.VISIBLE
            }
            videoView?.pause()
        } else {
            if (editType == TypeEdit.CROP) {
                imgPlayCrop?.setImageResource(R.drawable.ic_pause)
            } else {
                iconVideoPlay?.visibility = View.GONE
            }
            if (mResetSeekBar) {
                mResetSeekBar = false
                videoView?.seekTo(mStartPosition)
            }
            // The loop is queued before start() because the message is handled later on the
            // looper, by which time the player is running.
            mMessageHandler.sendEmptyMessage(MESSAGE_POSITION)
            videoView?.start()
        }
    }

    /**
     * The range bar reports thumb positions as percentages. Index 0 is the start thumb and moves
     * the preview to the new start; index 1 is the end thumb. Example: a 20000 ms clip with value
     * 25 gives 20000 × 25 / 100 = 5000 ms.
     */
    private fun onSeekThumbs(index: Int, value: Float) {
        when (index) {
            0 -> {
                Log.e(TAG, "onSeekThumbs mStartPosition: $mStartPosition")
                mStartPosition = (mDuration * value / 100L).toInt()
                videoView?.seekTo(mStartPosition)
            }
            1 -> {
                mEndPosition = (mDuration * value / 100L).toInt()
            }
        }
        // The playhead bar is moved back to the selection start whichever thumb moved.
        setProgressBarPosition(mStartPosition)

        setTimeFrames()
        mTimeVideo = mEndPosition - mStartPosition
    }

    /**
     * Releasing a range thumb leaves playback paused, with the play control showing.
     */
    private fun onStopSeekThumbs() {
        Log.e(TAG, "onStopSeekThumbs")
        mMessageHandler.removeMessages(MESSAGE_POSITION)
        if (videoView?.isPlaying() == true) {
            videoView?.pause()
        }
        if (editType == TypeEdit.CROP) {
            imgPlayCrop?.setImageResource(R.drawable.ic_play)
        } else {
            iconVideoPlay?.visibility = View.VISIBLE
        }
    }

    /**
     * Converts the bar's thousandths back to milliseconds and keeps user drags inside the
     * selection. Example: in a 20000 ms clip, progress 100 gives 2000 ms; with a start of 5000,
     * the bar snaps to 250 and the time label shows 5000.
     */
    private fun onPlayerIndicatorSeekChanged(progress: Int, fromUser: Boolean) {
        var duration = (mDuration * progress / 1000L).toInt()
        if (fromUser) {
            if (duration < mStartPosition) {
                setProgressBarPosition(mStartPosition)
                duration = mStartPosition
            } else if (duration > mEndPosition) {
                setProgressBarPosition(mEndPosition)
                duration = mEndPosition
            }
            setTimeVideo(duration)
        }
    }

    /**
     * Playback is paused while the user drags the playhead, and only the indicator is refreshed.
     */
    private fun onPlayerIndicatorSeekStart() {
        mMessageHandler.removeMessages(MESSAGE_POSITION)
        if (videoView?.isPlaying() == true) {
            videoView?.pause()
            if (editType == TypeEdit.CROP) {
                imgPlayCrop?.setImageResource(R.drawable.ic_play)
            } else {
                iconVideoPlay?.visibility = View.VISIBLE
            }
        }
        notifyProgressUpdate(false)
    }

    /**
     * With all true, every listener receives the position, which also runs the end-of-selection
     * check. With false, only index 1, the indicator, is updated. The percentage is
     * currentPosition × 100 / mDuration, and nothing happens while mDuration is 0.
     */
    private fun notifyProgressUpdate(all: Boolean) {
        if (mDuration == 0) return
        val currentPosition = videoView?.currentPosition()
        if (currentPosition != null && mListeners != null) {
            if (all) {
                for (item in mListeners!!) {
                    item.updateProgress(
                        currentPosition, mDuration,
                        (currentPosition * 100 / mDuration).toFloat()
                    )
                }
            } else {
                mListeners!![1].updateProgress(
                    currentPosition, mDuration,
                    (currentPosition * 100 / mDuration).toFloat()
                )
            }
        }
    }

    /**
     * Seeks to the bar's current progress, which onPlayerIndicatorSeekChanged may already have
     * snapped to a selection bound, and refreshes the label and indicator.
     */
    private fun onPlayerIndicatorSeekStop(seekBar: SeekBar) {
        mMessageHandler.removeMessages(MESSAGE_POSITION)
        if (videoView?.isPlaying() == true) {
            videoView?.pause()
            if (editType == TypeEdit.CROP) {
                imgPlayCrop?.setImageResource(R.drawable.ic_play)
            } else {
                iconVideoPlay?.visibility = View.VISIBLE
            }
        }

        val duration = (mDuration * seekBar.progress / 1000L).toInt()
        Log.e(TAG, "onPlayerIndicatorSeekStop seekTo mStartPosition" + "$ mStartPosition")
        videoView?.seekTo(duration)
        setTimeVideo(duration)
        notifyProgressUpdate(false)
    }

    /**
     * Fits the video inside the container by comparing aspect ratios. A 1920×1080 video (1.78) in
     * a 1080×1080 box (1.0) is wider, so it gets width 1080 and height 1080 / 1.78 ≈ 607. A taller
     * video fills the height instead.
     */
    private fun onVideoPrepared(mp: MediaPlayer) {
        // mp.duration is in milliseconds. For a 10000 ms clip this gives (10000 − 2) × 1000 =
        // 9998000, which setSeekBarPosition compares with mDuration.
        mMaxDuration = (mp.duration - 2) * 1000
        val videoWidth = mp.videoWidth
        val videoHeight = mp.videoHeight
        // The container has a size only once laid out, so the fitting waits for that, as in VideoPlayer.
        mLinearVideo!!.doOnLayout {
            val screenWidth: Int = mLinearVideo!!.width
            val screenHeight: Int = mLinearVideo!!.height
            val videoProportion = videoWidth.toFloat() / videoHeight.toFloat()
            val screenProportion = screenWidth.toFloat() / screenHeight.toFloat()
            val lp = videoView?.layoutParams

            if (videoProportion > screenProportion) {
                lp?.width = screenWidth
                lp?.height = (screenWidth.toFloat() / videoProportion).toInt()
            } else {
                lp?.width = (videoProportion * screenHeight.toFloat()).toInt()
                lp?.height = screenHeight
            }
            videoView?.layoutParams = lp
        }
        if (editType == TypeEdit.CROP) {
            imgPlayCrop?.setImageResource(R.drawable.ic_play)
        } else {
            iconVideoPlay?.visibility = View.VISIBLE
        }
        Log.e("CutUI", "mPlayView 0")
        // mDuration is set before setSeekBarPosition and setTimeFrames because both compute from
        // it.
        mDuration = mp.duration
        Log.e("CutUI", "mDuration: $mDuration")
        setSeekBarPosition()
        setTimeFrames()
        setTimeVideo(0)
    }

    /**
     * If the clip is at least mMaxDuration long, this selects a window of that length centred on
     * the clip and moves both thumbs to its percentages. Otherwise the selection is the whole
     * clip; for a 10000 ms clip with the value from onVideoPrepared, start is 0 and end is 10000.
     * The playhead and player then move to the start.
     */
    private fun setSeekBarPosition() {
        if (mDuration >= mMaxDuration) {
            mStartPosition = mDuration / 2 - mMaxDuration / 2
            mEndPosition = mDuration / 2 + mMaxDuration / 2
            timeLineBar?.setThumbValue(0, (mStartPosition * 100 / mDuration).toFloat())
            timeLineBar?.setThumbValue(1, (mEndPosition * 100 / mDuration).toFloat())

        } else {
            mStartPosition = 0
            mEndPosition = mDuration
        }

        setProgressBarPosition(mStartPosition)
        videoView?.seekTo(mStartPosition)

        // mTimeVideo is set to the full clip length whichever branch was taken.
        mTimeVideo = mDuration
        timeLineBar?.initMaxWidth()
    }

    /**
     * When playback finishes, the player is moved back to the selection start.
     */
    private fun onVideoCompleted() {
        Toast.makeText(context, "onVideoCompleted seekTo", Toast.LENGTH_SHORT).show()
        videoView?.seekTo(mStartPosition)
    }

    fun setOnEditListener(listener: OnEditListener) {
        onEditListener = listener
    }

    /**
     * The order of additions defines the mListeners indices that notifyProgressUpdate relies on.
     * The progress indicator listens both to playback progress and to range-bar moves, so its
     * highlighted span follows the thumbs.
     */
    private fun setUpListeners() {
        mListeners = ArrayList()
        mListeners?.add(
            object : OnProgressVideoListener {
                override fun updateProgress(time: Int, max: Int, scale: Float) {
                    updateVideoProgress(time)
                }
            }
        )
        mListeners?.add(mVideoProgressIndicator!!)
        videoView?.setOnErrorListener(EditUIVideoError)
        videoView?.setOnClickListener {
            onClickVideoPlayPause()
        }
        // In crop mode, taps land on the crop overlay rather than the video, so a confirmed single
        // tap toggles playback there too.
        videoView?.mCropView?.setSingleTapConfirm {
            onClickVideoPlayPause()
        }
        imgPlayCrop?.setOnClickListener {
            onClickVideoPlayPause()
        }
        timeLineBar?.addOnRangeSeekBarListener(object : OnRangeSeekBarListener {
            override fun onCreate(rangeSeekBarView: RangeSeekBarView, index: Int, value: Float) {
            }

            override fun onSeek(rangeSeekBarView: RangeSeekBarView?, index: Int, value: Float) {
                onSeekThumbs(index, value)
            }

            override fun onSeekStart(rangeSeekBarView: RangeSeekBarView?, index: Int, value: Float) {

            }

            override fun onSeekStop(rangeSeekBarView: RangeSeekBarView?, index: Int, value: Float) {
                onStopSeekThumbs()
            }
        })

        // Added after the first listener, so the RangeSeekBarView calls onSeekThumbs before the
        // indicator.
        timeLineBar?.addOnRangeSeekBarListener(mVideoProgressIndicator)

        mVideoSeekBarView?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                onPlayerIndicatorSeekChanged(progress, fromUser)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                onPlayerIndicatorSeekStart()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                onPlayerIndicatorSeekStop(seekBar)
            }
        })

        videoView?.setOnPreparedListener { mp -> onVideoPrepared(mp) }
        videoView?.setOnCompletionListener { onVideoCompleted() }
    }

    /**
     * Lines up the seek bar, timeline and indicator with the range bar's thumbs. All three get the
     * thumb bitmap width as side margins, except the seek bar, which subtracts half its own thumb
     * so the thumb centre meets the range edge. Example: a 40 px bitmap and a 30 px seek thumb
     * give a seek-bar margin of 25 and 40 for the others.
     */
    private fun setUpMargins() {
        val margin: Int = timeLineBar!!.mThumbs[0].mWidthBitmap
        val thumb = mVideoSeekBarView!!.thumb
        val widthThumb = thumb.minimumWidth / 2

        var lineLeftRight = (margin - widthThumb).toFloat()
        var lmp = mVideoSeekBarView!!.layoutParams as RelativeLayout.LayoutParams
        lmp.setMargins(lineLeftRight.toInt(), 0, lineLeftRight.toInt(), 0)
        mVideoSeekBarView?.layoutParams = lmp
        lineLeftRight = margin.toFloat()
        lmp = timeLineView?.layoutParams as RelativeLayout.LayoutParams
        lmp.setMargins(lineLeftRight.toInt(), 0, lineLeftRight.toInt(), 0)
        timeLineView?.layoutParams = lmp
        lmp = mVideoProgressIndicator?.layoutParams as RelativeLayout.LayoutParams
        lmp.setMargins(lineLeftRight.toInt(), 0, lineLeftRight.toInt(), 0)
        mVideoProgressIndicator?.layoutParams = lmp
    }

    /**
     * Clears the timeline's source path and asks the video view to reset, as done before loading
     * another clip.
     */
    fun resetData() {
        timeLineView?.path = null
        videoView?.resetData()
    }

    /**
     * Set by a merge-item tap and cleared after one forced timeline reload in loadUI.
     */
    private var enableInvalidate = false
    /**
     * Shows the loading bar, which the timeline's loadFinish callback hides again. It also shows
     * the file size, starts preparing the player and points the timeline at the file. A null path
     * throws.
     */
    private fun loadUI(path: String?) {
        loadingBar?.visibility = View.VISIBLE

        mOriginSizeFile = File(path!!).length()
        val fileSizeInKB = mOriginSizeFile / 1024

        // Sizes above 1000 KB are shown in whole MB by integer division: 5242880 bytes is 5120 KB,
        // shown as "5 MB". 800 KB stays "800 KB".
        if (fileSizeInKB > 1000) {
            val fileSizeInMB = fileSizeInKB / 1024
            mTextSize?.text = String.format("%s %s", fileSizeInMB, "MB")
        } else {
            mTextSize?.text = String.format("%s %s", fileSizeInKB, "KB")
        }

        videoView?.setDataSource(path)
        videoView?.requestFocus()
        timeLineView?.path = path
        if (enableInvalidate) {
            timeLineView?.reload()
            enableInvalidate = false
        }
    }

    /**
     * Makes the file the first clip. It reads the clip's size and rotation, sets the orientation
     * hint for merging and resets the merge list to the clip plus one entry with no file, then
     * loads it. Later merge picks are compared with this clip's orientation.
     */
    fun setVideoPath(path: String) {
        this.pathFirst = path

        getInfoVideoFirst(path)
        videoFirstIsHorizontal = videoIsHorizontal(rotationVideoFirst)

        if (videoFirstIsHorizontal) {
            tvStatusMerge?.text =
                context.getString(R.string.warning_select_video_first_horizontal)
        } else {
            tvStatusMerge?.text =
                context.getString(R.string.warning_select_video_first_vertical)
        }
        listMerge.clear()
        listMerge.add(VideoMerge(File(path)))
        listMerge.add(VideoMerge(null))
        adapterListMerge?.notifyDataSetChanged()
        loadUI(path)
    }

    /**
     * Same as setVideoPath, but for a Uri. If the Uri does not resolve to an existing file,
     * nothing changes.
     */
    fun setVideoURI(videoURI: Uri) {
        val file = createFileInput(videoURI)
        if (file?.exists() == true) {
            pathFirst = file.absolutePath

            getInfoVideoFirst(file.absolutePath)
            videoFirstIsHorizontal = videoIsHorizontal(rotationVideoFirst)

            if (videoFirstIsHorizontal) {
                tvStatusMerge?.text =
                    context.getString(R.string.warning_select_video_first_horizontal)
            } else {
                tvStatusMerge?.text =
                    context.getString(R.string.warning_select_video_first_vertical)
            }
            listMerge.clear()
            listMerge.add(VideoMerge(file))
            listMerge.add(VideoMerge(null))
            adapterListMerge?.notifyDataSetChanged()
            loadUI(pathFirst)
        }
    }

    /**
     * Each field falls back to 0 when the metadata key is missing. The rotation feeds the
     * orientation check and the merge command, and the width and height are kept for other editing
     * code.
     */
    private fun getInfoVideoFirst(path: String) {
        val metadataRetriever = MediaMetadataRetriever()
        metadataRetriever.setDataSource(path)
        widthVideoFirst =
            metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toInt()
                ?: 0
        heightVideoFirst =
            metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toInt()
                ?: 0
        rotationVideoFirst =
            metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toInt()
                ?: 0
        metadataRetriever.release()
    }

    /**
     * Throws if called before onCreateView, because the container is found there.
     */
    fun setVideoInformationVisibility(visible: Boolean) {
        timeInfoContainer!!.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Reads only the rotation tag and returns 0 when it is missing.
     */
    private fun getRotateVideo(path: String?): Int {
        val metaRotation = MediaMetadataRetriever()
        metaRotation.setDataSource(path)
        val rotations = metaRotation.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt() ?: 0
        metaRotation.release()
        return rotations
    }

    /**
     * Only the rotation tag is considered, not the stored width and height. Rotations of 90 and
     * 270 count as vertical, while 0, 180 or a missing tag count as horizontal.
     */
    private fun videoIsHorizontal(rotate: Int): Boolean {
        return rotate != 90 && rotate != 270
    }
}
