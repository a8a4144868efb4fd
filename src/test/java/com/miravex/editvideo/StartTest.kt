/*
 * Checks home at start-up: with storage granted it shows three tabs, with the Edit page current.
 * When storage is refused, a warning dialog appears whose OK button opens this app's system
 * settings page. A settings result carrying KEY_RESET finishes home and starts it again. Results
 * are delivered to home by hand through its shadow.
 */
package com.miravex.editvideo

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.miravex.editvideo.home.ActivityHome
import com.miravex.editvideo.setting.ActivitySetting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun grantedShowsTheThreeTabs() {
        val home = Host.start().get()
        val tabs = home.findViewById<TabLayout>(R.id.tabHome)
        // Tab order matters: the Temporary tests elsewhere select tab 1 and expect tab 2 to be the
        // gallery.
        assertEquals(listOf("Edit", "Temporary folder", "Gallery"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(0, home.findViewById<ViewPager2>(R.id.vpHome).currentItem)
    }

    @Test
    fun refusedShowsTheWarningWhoseOkOpensTheAppSettings() {
        // With grant false the storage prompt is refused, so the dialog shown is the permission
        // warning.
        val home = Host.start(grant = false).get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(home.getString(R.string.permission_request), dialog.findViewById<TextView>(R.id.tv_noi_dung).text.toString())
        dialog.findViewById<Button>(R.id.btOk).performClick()
        val settings = shadowOf(home).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent's data names this app's package, so the system page opens on this
        // app's details.
        assertEquals("package:" + home.packageName, settings.dataString)
    }

    @Test
    fun settingsResetRestartsHome() {
        val home = Host.start().get()
        home.findViewById<android.view.View>(R.id.icSetting).performClick()
        val request = shadowOf(home).nextStartedActivityForResult
        assertEquals(ActivitySetting::class.java.name, request.intent.component!!.className)
        // Any RESULT_OK from settings with KEY_RESET set to true should make home finish and then
        // start a fresh ActivityHome.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("KEY_RESET", true))
        assertTrue(home.isFinishing)
        assertEquals(ActivityHome::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
