/*
 * Supplies the three pages of a ViewPager2 home screen: an editing page, a temporary-folder page
 * and a gallery page. Each fragment is created once with the adapter and handed back from
 * createFragment, and the page count follows the size of tabsName, which is three.
 */
package com.miravex.editvideo.home

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.miravex.editvideo.R
import com.miravex.editvideo.home.edit.FragmentEditSimple
import com.miravex.editvideo.home.storage.FragmentGallery
import com.miravex.editvideo.home.storage.FragmentTemporary

class AdapterHome(fr: FragmentActivity) : FragmentStateAdapter(fr) {
    var fragmentEditSimple: Fragment = FragmentEditSimple()
    var fragmentTemporary: FragmentTemporary = FragmentTemporary()
    var fragmentGallery: FragmentGallery = FragmentGallery()
    val tabsName =
        arrayOf<String>(fr.getString(R.string.edit), fr.getString(R.string.temporary_folder), fr.getString(R.string.gallery_folder))

    override fun getItemCount(): Int {
        return tabsName.size
    }

    /**
     * Position 0 gives the editor and 1 the temporary folder, and any other position, including 2,
     * falls through to the gallery fragment.
     */
    override fun createFragment(position: Int): Fragment {
        when (position) {
            0 -> return fragmentEditSimple
            1 -> return fragmentTemporary
            else -> return fragmentGallery
        }
    }
}
