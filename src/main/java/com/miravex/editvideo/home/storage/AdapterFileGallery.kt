/*
 * Lists MediaStore video entries in a RecyclerView and adds a selection mode for deleting them. A
 * long press on any row sets the shared isDelete flag and rebinds every row so the checkboxes
 * show; after that, taps flip each MediaFile's isChecked instead of opening the video. deleteFile
 * then walks currentList and deletes the checked entries through the ContentResolver, so items
 * must be selected before it is called. Outside selection mode, a tap clears the entry's
 * DESCRIPTION marker in MediaStore and passes its location to showVideo. ItemFile fills one row's
 * texts and thumbnail from a MediaFile.
 */
package com.miravex.editvideo.home.storage

import android.app.RecoverableSecurityException
import android.content.ContentValues
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.miravex.editvideo.R
import com.miravex.editvideo.common.DELETE_PERMISSION_REQUEST
import com.miravex.editvideo.common.DESCRIPTION
import com.miravex.editvideo.common.Util
import com.miravex.editvideo.model.MediaFile
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "AdapterFile"

/**
 * longClick runs after selection mode is switched on. showVideo gets the content uri string on Q
 * and later, or the file path on older versions, along with the display name.
 */
class AdapterFileGallery(
    private val longClick: (MediaFile) -> Unit,
    private val showVideo: (path: String, name: String?) -> Unit,
) : ListAdapter<MediaFile, RecyclerView.ViewHolder>(MediaFile.diffCallback) {

    /**
     * Read on every bind to decide whether checkboxes show. Only a long press sets it here.
     * setDelete does not notify the adapter, so rows keep their current checkbox state until they
     * are rebound.
     */
    private var isDelete = false
    fun isDelete(): Boolean {
        return isDelete
    }

    fun setDelete(isDelete: Boolean) {
        this.isDelete = isDelete
    }

    fun deleteFile(context : ComponentActivity,deleteComplete: () -> Unit) {
        // Runs on Main so deleteComplete and the permission prompt start on the UI thread. Only
        // the ContentResolver deletes are moved to IO, and deleteComplete waits until every
        // checked item has been tried; it is dropped if the screen was destroyed meanwhile.
        context.lifecycleScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO){
                for (item in currentList) {
                    if (item.isChecked) {
                        try {
                            // The returned row count is not checked, and isChecked is not reset. A
                            // deleted item stays in currentList until a new list is submitted.
                            context.contentResolver.delete(item.contentUri, null, null)
                        } catch (securityException: SecurityException) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // Ask the user to allow deleting a file this app does not own
                                val recoverableSecurityException = securityException as? RecoverableSecurityException
                                    ?: throw RuntimeException(securityException.message, securityException)
                                val intentSender = recoverableSecurityException.userAction.actionIntent.intentSender
                                // Each denied file opens its own consent prompt with request code
                                // DELETE_PERMISSION_REQUEST. The result comes back through the Activity, so that file is
                                // not yet deleted when deleteComplete runs.
                                context.startIntentSenderForResult(
                                    intentSender,
                                    DELETE_PERMISSION_REQUEST,
                                    null, 0, 0, 0, null
                                )
                            } else {
                                // Before Q there is no consent prompt to fall back on, so the file
                                // is left in place and the loop moves on to the next checked item.
                                Log.e(TAG, "deleteFile -> ${securityException.message}")
                            }
                        }
                    }
                }
            }
            deleteComplete.invoke()
        }
    }

    /**
     * Flips the flag on the MediaFile objects themselves. DiffUtil therefore has no new list to
     * compare, and notifyDataSetChanged is what redraws every checkbox.
     */
    fun selectAllItem(value: Boolean) {
        for (item in currentList) {
            item.isChecked = value
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_video_gallery, parent, false)
        return ItemFile(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        // This is the same choice loadUI makes. Its string form is what showVideo receives.
        val pathThumbnail = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            item.contentUri
        } else {
            item.path
        }
        val itemHolder = holder as ItemFile
        if (isDelete) {
            itemHolder.cbSelect.visibility = View.VISIBLE
            itemHolder.cbSelect.isChecked = item.isChecked
        } else {
            itemHolder.cbSelect.visibility = View.GONE
        }
        // Returning false leaves the long press unconsumed, so Android also delivers a click when
        // the finger lifts. Because isDelete is already true at that point, the click handler
        // below checks the pressed row.
        holder.itemView.setOnLongClickListener {
            setDelete(true)
            notifyDataSetChanged()
            longClick.invoke(item)
            return@setOnLongClickListener false
        }
        holder.itemView.setOnClickListener {
            if (isDelete()) {
                // Updates the model and this row's checkbox directly, without a notify, so no
                // other row is rebound.
                item.isChecked = !item.isChecked
                itemHolder.cbSelect.isChecked = item.isChecked
            } else {
                // Only the MediaStore row is changed here. item.description stays as it was, so
                // the status label keeps showing until the list is reloaded.
                if (item.description == DESCRIPTION) {
                    val contentResolver = it.context.contentResolver
                    val contentValues = ContentValues()
                    // On Q and later, the first update marks the entry pending on its own. The
                    // second update writes IS_PENDING 0 together with the description, so the
                    // entry does not end up pending.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        contentValues.put(MediaStore.Images.Media.IS_PENDING, 1)
                        contentResolver.update(item.contentUri, contentValues, null, null)
                        contentValues.clear()
                        contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                    }
                    contentValues.put(MediaStore.Images.Media.DESCRIPTION, "")
                    contentResolver.update(item.contentUri, contentValues, null, null)
                }
                showVideo.invoke(pathThumbnail.toString(), item.displayName)
            }
        }
        // By the time this runs, the click has already toggled the checkbox. Setting it again from
        // item.isChecked keeps the view and the model in agreement.
        itemHolder.cbSelect.setOnClickListener {
            item.isChecked = !(item.isChecked)
            itemHolder.cbSelect.isChecked = item.isChecked
        }
        itemHolder.loadUI(item)
    }

    inner class ItemFile(view: View) : RecyclerView.ViewHolder(view) {
        val cbSelect = view.findViewById<CheckBox>(R.id.cbSelect)
        private val image = view.findViewById<ImageView>(R.id.imgThumbnail)
        private val fileName = view.findViewById<TextView>(R.id.fileName)
        private val status = view.findViewById<TextView>(R.id.status)
        private val tvVideoDuration = view.findViewById<TextView>(R.id.tvVideoDuration)
        private val tvInfo = view.findViewById<TextView>(R.id.info)
        private val parentFile = view.findViewById<TextView>(R.id.parentFile)

        fun loadUI(mediaFile: MediaFile) {
            val thumbnail = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mediaFile.contentUri
            } else {
                mediaFile.path
            }
            val duration = mediaFile.videoDuration
            // A null or zero duration writes an empty string, so a recycled row does not keep the
            // previous item's duration.
            if (duration != null && duration > 0) {
                tvVideoDuration.text = Util.videoTime(duration)
            } else {
                tvVideoDuration.text = ""
            }
            val timeTaken = mediaFile.dateTaken
            // The row reads as "<size> | HH:mm:ss <full localized date>", with the time in 24-hour
            // form and the date in the device locale's FULL style.
            val day =
                DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(timeTaken).orEmpty()
            val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(timeTaken).orEmpty()
            val below = Util.showSizeFile(mediaFile.size)
            tvInfo.text = "$below | $time $day"
            parentFile.text = mediaFile.parentPath.orEmpty()
            fileName.text = mediaFile.displayName
            if (mediaFile.description.equals(DESCRIPTION)) {
                status.text = itemView.context.getString(R.string.video_new)
            } else {
                status.text = ""
            }
            // thumbnail(0.03f) first shows a copy at 3% of the full size. The catch only covers
            // exceptions thrown while the request is being set up, and in that case it loads the
            // ic_thumbnail drawable instead.
            try {
                Glide.with(image)
                    .load(thumbnail)
                    .centerCrop()
                    .thumbnail(0.03f)
                    .placeholder(R.drawable.ic_thumbnail)
                    .into(image)
            } catch (ex: Exception) {
                Glide.with(image)
                    .load(R.drawable.ic_thumbnail)
                    .centerCrop()
                    .thumbnail(0.03f)
                    .into(image)
            }
        }
    }
}
