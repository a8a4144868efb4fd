/*
 * Lets the user tap an edit tool, choose a video from the system content picker or from
 * ActivityTemporary, and then shows an EditUI for that video in ctEdit while the tool panel is
 * hidden. A tool tap stores editType and opens DialogSelectVideo, and whichever result callback
 * fires later passes that stored type to openEdit. EventBus messages can also open a file path
 * directly with a fixed type, or restore the tool panel once an edit is complete. The fragment
 * registers on the bus in onStart and unregisters in onDestroy, and each finished edit is shown in
 * a DialogVideoPlayer.
 */
package com.miravex.editvideo.home.edit

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdView
import com.miravex.editvideo.R
import com.miravex.editvideo.common.KEY_PATH
import com.miravex.editvideo.dialog.DialogSelectVideo
import com.miravex.editvideo.dialog.DialogVideoPlayer
import com.miravex.editvideo.mediatool.EditUI
import com.miravex.editvideo.mediatool.OnEditListener
import com.miravex.editvideo.model.MessageEvent
import com.miravex.editvideo.module.admob.AdsBanner
import com.miravex.editvideo.temporary.ActivityTemporary

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FragmentEditSimple : Fragment() {
    private lateinit var ctMerge: CardView
    private lateinit var ctCrop: CardView
    private lateinit var ctRotate: CardView
    private lateinit var ctFlip: CardView
    private lateinit var ctCut: CardView
    private lateinit var adLargeBanner: AdView
    private lateinit var ctEdit: LinearLayout
    private lateinit var ctTool: RelativeLayout
    private var viewEdit: EditUI? = null
    private var dialogSelectVideo: DialogSelectVideo? = null

    /**
     * This value is shared between the click handlers and the result callbacks. It is set before
     * pickVideo and read when a result arrives, so the picked video opens with the last tool
     * tapped.
     */
    private var editType = EditUI.TypeEdit.EDIT_COMMON
    /**
     * The launchers are registered during field initialisation, which the Activity Result API
     * requires to happen before the fragment reaches STARTED.
     */
    private val requestTemporary: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data: Intent? = result.data
        // Only a path under KEY_PATH opens the editor, so a result with no data or no extra does
        // nothing.
        data?.getStringExtra(KEY_PATH)?.let { path ->
            openEdit(null, path, editType)
        }
    }
    /**
     * The MIME filter is given at launch time, and a null Uri from a cancelled pick is ignored.
     */
    private val requestGallery: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { result: Uri? ->
            result?.let { uri ->
                openEdit(
                    uri = uri,
                    null,
                    editType = editType,
                )
            }
        }
    private val requestGalleryIntent: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            val data = result.data
            // The picked Uri is read from the data field of the returned intent, not from an
            // extra.
            data?.data?.let { uri ->
                openEdit(
                    uri,
                    null,
                    editType
                )
            }
        }
    private var parentOrigin: RelativeLayout? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_edit_simple, container, false)
        parentOrigin = rootView.findViewById(R.id.parentOrigin)
        ctEdit = rootView.findViewById(R.id.ctEdit)
        ctTool = rootView.findViewById(R.id.ctToolCommon)
        ctMerge = rootView.findViewById(R.id.ctMerge)
        ctCrop = rootView.findViewById(R.id.ctCrop)
        ctRotate = rootView.findViewById(R.id.ctRotate)
        ctFlip = rootView.findViewById(R.id.ctFlip)
        ctCut = rootView.findViewById(R.id.ctCut)

        adLargeBanner = rootView.findViewById(R.id.adLargeBanner)

        // Every tool card follows the same two steps: it records its edit type, then asks where
        // the video should come from.
        ctMerge.setOnClickListener {
            editType = EditUI.TypeEdit.MERGE
            pickVideo()
        }
        ctCrop.setOnClickListener {
            editType = EditUI.TypeEdit.CROP
            pickVideo()
        }
        ctRotate.setOnClickListener {
            editType = EditUI.TypeEdit.ROTATE
            pickVideo()
        }
        ctFlip.setOnClickListener {
            editType = EditUI.TypeEdit.FLIP
            pickVideo()
        }
        ctCut.setOnClickListener {
            editType = EditUI.TypeEdit.CUT
            pickVideo()
        }
        AdsBanner(adLargeBanner)
        return rootView
    }

    private fun pickVideo() {
        // If the fragment is detached, activity is null, so no dialog is built or shown. The first
        // callback opens the gallery and the second opens the temporary folder.
        dialogSelectVideo = activity?.let {
            DialogSelectVideo(
                it, { gotoGallery() }, { gotoTemporary() }
            )
        }
        dialogSelectVideo?.showDialog()
    }


    private fun gotoTemporary() {
        val intent = Intent(
            activity,
            ActivityTemporary::class.java
        )
        requestTemporary.launch(intent)
    }

    private fun gotoGallery() {
        requestGallery.launch("video/*")
    }

    private fun gotoGalleryIntent() {
        val intent =
            Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        intent.type = "video/*"
        requestGalleryIntent.launch(intent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(message: MessageEvent) {
        // The what field is matched against Message ordinals. Every FAST_ case casts the payload
        // to String, so a payload of any other type throws ClassCastException.
        when (message.what) {
            MessageEvent.Message.EDIT_COMPLETE.ordinal -> {
                resetTool()
            }

            MessageEvent.Message.FAST_CUT.ordinal -> {
                edit(message.message as String, EditUI.TypeEdit.CUT)
            }

            MessageEvent.Message.FAST_ROTATE.ordinal -> {
                edit(message.message as String, EditUI.TypeEdit.ROTATE)
            }

            MessageEvent.Message.FAST_FLIP.ordinal -> {
                edit(message.message as String, EditUI.TypeEdit.FLIP)
            }

            MessageEvent.Message.FAST_CROP.ordinal -> {
                edit(message.message as String, EditUI.TypeEdit.CROP)
            }
        }
    }

    /**
     * A null path or a file that does not exist is ignored silently, and an existing file is
     * opened by its absolute path.
     */
    private fun edit(path: String?, type: EditUI.TypeEdit) {
        path?.let {
            val video = File(it)
            if (video.exists()) {
                openEdit(null, video.absolutePath, type)
            }
        }
    }

    /**
     * A fresh EditUI is built on every call. If both uri and path are given, the Uri wins. If both
     * are null, the method returns with the tool panel already hidden and ctEdit unchanged.
     */
    private fun openEdit(uri: Uri?, path: String?, editType: EditUI.TypeEdit) {
        viewEdit = null
        ctTool.visibility = View.GONE
        viewEdit = EditUI(requireContext())
        viewEdit?.setOnEditListener(object : OnEditListener {
            override fun getResult(path: String) {
                // The path of the finished edit is played in a dialog hosted by this fragment's
                // child fragment manager.
                val dialogPlayerVideo = DialogVideoPlayer(path)
                dialogPlayerVideo.dialog?.setCancelable(false)
                dialogPlayerVideo.dialog?.setCanceledOnTouchOutside(false)
                dialogPlayerVideo.show(childFragmentManager, TAG)
            }
        })
        // The activity's result registry is passed in so that EditUI can start its own result
        // requests.
        viewEdit?.setActivityResult(requireActivity().activityResultRegistry)
        viewEdit?.setCancelOnClick { resetTool() }
        viewEdit?.setEditType(editType)
        // onCreateView is called here before the video source is set, and again after the source
        // and the information visibility are set.
        viewEdit?.onCreateView()
        if (uri != null) {
            viewEdit?.setVideoURI(uri)
        } else if (path != null) {
            viewEdit?.setVideoPath(path)
        } else {
            return
        }
        viewEdit?.setVideoInformationVisibility(true)
        viewEdit?.onCreateView()
        // Only one editor is shown at a time, so any previous one is removed before the new one is
        // added.
        if (ctEdit.childCount > 0) {
            ctEdit.removeAllViews()
        }
        ctEdit.addView(viewEdit)
    }

    /**
     * This method undoes openEdit. It is reached from the editor's cancel action and from an
     * EDIT_COMPLETE event.
     */
    private fun resetTool() {
        if (ctEdit.childCount > 0) {
            ctEdit.removeAllViews()
        }
        ctTool.visibility = View.VISIBLE
    }

    override fun onStart() {
        super.onStart()
        // onStart runs each time the fragment returns to view, while unregistering only happens in
        // onDestroy. The check stops EventBus from throwing on a second register call.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    companion object {
        /**
         * The same tag is used for every player dialog added to the child fragment manager.
         */
        private const val TAG = "FragmentEditSimple"
    }
}
