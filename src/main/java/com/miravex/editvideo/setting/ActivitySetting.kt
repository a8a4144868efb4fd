/*
 * Settings screen that lets the user share the app's store link, open an information page and pick
 * a language. The spinner is preselected from the saved language index, and every selection is
 * written back under the same key. Any selection after the first callback ends the screen with a
 * KEY_RESET result. The banner ad is set up last, after all views are bound.
 */
package com.miravex.editvideo.setting

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

import androidx.cardview.widget.CardView

import com.google.android.gms.ads.AdView
import com.miravex.editvideo.R
import com.miravex.editvideo.base.ActivityBase
import com.miravex.editvideo.common.IntentCommon
import com.miravex.editvideo.common.KEY_RESET
import com.miravex.editvideo.common.Pref
import com.miravex.editvideo.module.admob.AdsBanner
import com.miravex.editvideo.module.language.LanguageCommon

class ActivitySetting : ActivityBase() {
    private lateinit var spLanguage: Spinner
    private lateinit var ctInform: CardView
    private lateinit var ctShare: CardView
    private lateinit var adView: AdView
    // The first selection callback fires when the spinner is set up; only later ones restart the app
    private var enableResetApp = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        val title = getString(R.string.setting)
        setUpToolBar(title)
        adView = findViewById(R.id.adView)
        spLanguage = findViewById(R.id.spLanguage)
        ctInform = findViewById(R.id.ctInfor)
        ctShare = findViewById(R.id.ctShare)
        ctShare.setOnClickListener {
            // The link is built from packageName, so it always points at the installed application
            // id.
            IntentCommon.share(
                this, "https://play.google.com/store/apps/details?id=" +
                        packageName
            )
        }
        ctInform.setOnClickListener {
            IntentCommon.openUrl(
                this,
                "https://videoapp.example/2021/07/09/editvideo-android-crop-video-crop-video-flip-video-merge-video-rotate-video/"
            )
        }
        val adapter = AdapterLanguage(this)
        spLanguage.adapter = adapter
        // A default of -1 means no preselection when nothing is saved; the range check also skips
        // a stored index that no longer fits the adapter.
        val index = Pref.getInt(this, LanguageCommon.LANGUAGE_KEY, -1)
        if (index >= 0 && index < adapter.languages.size) {
            spLanguage.setSelection(index)
        }
        spLanguage.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner position is stored directly as the language index, even on the
                // initial callback. Example: with 2 saved, setup rewrites 2; picking 0 later
                // stores 0 and calls restartApp.
                Pref.putInt(baseContext, LanguageCommon.LANGUAGE_KEY, position, false)
                if (enableResetApp) {
                    restartApp()
                }
                enableResetApp = true
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        //=========init Ads==========
        AdsBanner(adView)
    }

    /**
     * Nothing is relaunched here: the screen returns RESULT_OK with KEY_RESET set to true and
     * finishes, so any restart rests on the caller reading that extra.
     */
    fun restartApp() {
        val i = Intent()
        i.putExtra(KEY_RESET, true)
        setResult(RESULT_OK, i)
        finish()
    }

    companion object {
        const val TAG = "ActivityCameraSetting"
        const val CASE_ACTION = "CASE_ACTION"
    }
}
