/*
 * Plays a file listed on the Temporary tab. The tap's intent starts ActivityPlayer, whose title,
 * total time and running time are read after the main looper moves on. A second start with the
 * same intent must keep the zoom choice and the position reached.
 */
package com.miravex.editvideo

import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.miravex.editvideo.videolist.ActivityPlayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @Test
    fun temporaryTapPlaysWithTimesAndZoomIsRemembered() {
        // The file is written under the app's external files dir before start, so the Temporary
        // tab finds it on its first load.
        Host.video(File(File(Host.app.getExternalFilesDir(null), "Project"), "clip.mp4"), 3)
        val home = Host.start().get()
        home.findViewById<ViewPager2>(R.id.vpHome).currentItem = 1
        val rv = home.findViewById<RecyclerView>(R.id.rvListVideo)
        Host.idle { rv.findViewHolderForAdapterPosition(0) != null }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = shadowOf(home).nextStartedActivity
        val first = Robolectric.buildActivity(ActivityPlayer::class.java, intent).setup()
        val p = first.get()
        fun text(id: Int) = p.findViewById<TextView>(id).text.toString()
        assertEquals("clip.mp4", text(R.id.title))
        assertEquals("00:03", text(R.id.tvTimeTotal))
        // 1.5 s of playback shows as 00:01, counting whole seconds only.
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS)
        assertEquals("00:01", text(R.id.tvTime))
        // The toolbar starts hidden, and a tap on the picture shows it.
        assertEquals(View.GONE, p.findViewById<View>(R.id.toolbar).visibility)
        p.findViewById<View>(R.id.textureView).performClick()
        assertEquals(View.VISIBLE, p.findViewById<View>(R.id.toolbar).visibility)
        p.findViewById<View>(R.id.icZoom).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p.requestedOrientation)
        // The first player is destroyed before the second is built, so whatever the second shows
        // must come from what the first one kept.
        first.pause().stop().destroy()
        val second = Robolectric.buildActivity(ActivityPlayer::class.java, intent).setup().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, second.requestedOrientation)
        // The second start also resumes at 00:01, the position the first player reached.
        assertEquals("00:01", second.findViewById<TextView>(R.id.tvTime).text.toString())
    }
}
