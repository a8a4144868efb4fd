/*
 * Shows media files as RecyclerView rows with a thumbnail, name, size, time, date and duration,
 * and switches between a normal mode and a selection mode held in isDelete. A long click on a row
 * turns selection mode on and redraws every row so their check boxes appear; clicks then flip the
 * isChecked flag stored on each MediaFile, which deleteFile and selectAllItem read and write
 * directly on currentList. Outside selection mode a click passes the file path to showVideo, first
 * stripping a leading "new" from the name on disk. The fast-edit button posts an EventBus message
 * with the path, and the export button passes the item to export.
 */
package com.miravex.editvideo.home.storage

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.miravex.editvideo.R
import com.miravex.editvideo.common.Util
import com.miravex.editvideo.dialog.PopupSelectEdit
import com.miravex.editvideo.model.MediaFile
import com.miravex.editvideo.model.MessageEvent
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

private const val TAG = "AdapterFile"

/**
 * longClick runs after selection mode is already on, showVideo gets the path to play and whether
 * the file carried the "new" prefix, and export gets the row's item.
 */
class AdapterFileTemporary(
    private val longClick: (MediaFile) -> Unit,
    private val showVideo: (videoPath: String, isNew: Boolean) -> Unit,
    private val export: (mediaFile: MediaFile) -> Unit
) :
    ListAdapter<MediaFile, RecyclerView.ViewHolder>(MediaFile.diffCallback) {

    /**
     * When true, each bound row shows its check box and a click toggles selection instead of
     * opening the video; a long click sets it, nothing here sets it back to false, so a caller
     * clearing it also needs notifyDataSetChanged for the boxes to go away.
     */
    var isDelete: Boolean = false

    // delete all value check
    fun deleteFile(context: ComponentActivity, deleteComplete: () -> Unit) {
        // Files are deleted on the IO dispatcher, and deleteComplete runs back on Main only after
        // every checked file has been tried, unless the screen was destroyed meanwhile; a failed
        // delete is ignored.
        context.lifecycleScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                // The list in the adapter is left unchanged, so deleted files stay on screen until
                // a new list is submitted.
                for (element in 0 until currentList.size) {
                    val mediaFile = currentList[element]
                    if (mediaFile.isChecked && mediaFile.path != null) {
                        File(mediaFile.path).delete()
                    }
                }
            }
            deleteComplete()
        }
    }


    /**
     * Redraws all rows because onBindViewHolder copies isChecked into the box only while isDelete
     * is true; with isDelete false the flags still change but no box shows them.
     */
    fun selectAllItem(status: Boolean) {
        currentList.forEach {
            it.isChecked = status
        }
        notifyDataSetChanged()
    }

    // Binding UI

    inner class ItemFile(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Public because onBindViewHolder sets its visibility, state and click listener.
         */
        val cbSelect: CheckBox = view.findViewById(R.id.cbSelect)
        private val image: ImageView = view.findViewById(R.id.imgThumbnail)
        private val fileName: TextView = view.findViewById(R.id.fileName)
        private val status: TextView = view.findViewById(R.id.status)
        private val tvVideoDuration: TextView = view.findViewById(R.id.tvVideoDuration)
        private val tvInfo: TextView = view.findViewById(R.id.info)
        private val parentFile = view.findViewById<TextView>(R.id.parentFile)
        val icFastEdit: Button = view.findViewById(R.id.btFastEdit)
        val btExport: Button = view.findViewById(R.id.btExport)

        @SuppressLint("SetTextI18n")
        fun loadUI(mediaFile: MediaFile) {
            val path = mediaFile.path
            val videoDuration = mediaFile.videoDuration
            // A null, zero or negative duration writes an empty string, so a recycled row never
            // keeps the previous file's duration.
            if (videoDuration != null && videoDuration > 0) {
                tvVideoDuration.text = Util.videoTime(videoDuration)
            } else {
                tvVideoDuration.text = ""
            }
            val time = mediaFile.dateTaken

            // Both formats follow the device locale; the time uses a 24-hour clock.
            val date = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(time) ?: ""
            val hour = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(time) ?: ""
            val size = mediaFile.size
            // The info line reads as the size text, then the 24-hour time, then the full date.
            tvInfo.text = "${Util.showSizeFile(size)} | $hour $date"
            parentFile.text = mediaFile.parentPath.orEmpty()
            fileName.text = mediaFile.displayName
            // This is the same "new" prefix that renameFile strips from the file on disk when the
            // row is opened outside selection mode.
            if (mediaFile.displayName?.startsWith("new") == true) {
                status.text = itemView.context.getString(R.string.video_new)
            } else status.text = ""
            // thumbnail(0.03f) shows a 3% size preview first and the placeholder covers the wait;
            // if building the request throws, the catch loads only the placeholder drawable into
            // the same view.
            try {
                Glide.with(image)
                    .load(path)
                    .centerCrop().thumbnail(0.03f)
                    .placeholder(R.drawable.ic_thumbnail)
                    .into(image)
            } catch (e: Exception) {
                Glide.with(image)
                    .load(R.drawable.ic_thumbnail)
                    .centerCrop().thumbnail(0.03f)
                    .into(image)
            }
        }
    }

    /**
     * Every row uses the same layout, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemFile(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_video_temporary,
                parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val media = currentList[position]
        val videoPath = media.path
        // The cast holds because onCreateViewHolder only ever creates ItemFile.
        val item = holder as ItemFile
        // Both branches are needed since holders are recycled and may arrive with the box in
        // either state.
        if (isDelete) {
            item.cbSelect.visibility = View.VISIBLE
            item.cbSelect.isChecked = media.isChecked
        } else item.cbSelect.visibility = View.GONE
        // The flag is set and every row redrawn before longClick runs, so the callback sees
        // selection mode already on.
        item.itemView.setOnLongClickListener {
            isDelete = true
            notifyDataSetChanged()
            longClick(media)
            return@setOnLongClickListener false
        }

        item.itemView.setOnClickListener {
            // Only this row changes, so the box is set directly instead of redrawing the list.
            if (isDelete) { // toggle selection while in delete mode
                media.isChecked = !media.isChecked
                item.cbSelect.isChecked = media.isChecked
            } else {
                // A row with a null path does nothing when clicked outside selection mode.
                if (videoPath != null) {
                    renameFile(media)

                }
            }
        }
        // The box has already toggled itself on click; setting it from the flipped flag keeps box
        // and model equal.
        item.cbSelect.setOnClickListener {
            media.isChecked = !media.isChecked
            item.cbSelect.isChecked = media.isChecked
        }
        item.icFastEdit.setOnClickListener {
            // Each message carries the enum's ordinal, so reordering MessageEvent.Message changes
            // the numbers that receivers get; any other edit type posts nothing.
            val popupSelectEdit = PopupSelectEdit(item.icFastEdit.context) { typeSelect ->
                when (typeSelect) {
                    PopupSelectEdit.TypeEdit.CUT -> {
                        EventBus.getDefault()
                            .post(MessageEvent(MessageEvent.Message.FAST_CUT.ordinal, media.path))
                    }
                    PopupSelectEdit.TypeEdit.ROTATE -> {
                        EventBus.getDefault()
                            .post(MessageEvent(MessageEvent.Message.FAST_ROTATE.ordinal, media.path))
                    }
                    PopupSelectEdit.TypeEdit.FLIP -> {
                        EventBus.getDefault()
                            .post(MessageEvent(MessageEvent.Message.FAST_FLIP.ordinal, media.path))
                    }
                    PopupSelectEdit.TypeEdit.CROP -> {
                        EventBus.getDefault()
                            .post(MessageEvent(MessageEvent.Message.FAST_CROP.ordinal, media.path))
                    }
                    else -> {
                    }
                }
            }
            popupSelectEdit.show(item.icFastEdit)
        }
        item.btExport.setOnClickListener {
            export.invoke(media)
        }
        // Text and thumbnail are filled last, after the listeners for this item are in place.
        item.loadUI(media)
    }

    // rename file
    private fun renameFile(mediaFile: MediaFile) {
        // Only called when the path is non-null. Example: "new_clip.mp4" becomes "_clip.mp4" in
        // the same folder and is shown with isNew true; if the rename fails, the file is shown
        // under its old path.
        val input = File(mediaFile.path!!)
        val fileName = input.name
        if (fileName.startsWith("new")) {
            val newName = fileName.removePrefix("new")
            val rename = File(input.parentFile, newName)
            showVideo(if (input.renameTo(rename)) rename.absolutePath else input.absolutePath, true)
        } else
            showVideo(input.absolutePath, false)
    }
}
