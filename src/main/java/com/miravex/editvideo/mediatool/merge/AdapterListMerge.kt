/*
 * Shows the videos queued for merging as a list with one highlighted row and an add slot.
 * ListAdapter diffs VideoMerge items with its diffCallback. onBindViewHolder shows a Glide
 * thumbnail for items with a file and the add image for those without, and routes taps to the
 * three callbacks. markPosition is shared between binding and thumbnail taps: a tap on a video
 * stores its row, then every row is rebound so only that row shows the mark.
 */
package com.miravex.editvideo.mediatool.merge

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.miravex.editvideo.R
import com.miravex.editvideo.common.gone
import com.miravex.editvideo.common.visible
import com.miravex.editvideo.model.VideoMerge

class AdapterListMerge(
    val clickItem: (VideoMerge) -> Unit,
    val clickRemove: (VideoMerge) -> Unit,
    val clickAdd: () -> Unit,
) : ListAdapter<VideoMerge, RecyclerView.ViewHolder>(VideoMerge.diffCallback) {

    /**
     * Row whose vMark is shown; starts at 0, so the first item is highlighted until a video
     * thumbnail is tapped.
     */
    var markPosition = 0

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_view_merge, parent, false)
        return ItemMerge(view)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        val item = currentList[position]
        holder as ItemMerge
        // Both branches run on every bind so a recycled holder never keeps a stale mark.
        if (position == markPosition) {
            holder.vMark.visible()
        } else holder.vMark.gone()
        item?.file?.path?.let {
            // Position 0 never shows the remove button, so the first video cannot be removed from
            // this list; the else hides it on a recycled holder.
            if (position != 0) holder.imgRemove.visible() else holder.imgRemove.gone()
            holder.imgThumbnail.setBackgroundResource(R.drawable.background_rectangle_frame_image)
            Glide.with(holder.imgThumbnail)
                .load(it)
                .centerCrop()
                .thumbnail(0.03f)
                .placeholder(R.drawable.ic_thumbnail)
                .into(holder.imgThumbnail)
        } ?: kotlin.run {
            // Slot without a file acts as the "add video" button; a pending video load is dropped.
            Glide.with(holder.imgThumbnail).clear(holder.imgThumbnail)
            holder.imgThumbnail.setImageResource(R.drawable.add_merge)
            holder.imgThumbnail.background = null
            holder.imgRemove.gone()
        }
        holder.imgRemove.setOnClickListener {
            clickRemove.invoke(item)
        }
        holder.imgThumbnail.setOnClickListener {
            // A file-less item calls clickAdd and returns, so the highlight never moves onto the
            // add slot.
            item.file ?: return@setOnClickListener clickAdd.invoke()

            clickItem.invoke(item)
            // Uses the position captured at bind time; rebinding all rows lets the old row hide
            // its mark, e.g. tapping row 2 while row 0 is marked clears row 0 and marks row 2.
            markPosition = position
            notifyDataSetChanged()
        }
    }

    inner class ItemMerge(view: View) : RecyclerView.ViewHolder(view) {

        val imgThumbnail: ImageView = view.findViewById(R.id.imgThumbnail)
        val tvVideoDuration: TextView = view.findViewById(R.id.tvVideoDuration)
        val imgRemove: ImageView = view.findViewById(R.id.imgRemove)
        val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
        val vMark: View = view.findViewById(R.id.vMark)
    }
}
