/*
 * Lists the direct subfolders of the app's external files directory in a spinner and shows the
 * files of the chosen folder in a list, with a bar for selecting, deleting and sharing them.
 * onCreateView binds the views, builds the adapters and listeners, and starts a folder load.
 * Folder and file loads run as coroutines on the view lifecycle scope, using block objects that
 * receive this fragment. getFolder and getVideos do the plain disk listing. Between onStart and
 * onDestroy the fragment is registered on EventBus, and it reloads the folders on each
 * EDIT_COMPLETE event once mFolder is set.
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
import android.widget.Toast

import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdView
import com.miravex.editvideo.R
import com.miravex.editvideo.common.AppLog
import com.miravex.editvideo.common.REQUEST_SHARE
import com.miravex.editvideo.common.Util
import com.miravex.editvideo.dialog.DialogProgressBar
import com.miravex.editvideo.dialog.DialogWarning
import com.miravex.editvideo.model.MediaFile
import com.miravex.editvideo.model.MessageEvent
import com.miravex.editvideo.module.admob.AdsBanner
import com.miravex.editvideo.module.customview.SpinnerC

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Value that getVideos puts into every MediaFile it builds, always in the same argument position.
 */
const val FROM_TEMPORARY = "FROM_TEMPORARY"

class FragmentTemporary : Fragment() {

    /**
     * The selection bar. The item callback set in onCreateView shows it while the adapter is in
     * delete mode, and resetDelete hides it.
     */
    internal lateinit var parentDelete: RelativeLayout
    private lateinit var btCancelDelete: RelativeLayout
    private lateinit var btDelete: RelativeLayout
    private lateinit var btAllSelect: RelativeLayout
    private lateinit var btShare: RelativeLayout
    internal lateinit var tvTextDeleteAll: TextView

    internal lateinit var spProject: SpinnerC
    internal var rvListMedia: RecyclerView? = null
    internal var adapterFileTemporary: AdapterFileTemporary? = null
    internal lateinit var note: TextView
    private lateinit var adLargeBanner: AdView
    /**
     * Decides what the next tap on btAllSelect does. resetDelete sets it back to false, so the tap
     * after a reset selects all.
     */
    private var isSelectedAll: Boolean = false
    /**
     * loadDataFile cancels jobLoadFile before starting a new one, so an older file load never runs
     * alongside a newer one.
     */
    private var jobLoadFolder: Job? = null
    private var jobLoadFile: Job? = null

    internal var loading: RelativeLayout? = null

    internal var progressDialog: DialogProgressBar? = null

    internal var dialogWarning: DialogWarning? = null

    /**
     * The currently chosen folder. While it is null, neither an EDIT_COMPLETE event nor a new-file
     * callback triggers a reload.
     */
    var mFolder: File? = null

    internal var adapterSelectFolder: AdapterSelectFolder? = null

    /**
     * EventBus delivers this on the main thread. MessageEvent carries an Int, so the code compares
     * it with the enum's ordinal.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(message: MessageEvent) {
        if (message.what == MessageEvent.Message.EDIT_COMPLETE.ordinal && mFolder != null) {
            AppLog.e(TAG, "Reload ")
            loadFolder()
        }
    }


    /**
     * Waits 1000 ms on the main looper, then scrolls to the first row and hides the loading view.
     * The post is not tied to the view lifecycle.
     */
    internal fun toTop() {
        Handler(Looper.getMainLooper()).postDelayed({
            rvListMedia?.smoothScrollToPosition(0)
            loading?.visibility = View.GONE
        }, 1000)

    }

