/*
 * Gives the shadowed MediaPlayer a picture size: each width or height call probes again the file
 * behind the player's current data source.
 */
package com.miravex.editvideo

import android.media.MediaPlayer
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Host side: Robolectric's media player reports no picture size; this one reads it from the file. */
@Implements(MediaPlayer::class)
class ProbedMediaPlayer : ShadowMediaPlayer() {
    @Implementation
    override fun getVideoWidth(): Int = probe().width

    @Implementation
    override fun getVideoHeight(): Int = probe().height

    private fun probe() = Host.probe(File(Host.fileOf(Uri.parse(pathOf(dataSource)))))

    companion object {
        // Reads DataSource's private dataSource field by reflection; the cast assumes the field
        // holds a String that parses as a Uri.
        fun pathOf(source: DataSource): String = DataSource::class.java.getDeclaredField("dataSource")
            .apply { isAccessible = true }.get(source) as String
    }
}
