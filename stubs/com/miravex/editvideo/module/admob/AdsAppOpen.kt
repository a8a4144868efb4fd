// Stand-in for the app's app-open ad (no ad client here): shows no ad, holds no activity.
package com.miravex.editvideo.module.admob

class AdsAppOpen {
    /** Would release the activity the ad was shown over; the stand-in holds none. */
    fun killActivity() {
    }
}
