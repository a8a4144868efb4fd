// Stand-in for the app's banner-ad loader (no ad client here): takes the AdView and loads nothing.
package com.miravex.editvideo.module.admob

import com.google.android.gms.ads.AdView

/**
 * Would load a banner into adView; the stand-in leaves it empty and makes no network request.
 */
class AdsBanner(@Suppress("UNUSED_PARAMETER") adView: AdView)
