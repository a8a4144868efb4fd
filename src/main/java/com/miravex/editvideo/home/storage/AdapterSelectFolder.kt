/*
 * Lists File objects for a spinner-style widget, showing each file's name in both the closed view
 * and the drop-down list.
 */
package com.miravex.editvideo.home.storage

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.miravex.editvideo.R
import java.io.File

class AdapterSelectFolder(context: Context) : ArrayAdapter<Any>(context, 0) {
    var listFile = ArrayList<File>()
    /**
     * A new row is inflated on every call; convertView is not reused.
     */
    private fun itemProject(position: Int, parent: ViewGroup): View =
        LayoutInflater.from(parent.context).inflate(R.layout.item_select_folder, parent, false).apply {
            findViewById<TextView>(R.id.name).text = listFile[position].name
        }

    /**
     * Keeps the caller's list object itself, not a copy, so later changes to it show after the
     * next notify.
     */
    fun submitList(list: ArrayList<File>) {
        listFile = list
        notifyDataSetChanged()
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View = itemProject(position, parent)

    /**
     * The count comes from listFile; ArrayAdapter's own item storage stays empty.
     */
    override fun getCount(): Int = listFile.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        itemProject(position, parent)
}
