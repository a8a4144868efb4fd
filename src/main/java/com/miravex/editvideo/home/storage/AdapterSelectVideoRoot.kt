/*
 * Feeds a spinner-style widget two fixed entries given as string resource IDs, drawn with the same
 * row layout in the closed view and the drop-down list.
 */
package com.miravex.editvideo.home.storage

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.miravex.editvideo.R

class AdapterSelectVideoRoot(private val activity: Activity) : ArrayAdapter<Any?>(
    activity,
    0
) {
    /**
     * A selected position indexes this array, so position 0 means the first string and 1 the
     * second; changing the order changes what each position means to code that reads the
     * selection.
     */
    private val list = arrayOf(R.string.my_video, R.string.all_video)

    /**
     * A fresh row is inflated on every call and its text is read from the activity's resources.
     */
    private fun getCustomView(position: Int, parent: ViewGroup): View {
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.item_select_video_root, parent, false)
        val name: TextView = view.findViewById(R.id.name)
        name.text = activity.getString(list[position])
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getCustomView(position, parent)
    }

    /**
     * Always two, the size of the fixed array.
     */
    override fun getCount(): Int = list.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getCustomView(position, parent)
    }
}
