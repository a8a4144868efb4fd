/*
 * Base for the app's activities. It wraps the base context with LanguageCommon's resources before
 * the activity attaches, reapplies them in onCreate and paints the status bar in the app colour.
 * Subclasses call setUpToolBar after their layout is set, because it finds the toolbar views by
 * id. Any view the layout lacks stays null and is skipped.
 */
package com.miravex.editvideo.base

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.miravex.editvideo.R
import com.miravex.editvideo.module.language.LanguageCommon

abstract class ActivityBase : AppCompatActivity() {

    private var btBack: RelativeLayout? = null
    private var toolBarName: TextView? = null
    private var toolBar: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LanguageCommon.updateResource(this)
        setStatusBarColor(R.color.colorApp)
    }
    /**
     * This runs before onCreate, so every resource the activity resolves already comes from the
     * context that LanguageCommon returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageCommon.updateResource(newBase))
    }
    protected fun setStatusBarColor(resColor: Int) {
        // Translucent status is cleared and system bar backgrounds are drawn; without both, the
        // statusBarColor assignment has no visible effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, resColor)
    }
    protected  fun setUpToolBar(title: String, backgroundRes: Int = R.color.colorApp) {
        btBack = findViewById(R.id.btBack)
        toolBarName = findViewById(R.id.toolBarName)
        toolBar = findViewById(R.id.toolBar)
        btBack?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    finish()
                }

            })
        }
        toolBarName?.apply {
            text = title
        }
        toolBar?.apply { setBackgroundColor(ContextCompat.getColor(applicationContext, backgroundRes)) }
    }
}
