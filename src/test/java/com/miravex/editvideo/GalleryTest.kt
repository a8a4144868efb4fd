/*
 * Checks the gallery on page 2. It lists the exports from the Temporary tab, plays one on tap,
 * switches between the app's exports and all videos, and deletes checked rows only after
 * confirmation. exported() builds the shared starting state, and rows() waits for the list and
 * pairs each name with its status text. media() reads the MediaStore rows back, so the tests can
 * compare what the screen shows with the database and with the files on disk.
 */
package com.miravex.editvideo

import android.content.ContentUris
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.miravex.editvideo.common.KEY_NAME_FROM_URI
import com.miravex.editvideo.home.ActivityHome
import com.miravex.editvideo.videolist.ActivityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class GalleryTest {
    /** Another app's video in Movies, then B.mp4 and newA.mp4 exported from the Temporary tab. */
    private fun exported(): ActivityHome {
        val home = startAtTemporary()
        Host.galleryVideo("other.mp4", 1)
        val list = home.page(1).list()
        // Waits until both files show on page 1 before exporting them.
        await(listOf("B.mp4", "newA.mp4")) { list.texts(R.id.fileName) }
        for (i in 0..1) {
            list.row(i).findViewById<View>(R.id.btExport).performClick()
            // Each export is awaited before the next, so the gallery count goes to one and then to
            // two.
            await(i + 1) { home.page(2).list().adapter!!.itemCount }
        }
        assertEquals(2, home.findViewById<ViewPager2>(R.id.vpHome).currentItem)
        return home
    }

    /** The gallery's rows as (name, status), once [count] rows show. */
    private fun ActivityHome.rows(count: Int): List<Pair<String?, String?>> {
        val list = page(2).list()
        // Waits for exactly count rows, none of whose names is still null.
        Host.idle { list.texts(R.id.fileName).let { it.size == count && null !in it } }
        return list.texts(R.id.fileName).zip(list.texts(R.id.status))
    }

    /** The stand-in's rows: display name to _id. */
    private fun media() = Host.app.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns._ID), null, null, null)!!
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) to c.getLong(1) else null }.toMap() }

    @Test
    fun myVideosListsTheExportsNewestFirstAndATapPlaysOne() {
        val home = exported()
        val mine = home.rows(2)
        // The rows must already be in descending name order.
        assertEquals(mine.map { it.first!! }.sortedDescending(), mine.map { it.first })
        assertEquals(listOf("New", "New"), mine.map { it.second })
        home.page(2).list().row(0).performClick()
        val played = shadowOf(home).nextStartedActivity
        assertEquals(ActivityPlayer::class.java.name, played.component!!.className)
        val id = media().getValue(mine[0].first!!)
        // The player gets the MediaStore Uri built from the tapped row's id, with the display name
        // as an extra.
        assertEquals(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id), played.data)
        assertEquals(mine[0].first, played.getStringExtra(KEY_NAME_FROM_URI))
        home.page(2).findViewById<Spinner>(R.id.spVideoRoot).setSelection(1)
        // Filter 1 adds the other app's video. The played export has lost its New status, while
        // the unplayed one keeps it.
        assertEquals(listOf(mine[0].first to "", mine[1].first to "New", "other.mp4" to ""), home.rows(3))
    }

    @Test
    fun deleteRemovesTheCheckedVideoOnlyAfterOkAndKeepsTheFilter() {
        val home = exported()
        val tab = home.page(2)
        tab.findViewById<Spinner>(R.id.spVideoRoot).setSelection(1)
        val names = home.rows(3).map { it.first!! }
        val list = tab.list()
        // A long click enters selection mode, which shows the delete bar.
        list.row(0).performLongClick()
        Host.idle()
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.parentDelete).visibility)
        val checks = { (0..2).map { list.row(it).findViewById<CheckBox>(R.id.cbSelect).run { isShown && isChecked } } }
        tab.findViewById<View>(R.id.btAll).performClick()
        // The first press of All checks every row, and the second press clears them all.
        await(listOf(true, true, true), checks)
        tab.findViewById<View>(R.id.btAll).performClick()
        await(listOf(false, false, false), checks)
        // In selection mode a tap checks just that row, so the dialog counts one file.
        list.row(1).performClick()
        tab.findViewById<View>(R.id.btDelete).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Delete 1 file", dialog.findViewById<TextView>(R.id.tv_noi_dung).text.toString())
        dialog.findViewById<View>(R.id.btCancel).performClick()
        Host.idle()
        // Cancel leaves every row in MediaStore.
        assertEquals(names.toSet(), media().keys)
        // The file's path is read before deleting, while its row still exists.
        val file = File(Host.app.contentResolver.query(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            media().getValue(names[1])), arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use { it.moveToFirst(); it.getString(0) })
        tab.findViewById<View>(R.id.btDelete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btOk).performClick()
        await(names - names[1]) { list.texts(R.id.fileName) }
        // OK removes the row from both the list and MediaStore, and deletes the file itself.
        assertEquals((names - names[1]).toSet(), media().keys)
        assertTrue(!file.exists())
        // The next start restores "all videos".
        assertEquals(names - names[1], Robolectric.buildActivity(ActivityHome::class.java).setup().get().rows(2).map { it.first })
    }
}
