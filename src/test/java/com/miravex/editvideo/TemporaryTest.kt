/*
 * Tests the Temporary tab and its picker screen against project folders made in the app's external
 * files folder. projects seeds the folders with dated videos, and startAtTemporary opens tab 1 on
 * one project. The View and RecyclerView helpers read the tab's spinner and the rows that are laid
 * out. await polls through Host.idle until a value matches, then asserts it. The tests cover
 * newest-first listing, the "new" name prefix being dropped on play, delete and share modes, fast
 * cut, export into the media store and the picker's result.
 */
package com.miravex.editvideo

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.miravex.editvideo.home.ActivityHome
import com.miravex.editvideo.home.storage.AdapterSelectFolder
import com.miravex.editvideo.mediatool.EditUI
import com.miravex.editvideo.temporary.ActivityTemporary
import com.miravex.editvideo.videolist.ActivityPlayer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * A getter, so each use asks the current app for its folder instead of keeping one from an earlier
 * test.
 */
internal val root: File get() = Host.app.getExternalFilesDir(null)!!

/** Projects in the app's files folder: p1 holds newA.mp4 and the newer B.mp4, p2 C.mp4, p3 nothing. */
internal fun projects() {
    // Times rise by 1,000,000 ms per entry: newA gets 1,600,000,000,000, B 1,601,000,000,000 and C
    // 1,602,000,000,000. That makes B newer than newA.
    listOf("p1/newA.mp4", "p1/B.mp4", "p2/C.mp4").forEachIndexed { i, name ->
        Host.video(File(root, name), 1).setLastModified(1_600_000_000_000L + i * 1_000_000L)
    }
    // p3 is created empty, so it can be listed as a project that holds no videos.
    File(root, "p3").mkdir()
}

/** Starts the app, opens the Temporary tab and picks [project] in its spinner. */
internal fun startAtTemporary(project: String = "p1"): ActivityHome {
    projects()
    val home = Host.start().get()
    home.findViewById<TabLayout>(R.id.tabHome).getTabAt(1)!!.select()
    // Fragment 1's view is read only after the tab is selected, since a page may not exist before
    // then.
    home.page(1).project(project)
    return home
}

/**
 * ViewPager2's fragment adapter tags each page fragment "f" plus its item id; !! fails if page i
 * has not been created.
 */
internal fun ActivityHome.page(i: Int): View = supportFragmentManager.findFragmentByTag("f$i")!!.requireView()
internal fun View.list(): RecyclerView = findViewById(R.id.rvListVideo)
/**
 * Only rows that are laid out have a holder; for other rows !! throws.
 */
internal fun RecyclerView.row(i: Int): View = findViewHolderForAdapterPosition(i)!!.itemView
/**
 * Gives null for positions with no laid-out row, which is why the test class asks for a tall
 * screen.
 */
internal fun RecyclerView.texts(id: Int) = (0 until adapter!!.itemCount)
    .map { findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(id)?.text?.toString() }

internal fun View.project(name: String) {
    val spinner = findViewById<Spinner>(R.id.spProject)
    val folders = { (spinner.adapter as AdapterSelectFolder).listFile.map { it.name } }
    // Waits until the folder appears in the spinner's adapter, since the list fills after the view
    // exists.
    Host.idle { name in folders() }
    // Robolectric's setSelection(int) reports even the row already selected, which a user's pick does not.
    if (spinner.selectedItemPosition != folders().indexOf(name)) spinner.setSelection(folders().indexOf(name))
    Host.idle()
}