    override fun onStart() {
        super.onStart()
        // Registers only when not already registered, because EventBus throws on a second
        // registration of the same subscriber. Any registration error is swallowed.
        try {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
        } catch (e: Exception) {
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_temporary, container, false)
        this.parentDelete = rootView.findViewById(R.id.parentDelete)
        this.btCancelDelete = rootView.findViewById(R.id.btCancel)
        this.btDelete = rootView.findViewById(R.id.btDelete)
        this.btShare = rootView.findViewById(R.id.btShare)
        this.btAllSelect = rootView.findViewById(R.id.btAll)
        this.tvTextDeleteAll = rootView.findViewById(R.id.tvTextDeleteAll)
        this.rvListMedia = rootView.findViewById(R.id.rvListVideo)
        this.adLargeBanner = rootView.findViewById(R.id.adLargeBanner)
        this.note = rootView.findViewById(R.id.note)
        this.loading = rootView.findViewById(R.id.progressBar)
        this.spProject = rootView.findViewById(R.id.spProject)
        // Both dialogs stay null if the fragment has no context or activity at this point.
        progressDialog = context?.let { DialogProgressBar(it) }

        dialogWarning = activity?.let { activity -> DialogWarning(activity) }

        // One-shot listener: it removes itself first, so the scroll to the top happens only on the
        // first layout pass.
        rvListMedia?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                v.removeOnLayoutChangeListener(this)
                rvListMedia?.smoothScrollToPosition(0)
            }
        })
        rvListMedia?.setHasFixedSize(true)
        rvListMedia?.layoutManager = LinearLayoutManager(context)
        adapterSelectFolder = context?.let { AdapterSelectFolder(it) }
        spProject.adapter = adapterSelectFolder
        spProject.onItemSelectedListener = FragmentTemporaryProjectSelected(this)

        // Dispatchers.Main posts the coroutine instead of running it at once. The block therefore
        // runs after onCreateView returns, by which time adapterFileTemporary below is set.
        loadFolder()
        // The first lambda runs per item and reveals the bar and share button only in delete mode.
        // The second takes a path and an isNew flag: when isNew is true and a folder is chosen, it
        // reloads that folder's files, then it opens the path.
        adapterFileTemporary = AdapterFileTemporary({ file ->
            if (adapterFileTemporary?.isDelete == true) {
                parentDelete.visibility = View.VISIBLE
                btShare.visibility = View.VISIBLE
            }
        }, { s: String?, isNew: Boolean ->
            if (isNew && mFolder != null) {
                loadDataFile(mFolder!!, FragmentTemporaryNoActionOnLoaded)
            }
            showVideo(s, isNew)
        }, FragmentTemporaryExport(this))

        rvListMedia?.adapter = adapterFileTemporary
        deleteEvent()
        AdsBanner(adLargeBanner)

        return rootView

    }


    private fun showVideo(path: String?, isNew: Boolean) {
        context?.let { Util.startVideo(it, path) }
    }

    /**
     * Leaves delete mode, unchecks every item, then redraws every row.
     */
    private fun cancelSelect() {
        resetDelete()
        adapterFileTemporary?.selectAllItem(false)
        adapterFileTemporary?.notifyDataSetChanged()
    }

    private fun deleteEvent() {
        btCancelDelete.setOnClickListener { cancelSelect() }
        btDelete.setOnClickListener(FragmentTemporaryDeleteClick(this))
        btAllSelect.setOnClickListener {

            // The label shows what the next tap will do: after everything is selected it reads
            // "none", and after a clear it reads "all".
            if (!isSelectedAll) {
                adapterFileTemporary?.selectAllItem(true)
                tvTextDeleteAll.text = getString(R.string.none)

            } else {
                adapterFileTemporary?.selectAllItem(false)
                tvTextDeleteAll.text = getString(R.string.all)
            }
            isSelectedAll = !isSelectedAll
        }

        btShare.setOnClickListener {
            val items = adapterFileTemporary?.currentList
            var size = 0
            val shareList = ArrayList<Uri>()
            items?.forEach { item ->
                if (item.isChecked) {
                    size++
                    shareList.add(item.contentUri)
                }

            }
            if (size > 0) {
                if (shareList.size > 0) {
                    val share = Intent().apply {
                        action = Intent.ACTION_SEND_MULTIPLE
                        putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareList)
                        type = "video/*"
                    }

                    startActivityForResult(Intent.createChooser(share, "Share video to..."), REQUEST_SHARE)

                } else {
                    Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show()
                }

            } else {
                Toast.makeText(context, getString(R.string.no_file_selected), Toast.LENGTH_SHORT).show()
            }

        }


    }


    /**
     * Ends select mode: clears the flag, takes the adapter out of delete mode, hides the bar and
     * resets the label. btShare's visibility is left as it is.
     */
    internal fun resetDelete() {
        isSelectedAll = false
        adapterFileTemporary?.isDelete = false
        parentDelete.visibility = View.GONE
        tvTextDeleteAll.text = getString(R.string.all)
    }


    private fun loadDataAfterEdit(folder: File) {
        loading?.visibility = View.VISIBLE
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                loadFolder()
            } catch (e: Exception) {
            }
        }, 2000)
    }


    /**
     * Cancels any running file load and hides the share button with INVISIBLE, which keeps its
     * layout space. It then shows the note and launches the load for this folder. Because the job
     * runs on the view lifecycle scope, it is cancelled when the view is destroyed.
     */
    internal fun loadDataFile(folder: File, completeListener: () -> Unit) {
        AppLog.e(TAG, "loadData ..")
        jobLoadFile?.cancel()
        btShare.visibility = View.INVISIBLE
        note.visibility = View.VISIBLE
        jobLoadFile = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main, block = FragmentTemporaryLoadFiles(this, folder, completeListener))
    }

    /**
     * Wraps every entry of the folder as a MediaFile, subfolders included, in whatever order
     * listFiles gives. A null or empty listing returns an empty list. The two -1 arguments are
     * passed for every entry.
     */
    internal fun getVideos(folder: File): ArrayList<MediaFile> {
        val listVideo = ArrayList<MediaFile>()
        if (folder.listFiles() != null && folder.listFiles().isNotEmpty()) {
            folder.listFiles().forEach { file ->
                listVideo.add(MediaFile(-1, file.name, file.lastModified(), null, file.toUri(), file.absolutePath, file.parentFile?.absolutePath, FROM_TEMPORARY, file.length(), -1))
            }
        }
        return listVideo
    }

    /**
     * Returns only the direct subdirectories of the app's external files directory. It returns an
     * empty list when the directory is null, for example when the fragment has no context.
     */
    internal fun getFolder(): ArrayList<File> {
        val folders: ArrayList<File> = ArrayList()
        val root: File? = context?.getExternalFilesDir(null)
        if (root != null) {
            val count = root.listFiles()?.size
            if (count != null && count > 0) {
                root.listFiles()!!.forEach { file ->
                    if (file.isDirectory) {
                        folders.add(file)
                    }
                }

            }

        }
        return folders
    }

    fun loadFolder() {
        // Overwrites the stored job reference. The block runs on the view lifecycle scope, so
        // calling this needs a view lifecycle owner.
        jobLoadFolder = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main, block = FragmentTemporaryLoadFolders(this))
    }


    /**
     * Pairs with the registration in onStart.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    companion object {
        private const val TAG = "FragmentTemporary"
    }
}
