/*
 * Home screen that builds its tabbed pager only after all EDIT_PERMISSIONS are granted. If they
 * are refused, it shows a warning whose OK button opens the system settings page for this app.
 * While it is alive, it takes MessageEvent posts on the main thread from EventBus and moves the
 * pager. Fast edit events go to page 0, a finished edit goes to page 1 and reloads that page's
 * folder, and a finished export goes to page 2. The settings screen is opened through a result
 * launcher and can ask this activity to rebuild itself.
 */
package com.miravex.editvideo.home

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.ImageView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.miravex.editvideo.R
import com.miravex.editvideo.base.ActivityBase
import com.miravex.editvideo.common.AppLog
import com.miravex.editvideo.common.EDIT_PERMISSIONS
import com.miravex.editvideo.common.KEY_RESET
import com.miravex.editvideo.common.REQUEST_VIDEO_PERMISSIONS
import com.miravex.editvideo.dialog.DialogWarning
import com.miravex.editvideo.home.storage.FragmentTemporary
import com.miravex.editvideo.model.MessageEvent
import com.miravex.editvideo.module.admob.AdsAppOpen
import com.miravex.editvideo.setting.ActivitySetting

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ActivityHome : ActivityBase() {
    private lateinit var tabHome: TabLayout
    private lateinit var vpHome: ViewPager2
    private lateinit var icSetting: ImageView
    private var adsAppOpen: AdsAppOpen? = null
    private var adapterHome: AdapterHome? = null

    // Restarts the home screen when the settings screen asks for a reset
    private val requestSetting =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                // A missing result intent or a missing extra counts as no reset.
                val isReset = data?.getBooleanExtra(KEY_RESET, false) ?: false
                if (isReset) {
                    // The old instance finishes and a fresh one starts, so the whole screen, pager
                    // and adapter included, is built again from onCreate.
                    finish()
                    val intent = Intent(this, ActivityHome::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
            }

        }

    @Subscribe(
        threadMode = ThreadMode.MAIN
    )
    fun onMessageEvent(message: MessageEvent) {
        // Each event matches at most one branch; any other code is ignored.
        if (message.what == MessageEvent.Message.FAST_CUT.ordinal) {
            vpHome.currentItem = 0
        } else if (message.what == MessageEvent.Message.FAST_ROTATE.ordinal) {
            vpHome.currentItem = 0
        } else if (message.what == MessageEvent.Message.FAST_FLIP.ordinal) {
            vpHome.currentItem = 0
        } else if (message.what == MessageEvent.Message.FAST_CROP.ordinal) {
            vpHome.currentItem = 0
        } else if (message.what == MessageEvent.Message.EDIT_COMPLETE.ordinal) {
            vpHome.currentItem = 1
            // The pager's own page: after a restart it holds restored fragments, not the adapter's.
            (supportFragmentManager.findFragmentByTag("f1") as? FragmentTemporary)?.loadFolder()
        } else if (message.what == MessageEvent.Message.EXPORT_TO_GALLERY_COMPLETE.ordinal) {
            vpHome.currentItem = 2
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cut_video)
        setStatusBarColor(R.color.colorApp)
        // initUI runs right away only if every permission is already held; otherwise it waits for
        // onRequestPermissionsResult.
        checkRequestPermissions()
    }

    private fun initUI() {
        tabHome = findViewById(R.id.tabHome)
        vpHome = findViewById(R.id.vpHome)
        icSetting = findViewById(R.id.icSetting)
        adapterHome = AdapterHome(this)
        vpHome.adapter = adapterHome
        // Swiping is off, so pages change only through tab taps or events.
        vpHome.isUserInputEnabled = false
        // Keeps up to three pages on each side alive, so neighbouring page fragments stay in place
        // for lookup by tag while hidden.
        vpHome.offscreenPageLimit = 3
        TabLayoutMediator(
            tabHome,
            vpHome
        ) { tab: TabLayout.Tab, position: Int -> tab.text = adapterHome?.tabsName?.get(position) }.attach()
        icSetting.setOnClickListener { gotoSetting() }
    }

    private fun gotoSetting() {
        val intent = Intent(this, ActivitySetting::class.java)
        requestSetting.launch(intent)
    }

    override fun onStart() {
        super.onStart()
        // onStart runs each time the activity becomes visible, and EventBus throws on a second
        // register of the same subscriber; unregistering happens only in onDestroy, so events
        // still arrive while the screen is stopped.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        adsAppOpen?.killActivity()
    }

    private fun checkRequestPermissions() {
        if (hasPermissions()) {
            initUI()
        } else {
            requestVideoPermissions()
        }
    }

    private fun requestVideoPermissions() {
        // REQUEST_VIDEO_PERMISSIONS must match the check in onRequestPermissionsResult.
        requestPermissions(EDIT_PERMISSIONS, REQUEST_VIDEO_PERMISSIONS)
    }

    private fun hasPermissions(): Boolean {
        // Stops at the first permission not granted; an empty list counts as all granted.
        for (permission in EDIT_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_VIDEO_PERMISSIONS) {
            var isGranted = true
            // Any single refusal counts as denied; an empty grantResults leaves isGranted true, so
            // the recheck below requests again.
            for (result in grantResults) {
                AppLog.e(TAG, "result $result")
                if (result != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false
                    break
                }
            }
            if (isGranted) {
                // Rechecking instead of calling initUI directly confirms every permission before
                // building the UI.
                checkRequestPermissions()
            } else {
                // The dialog's OK sends the user to grant the permissions by hand; the UI stays
                // unbuilt until the activity is created again.
                showDialogNotify(getString(R.string.permission), getString(R.string.permission_request))
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun showDialogNotify(title: String, description: String) {
        val dialog = DialogWarning(this)
        dialog.show(title, description) {
            goToSetPermission()
        }
    }

    private fun goToSetPermission() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // A "package" URI with this app's package name points the settings screen at this app's
        // own details page.
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    companion object {
        private const val TAG = "ActivityHome"
    }
}
