package com.miravex.editvideo

import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start: ActivityHome under Robolectric, storage granted on the prompt as a user would. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val tabs = Host.start().get().findViewById<TabLayout>(R.id.tabHome)
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") { "${tabs.getTabAt(it)!!.text}" })
        println("Current tab: " + tabs.getTabAt(tabs.selectedTabPosition)!!.text)
    }
}
