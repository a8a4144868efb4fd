/*
 * Shows a video list whose source is the spinner position saved in preferences. Three things
 * reload the list through loadData: a spinner change, an export-complete event, and a finished
 * delete. Separate listener classes (FragmentGalleryVideoRootSelected, FragmentGalleryDeleteClick,
 * FragmentGalleryReloadAfterExport) work on this fragment's views and adapter, which is why
 * several members are internal. Delete mode is state shared by the adapter's delete flag, the
 * bottom bar and isSelectedAll. EventBus registration spans onStart to onDestroy.
 */
package com.miravex.editvideo.home.storage

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdView
import com.miravex.editvideo.R
import com.miravex.editvideo.common.KEY_NAME_FROM_URI
import com.miravex.editvideo.common.PATH_FOLDER_VIDEO
import com.miravex.editvideo.common.PREF_KEY_lIST_VIDEO_ROOT
import com.miravex.editvideo.common.Pref
import com.miravex.editvideo.dialog.DialogWarning
import com.miravex.editvideo.model.MessageEvent
import com.miravex.editvideo.module.admob.AdsBanner
import com.miravex.editvideo.module.customview.SpinnerC
import com.miravex.editvideo.module.filemanager.FileSearchV2
import com.miravex.editvideo.videolist.ActivityPlayer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The gallery tab: the app's videos in DCIM/EditVideo ("my videos") or every video on the
 * device ("all videos"), newest first, with a delete mode like the temporary tab's.
 */
class FragmentGallery : Fragment() {

    private lateinit var parentDelete: RelativeLayout
    private lateinit var btCancelDelete: RelativeLayout
    private lateinit var btDelete: RelativeLayout
    private lateinit var btAllSelect: RelativeLayout
    private lateinit var tvTextDeleteAll: TextView
    private lateinit var spVideoRoot: SpinnerC
    private lateinit var adLargeBanner: AdView
    private var rvListMedia: RecyclerView? = null
    /**
     * Records whether the all/none toggle last selected everything; its label shows the opposite
     * action, and resetDelete sets it back to false.
     */
    private var isSelectedAll: Boolean = false
    /**
     * The running list load, kept so that loadData can cancel it before starting another.
     */
    private var jobLoadData: Job? = null

    internal var adapterFileGallery: AdapterFileGallery? = null

    internal var loading: RelativeLayout? = null

    internal var dialogWarning: DialogWarning? = null

    /**
     * The event already arrives on the main thread; the reload is posted again so it runs in a
     * later pass of the main loop, after this dispatch. Other message kinds are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(message: MessageEvent) {
        if (message.what == MessageEvent.Message.EXPORT_TO_GALLERY_COMPLETE.ordinal) {
            Handler(Looper.getMainLooper()).post(FragmentGalleryReloadAfterExport(this))
        }
    }

    override fun onStart() {
        super.onStart()
        // The check stops a second onStart from registering twice, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_gallery, container, false)
        parentDelete = rootView.findViewById(R.id.parentDelete)
        btCancelDelete = rootView.findViewById(R.id.btCancel)
        btDelete = rootView.findViewById(R.id.btDelete)
        btAllSelect = rootView.findViewById(R.id.btAll)
        tvTextDeleteAll = rootView.findViewById(R.id.tvTextDeleteAll)
        spVideoRoot = rootView.findViewById(R.id.spVideoRoot)
        rvListMedia = rootView.findViewById(R.id.rvListVideo)
        loading = rootView.findViewById(R.id.progressBar)
        adLargeBanner = rootView.findViewById(R.id.adLargeBanner)
        // Stays null when no activity is attached; the delete listener's calls on it are then
        // skipped.
        dialogWarning = activity?.let { DialogWarning(it) }

        rvListMedia?.layoutManager = LinearLayoutManager(context)
        // The first callback shows the delete bar only when the adapter reports delete mode; the
        // second opens the player for a tapped row.
        adapterFileGallery = AdapterFileGallery({
            if (adapterFileGallery?.isDelete() == true) {
                parentDelete.visibility = View.VISIBLE
            }
        }, { path: String, name: String? -> showVideo(path, name) })
        rvListMedia?.adapter = adapterFileGallery

        // The saved choice is restored before the listener is set; the spinner reports it on layout.
        spVideoRoot.adapter = AdapterSelectVideoRoot(requireActivity())
        spVideoRoot.setSelection(Pref.getInt(requireContext(), PREF_KEY_lIST_VIDEO_ROOT, 0))
        // This listener therefore also does the first load; onCreateView starts none itself.
        spVideoRoot.onItemSelectedListener = FragmentGalleryVideoRootSelected(this)
        deleteEvent()
        AdsBanner(adLargeBanner)
        return rootView
    }

    /**
     * Unlike Util.startVideo, the path is parsed as a Uri string as given rather than wrapped as a
     * file, and the display name goes along under KEY_NAME_FROM_URI.
     */
    private fun showVideo(path: String, name: String?) {
        val intent = Intent(context, ActivityPlayer::class.java)
        intent.data = Uri.parse(path)
        intent.putExtra(KEY_NAME_FROM_URI, name)
        startActivity(intent)
    }

