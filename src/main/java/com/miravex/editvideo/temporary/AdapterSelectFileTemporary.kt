/*
 * Shows a list of MediaFile items as rows with a thumbnail, name, duration, size with time and
 * date, and parent folder. Rows come from currentList, and ListAdapter decides what changed
 * through MediaFile.diffCallback. A tap hands the row's MediaFile to selectVideo, and a long press
 * hands its path to showVideo. The adapter keeps no selection or playback state of its own; both
 * actions go to the caller through the two lambdas.
 */
package com.miravex.editvideo.temporary

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.miravex.editvideo.R
import com.miravex.editvideo.common.Util
import com.miravex.editvideo.model.MediaFile
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

private const val TAG = "AdapterFile"

class AdapterSelectFileTemporary(
    private val selectVideo: (MediaFile) -> Unit,
    private val showVideo: (String) -> Unit
) : ListAdapter<MediaFile, RecyclerView.ViewHolder>(MediaFile.diffCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_select_video_temporary, parent, false)
        return ItemFile(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Listeners are set again on every bind because holders are recycled, so each lambda must
        // capture the item at this position.
        val videoFile = currentList[position]
        (holder as ItemFile).itemView.setOnClickListener {
            selectVideo(videoFile)
        }
        holder.itemView.setOnLongClickListener {
            // With a null path the long press does nothing, but returning true still consumes it,
            // so no click follows.
            videoFile.path?.let { showVideo(it) }
            true
        }
        holder.loadUI(videoFile)
    }

    /**
     * Looks up each row view once per holder, so loadUI only sets values when a holder is reused.
     */
    inner class ItemFile(view: View) : RecyclerView.ViewHolder(view) {
        private val image : ImageView = view.findViewById(R.id.imgThumbnail)
        private val fileName : TextView = view.findViewById(R.id.fileName)
        private val status : TextView = view.findViewById(R.id.status)
        private val tvVideoDuration : TextView = view.findViewById(R.id.tvVideoDuration)
        private val tvInfo : TextView = view.findViewById(R.id.info)
        private val parentFile : TextView = view.findViewById(R.id.parentFile)

        @SuppressLint("SetTextI18n", "SimpleDateFormat")
        fun loadUI(mediaFile: MediaFile) {
            val path = mediaFile.path

            val videoDuration = mediaFile.videoDuration
            // Every branch writes the text, because a recycled holder would otherwise keep the
            // previous row's duration; zero or negative durations show blank.
            if (videoDuration != null && videoDuration > 0){
                tvVideoDuration.text = Util.videoTime(videoDuration)
            }else{
                tvVideoDuration.text = ""
            }

            // The info line joins size, time and full date, for example "<size> | 14:05:09 <full
            // date>", all in the default locale.
            val dateFormat = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(mediaFile.dateTaken) ?: ""
            val dateFormatHour = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(mediaFile.dateTaken) ?: ""
            val size = mediaFile.size
            tvInfo.text = Util.showSizeFile(size) + " | " + dateFormatHour + " " + dateFormat

            val parentPath = mediaFile.parentPath
            parentFile.text = parentPath.orEmpty()

            fileName.text = mediaFile.displayName

            val displayName = mediaFile.displayName
            // The check is case-sensitive, so only names beginning with lowercase "new" get the
            // label; every other row clears it for reuse.
            if (displayName != null && displayName.startsWith("new")){
                status.text = itemView.context.getString(R.string.video_new)
            }else{
                status.text = ""
            }

            // thumbnail(0.03f) first shows a copy at 3% of the size while the full image loads;
            // the placeholder covers the wait. If building the request throws, the catch loads the
            // placeholder drawable instead.
            try {
                Glide.with(image)
                    .load(path)
                    .centerCrop()
                    .thumbnail(0.03f)
                    .placeholder(R.drawable.ic_thumbnail)
                    .into(image)
            } catch (e: Exception) {
                Glide.with(image)
                    .load(R.drawable.ic_thumbnail)
                    .centerCrop()
                    .thumbnail(0.03f)
                    .into(image)
            }
        }

    }
}
