/*
 * Lists the subfolders of the app's external files directory in a spinner and the entries of a
 * chosen folder in a list, where the user can play an entry or send its path back to the caller as
 * the activity result. Folder and file scans run on the IO dispatcher inside lifecycleScope, and
 * the results are handed to the adapters on the main thread. After the folders load, the spinner
 * selection is restored from the path saved under PREF_SELECTED_PROJECT. loadDataFile and toTop
 * are internal entry points: one refreshes the file list for a folder, and the other scrolls back
 * to the top and hides the progress view.
 */
package com.miravex.editvideo.temporary

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.miravex.editvideo.R
import com.miravex.editvideo.base.ActivityBase
import com.miravex.editvideo.common.AppLog
import com.miravex.editvideo.common.KEY_PATH
import com.miravex.editvideo.common.PREF_SELECTED_PROJECT
import com.miravex.editvideo.common.Pref
import com.miravex.editvideo.common.Util
import com.miravex.editvideo.home.storage.AdapterSelectFolder
import com.miravex.editvideo.home.storage.FROM_TEMPORARY
import com.miravex.editvideo.model.MediaFile
import com.miravex.editvideo.module.admob.AdsBanner
import com.miravex.editvideo.module.customview.SpinnerC
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActivityTemporary : ActivityBase() {
    internal var loading: RelativeLayout? = null
    internal var rvListMedia: RecyclerView? = null
    internal var note: TextView? = null
    internal var adapterSelectFileTemporary: AdapterSelectFileTemporary? = null
    internal var adapterSelectFolder: AdapterSelectFolder? = null

    /**
     * lateinit, so it must be assigned in onCreate before AdsBanner receives it.
     */
    private lateinit var adLargeBanner: AdView

    /**
     * Holds the running file scan so that a new loadDataFile call can cancel it, which keeps a
     * slower earlier scan from replacing a newer list.
     */
    private var jobLoadFile: Job? = null
    private var jobLoadFolder: Job? = null
    internal var mFolder: File? = null
    internal lateinit var spProject: SpinnerC

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_temporary)
        val title = getString(R.string.temporary_folder)
        setUpToolBar(title)

        rvListMedia = findViewById(R.id.rvListVideo)
        note = findViewById(R.id.note)
        loading = findViewById(R.id.progressBar)
        adLargeBanner = findViewById(R.id.adLargeBanner)

        spProject = findViewById(R.id.spProject)

        adapterSelectFolder = AdapterSelectFolder(this)
        spProject.adapter = adapterSelectFolder
        spProject.onItemSelectedListener = ActivityTemporaryProjectSelected(this)

        // Runs asynchronously, so the spinner is filled only after onCreate has returned.
        loadFolder()


        rvListMedia?.setHasFixedSize(true)
        rvListMedia?.layoutManager = LinearLayoutManager(this)

        // The first callback returns the tapped file's path as the result, and a file with a null
        // path does nothing; the second callback plays the given path.
        adapterSelectFileTemporary =
            AdapterSelectFileTemporary(
                { file ->
                    file.path?.let { finishResult(it) }
                },
                { path ->
                    showVideo(path)

                })

        rvListMedia?.adapter = adapterSelectFileTemporary

        AdsBanner(adLargeBanner)

    }

    /**
     * The caller gets the path under KEY_PATH together with RESULT_OK.
     */
    private fun finishResult(filePath: String) {
        val intent = Intent()
        intent.putExtra(KEY_PATH, filePath)

        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    internal fun toTop() {
        // After 1000 ms on the main looper, this scrolls to the first item and hides the progress
        // view.
        Handler(Looper.getMainLooper()).postDelayed({
            rvListMedia?.smoothScrollToPosition(0)
            loading?.visibility = View.GONE
        }, 1000L)
    }

    private fun showVideo(path: String) {
        Util.startVideo(this, path)

    }

    private fun loadFolder() {

        // Starts on Main, moves the directory scan to IO, then resumes on Main to update the
        // spinner adapter.
        jobLoadFolder = lifecycleScope.launch(Dispatchers.Main) {
            val folders = withContext(Dispatchers.IO) {
                getFolder()
            }
            adapterSelectFolder?.submitList(folders)
            val selectedPath = Pref.getString(baseContext, PREF_SELECTED_PROJECT, null)
            // With no saved path (null or empty), the first item is selected; if the saved path
            // matches no folder, setSelection is never called.
            if (selectedPath == null || selectedPath == "") {
                spProject.setSelection(0, true)
            } else {
                for (i in folders.indices) {
                    if (folders[i].absolutePath == selectedPath) {
                        spProject.setSelection(i, true)
                        break
                    }
                }
            }
        }
    }

    /**
     * Returns only the direct subdirectories of app-specific external storage, without recursion,
     * and an empty list when that directory is null or has no entries.
     */
    internal fun getFolder(): ArrayList<File> {
        val directory = getExternalFilesDir(null)
        val list = ArrayList<File>()

        if (directory != null) {
            val size = directory.listFiles()?.size
            if (size != null && size > 0) {
                for (file in directory.listFiles()!!) {
                    if (file.isDirectory) {
                        list.add(file)
                    }
                }
            }

        }

        return list
    }

    internal fun loadDataFile(folder: File, completeListener: () -> Unit) {
        AppLog.e(TAG, "loadData ..")

        jobLoadFile?.cancel()
        jobLoadFile = lifecycleScope.launch(Dispatchers.Main) {
            val list = withContext(Dispatchers.IO) {
                getVideos(folder)
            }.sortedByDescending { it.dateTaken }
            adapterSelectFileTemporary?.submitList(list)
            // completeListener runs in both branches; an empty result also shows the empty_folder
            // note in gray.
            if (list.isNotEmpty()) {
                note?.visibility = View.GONE

                completeListener()

            } else {
                completeListener()
                note?.visibility = View.VISIBLE
                note?.setTextColor(ContextCompat.getColor(baseContext, R.color.gray))
                note?.text = getString(R.string.empty_folder)
            }

        }

    }

    /**
     * Every entry in the folder becomes a MediaFile, subdirectories included, with no filtering by
     * type; returns an empty list when listFiles is null or empty.
     */
    internal fun getVideos(folder: File): ArrayList<MediaFile> {

        val mediaList = ArrayList<MediaFile>()

        if (folder.listFiles() != null && folder.listFiles()!!.size > 0) {
            for (file in folder.listFiles()!!) {

                mediaList.add(
                    MediaFile(
                        -1L,
                        file.name,
                        file.lastModified(),
                        null,
                        Uri.fromFile(file),
                        file.absolutePath,
                        file.parentFile?.absolutePath,
                        FROM_TEMPORARY,
                        file.length(),
                        -1L
                    )
                )
            }
        }

        return mediaList
    }


    companion object {
        private const val TAG = "ActivityTemporary"
    }
}