    private fun deleteEvent() {
        parentDelete.setOnClickListener(FragmentGalleryDeleteBarClick)
        btCancelDelete.setOnClickListener {
            resetDelete()
            // resetDelete leaves item checks alone, so cancel clears them here.
            adapterFileGallery?.selectAllItem(false)
        }
        btDelete.setOnClickListener(FragmentGalleryDeleteClick(this))
        btAllSelect.setOnClickListener {
            // Applies the opposite of the last state, then flips the flag and the label to match.
            adapterFileGallery?.selectAllItem(!isSelectedAll)
            isSelectedAll = !isSelectedAll
            tvTextDeleteAll.text = getString(if (isSelectedAll) R.string.none else R.string.all)
        }
    }

    /**
     * Leaves delete mode, hides the bar and resets the toggle; checked items are cleared by the
     * caller or by the reload that follows a delete.
     */
    internal fun resetDelete() {
        isSelectedAll = false
        adapterFileGallery?.setDelete(false)
        parentDelete.visibility = View.GONE
        tvTextDeleteAll.text = getString(R.string.all)
    }

    /**
     * Lists the videos of the spinner's choice, newest first: position 0 the app's gallery folder,
     * any other position every video.
     */
    internal fun loadData(onComplete: () -> Unit) {
        // Returns without calling onComplete when the fragment is detached.
        val context = context ?: return
        val myVideos = Pref.getInt(context, PREF_KEY_lIST_VIDEO_ROOT, 0) == 0
        // If the earlier job is cancelled before it runs, its onComplete never runs, and only the
        // newest choice's list is submitted.
        jobLoadData?.cancel()
        // viewLifecycleOwner ties the job to the view's life and throws if there is no view.
        jobLoadData = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            val list = if (myVideos) {
                FileSearchV2.queryVideo(context, PATH_FOLDER_VIDEO)
                    .sortedWith(NewestFirst())
            } else {
                FileSearchV2.queryVideo(context, "")
                    .sortedWith(NewestFirst())
            }
            // onComplete runs only after the list is handed to the adapter, so callers can hide
            // the loading overlay or scroll.
            adapterFileGallery?.submitList(list)
            onComplete()
        }
    }

    /**
     * After a fixed 1 s delay, scrolls to the first row, the newest, and hides the loading
     * overlay.
     */
    internal fun toTop() {
        Handler(Looper.getMainLooper()).postDelayed({
            rvListMedia?.smoothScrollToPosition(0)
            loading?.visibility = View.GONE
        }, 1000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the registration in onStart; events still arrive between onStop and
        // onDestroy.
        EventBus.getDefault().unregister(this)
    }
}