/** Waits until [actual] gives [expected], then asserts it. */
internal fun <T> await(expected: T, actual: () -> T) {
    // Any failure from Host.idle is swallowed, so a value that never arrives is still reported
    // through assertEquals with both values.
    runCatching { Host.idle { runCatching(actual).getOrNull() == expected } }
    assertEquals(expected, actual())
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp") // a screen tall enough to show every row
class TemporaryTest {
    /**
     * Getters, so the File is rebuilt from the current root each time it is read.
     */
    private val a get() = File(root, "p1/newA.mp4")
    private val b get() = File(root, "p1/B.mp4")

    @Test
    fun projectsListTheirVideosNewestFirst() {
        val tab = startAtTemporary().page(1)
        val folders = (tab.findViewById<Spinner>(R.id.spProject).adapter as AdapterSelectFolder).listFile
        assertEquals(setOf("p1", "p2", "p3"), folders.map { it.name }.toSet())
        await(listOf("B.mp4", "newA.mp4")) { tab.list().texts(R.id.fileName) }
        // Only newA.mp4 is marked New, which matches its "new" name prefix; B.mp4's status is
        // empty.
        assertEquals(listOf("", "New"), tab.list().texts(R.id.status))
        tab.project("p3")
        await(emptyList<String>()) { tab.list().texts(R.id.fileName) }
        // An empty project shows the not_found note instead of rows.
        assertEquals(Host.app.getString(R.string.not_found), tab.findViewById<TextView>(R.id.note).text.toString())
        tab.project("p2")
        await(listOf("C.mp4")) { tab.list().texts(R.id.fileName) }
    }

    @Test
    fun tappingANewVideoDropsThePrefixAndPlaysIt() {
        val home = startAtTemporary()
        val list = home.page(1).list()
        await(listOf("B.mp4", "newA.mp4")) { list.texts(R.id.fileName) }
        // Row 1 is newA.mp4. Tapping it renames the file to A.mp4 and plays the renamed file.
        list.row(1).performClick()
        val played = shadowOf(home).nextStartedActivity
        assertEquals(ActivityPlayer::class.java.name, played.component!!.className)
        assertEquals(Uri.fromFile(File(root, "p1/A.mp4")), played.data)
        assertFalse(a.exists())
        await(listOf("B.mp4", "A.mp4")) { list.texts(R.id.fileName) }
        assertEquals(listOf("", ""), list.texts(R.id.status))
    }

    @Test
    fun deleteModeDeletesTheCheckedFilesOnlyAfterOk() {
        val tab = startAtTemporary().page(1)
        val list = tab.list()
        await(listOf("B.mp4", "newA.mp4")) { list.texts(R.id.fileName) }
        list.row(0).performLongClick()
        Host.idle()
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.parentDelete).visibility)
        // A row counts as checked only while its check box is both shown and ticked, so rows
        // outside delete mode read as false.
        val checks = { (0..1).map { list.row(it).findViewById<CheckBox>(R.id.cbSelect).run { isShown && isChecked } } }
        // btAll toggles all rows: the first click checks both and relabels the button None, and
        // the second clears both.
        tab.findViewById<View>(R.id.btAll).performClick()
        await(listOf(true, true), checks)
        assertEquals("None", tab.findViewById<TextView>(R.id.tvTextDeleteAll).text.toString())
        tab.findViewById<View>(R.id.btAll).performClick()
        await(listOf(false, false), checks)
        // In delete mode a row tap toggles its check instead of playing the video.
        list.row(1).performClick()
        assertEquals(listOf(false, true), checks())
        tab.findViewById<View>(R.id.btDelete).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog text counts the checked files, so one checked file gives "Delete 1 file".
        assertEquals("Delete 1 file", dialog.findViewById<TextView>(R.id.tv_noi_dung).text.toString())
        dialog.findViewById<View>(R.id.btCancel).performClick()
        Host.idle()
        assertTrue(a.exists() && b.exists())
        tab.findViewById<View>(R.id.btDelete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btOk).performClick()
        await(listOf("B.mp4")) { list.texts(R.id.fileName) }
        assertTrue(!a.exists() && b.exists())
        // After the delete, delete mode ends and its bar is hidden.
        assertEquals(View.GONE, tab.findViewById<View>(R.id.parentDelete).visibility)
    }

    @Test
    fun shareSendsTheCheckedVideos() {
        val home = startAtTemporary()
        val tab = home.page(1)
        await(listOf("B.mp4", "newA.mp4")) { tab.list().texts(R.id.fileName) }
        tab.list().row(0).performLongClick()
        Host.idle()
        val share = tab.findViewById<View>(R.id.btShare)
        assertTrue(share.isShown)
        share.performClick()
        // Sharing with nothing checked shows a toast and sends nothing.
        assertEquals(Host.app.getString(R.string.no_file_selected), ShadowToast.getTextOfLatestToast())
        tab.list().row(0).performClick()
        share.performClick()
        Host.idle()
        // The started intent is a chooser whose EXTRA_INTENT holds the send intent; row 0 is
        // B.mp4.
        val send = shadowOf(home).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals(listOf(Uri.fromFile(b)), send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun fastCutOpensTheEditorInTheEditTab() {
        val home = startAtTemporary()
        val list = home.page(1).list()
        await(listOf("B.mp4", "newA.mp4")) { list.texts(R.id.fileName) }
        list.row(0).findViewById<View>(R.id.btFastEdit).performClick()
        // The fast-edit button opens a popup window, and its cut entry is clicked through the
        // app's latest popup.
        shadowOf(Host.app).latestPopupWindow.contentView.findViewById<View>(R.id.ctCut).performClick()
        Host.idle()
        assertEquals(0, home.findViewById<ViewPager2>(R.id.vpHome).currentItem)
        assertTrue(home.page(0).findViewById<ViewGroup>(R.id.ctEdit).getChildAt(0) is EditUI)
    }

    @Test
    fun exportCopiesTheVideoIntoTheGalleryAndShowsIt() {
        val home = startAtTemporary()
        val list = home.page(1).list()
        await(listOf("B.mp4", "newA.mp4")) { list.texts(R.id.fileName) }
        list.row(0).findViewById<View>(R.id.btExport).performClick()
        // Export ends by switching home to the gallery tab, index 2.
        await(2) { home.findViewById<ViewPager2>(R.id.vpHome).currentItem }
        // The progress dialog is the single shown dialog that has a tvPercent view; it must be
        // closed at 100%.
        val progress = ShadowDialog.getShownDialogs().single { it.findViewById<View>(R.id.tvPercent) != null }
        assertFalse(progress.isShowing)
        assertEquals("100%", progress.findViewById<TextView>(R.id.tvPercent).text.toString())
        val columns = arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Video.Media.DESCRIPTION)
        Host.app.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            // The exported row is filed under DCIM/EditVideo with the description "new", and its
            // file holds the same bytes as B.mp4.
            assertEquals(listOf("DCIM/EditVideo", "new"), listOf(it.getString(1), it.getString(2)))
            assertArrayEquals(b.readBytes(), File(it.getString(0)).readBytes())
        }
    }

    @Test
    fun pickerReturnsTheTappedVideosPath() {
        val home = startAtTemporary("p2")
        home.page(0).findViewById<View>(R.id.ctCut).performClick()
        // Choosing Temporary in the cut source dialog asks home to start ActivityTemporary for a
        // result.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvTemporary).performClick()
        val request = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(ActivityTemporary::class.java.name, request.component!!.className)
        val picker = Robolectric.buildActivity(ActivityTemporary::class.java, request).setup().get()
        // The picker is a whole activity, so the page helpers are applied to its decor view.
        val list = picker.window.decorView.list()
        await(listOf("C.mp4")) { list.texts(R.id.fileName) }
        picker.window.decorView.project("p1")
        await(listOf("B.mp4", "newA.mp4")) { list.texts(R.id.fileName) }
        // A press held past the long-press time previews the video and selects nothing.
        val row = list.row(0)
        // The press is built by hand with matching down and up events, so the main looper can be
        // advanced past the long-press timeout between them.
        val time = SystemClock.uptimeMillis()
        row.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getLongPressTimeout() + 100L, TimeUnit.MILLISECONDS)
        row.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5f, 5f, 0))
        Host.idle()
        // The long press previews B.mp4 and leaves the picker open.
        assertEquals(Uri.fromFile(b), shadowOf(picker).nextStartedActivity.data)
        assertFalse(picker.isFinishing)
        list.row(1).performClick()
        assertTrue(picker.isFinishing)
        // Tapping newA.mp4 in the picker returns its path unchanged, with no rename as on the home
        // tab.
        assertEquals(a.absolutePath, shadowOf(picker).resultIntent.getStringExtra("KEY_PATH"))
    }
}
