/*
 * Drives the settings screen opened from home. Picking a language stores its index and finishes
 * the screen; once home receives the result, it finishes and restarts in that language. Share and
 * info start chooser and view intents. Home and settings are built as separate Robolectric
 * activities, so each test hands results between them by hand. A system property chooses between
 * the platform's spinner selection and Robolectric's own, and is cleared after each test.
 */
package com.miravex.editvideo

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.miravex.editvideo.common.Pref
import com.miravex.editvideo.home.ActivityHome
import com.miravex.editvideo.module.language.LanguageCommon
import com.miravex.editvideo.setting.ActivitySetting
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingTest {
    /**
     * Runs after every test so the next one starts in US English with Robolectric's own spinner,
     * whatever this test changed.
     */
    @After
    fun english() {
        Locale.setDefault(Locale.US)
        System.clearProperty(REAL_SPINNER)
    }

    /**
     * Clicks the settings icon on a started home, takes the intent home started for a result and
     * builds ActivitySetting from it. Both are returned so a test can pass the settings result
     * back to home.
     */
    private fun openSetting(): Pair<Activity, ActivityController<ActivitySetting>> {
        val home = Host.start().get()
        home.findViewById<View>(R.id.icSetting).performClick()
        val request = shadowOf(home).nextStartedActivityForResult
        return home to Robolectric.buildActivity(ActivitySetting::class.java, request.intent).setup()
    }

    @Test
    fun choosingDeutschRestartsHomeInGerman() {
        System.setProperty(REAL_SPINNER, "true") // the platform's own selection callbacks, after layout
        val (home, controller) = openSetting()
        val setting = controller.get()
        val sp = setting.findViewById<Spinner>(R.id.spLanguage)
        Host.idle()
        assertEquals(11, sp.adapter.count)
        assertEquals("English", (sp.selectedView as TextView).text.toString())
        // The pick comes only after this full lifecycle round trip, so it is checked on a resumed
        // screen rather than a freshly created one.
        controller.pause().stop().restart().start().resume() // back from another screen first
        // Index 2 is expected to be stored as the language and to give the "de" locale below.
        sp.setSelection(2)
        // Waits until the selection callback has finished the settings screen.
        Host.idle { setting.isFinishing }
        assertEquals(2, Pref.getInt(setting, LanguageCommon.LANGUAGE_KEY, -1))
        val shadow = shadowOf(setting)
        // The result is passed to home by hand, since the two activities were built separately.
        shadowOf(home).receiveResult(setting.intent, shadow.resultCode, shadow.resultIntent)
        assertTrue(home.isFinishing)
        // Builds the new home from the intent the old home started before finishing, so its
        // configuration reflects the stored language.
        val restarted = Robolectric.buildActivity(ActivityHome::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertEquals("de", restarted.resources.configuration.locales[0].language)
    }

    @Test
    fun shareOffersStoreLinkAndInfoOpensPageAndAPickWithNoRowViewIsTaken() {
        val controller = openSetting().second
        val setting = controller.get()
        setting.findViewById<View>(R.id.ctShare).performClick()
        val chooser = shadowOf(setting).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        assertEquals("https://play.google.com/store/apps/details?id=com.miravex.editvideo", text)
        setting.findViewById<View>(R.id.ctInfor).performClick()
        val view = shadowOf(setting).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.dataString!!.startsWith("https://videoapp.example/"))
        // Robolectric's own spinner reports picks with no row view.
        setting.findViewById<Spinner>(R.id.spLanguage).setSelection(1)
        // Even without a row view, the pick stores index 1 and finishes the screen.
        Host.idle()
        assertTrue(setting.isFinishing)
        assertEquals(1, Pref.getInt(setting, LanguageCommon.LANGUAGE_KEY, -1))
    }

    private companion object { const val REAL_SPINNER = "robolectric.useRealSpinnerSelection" }
}
