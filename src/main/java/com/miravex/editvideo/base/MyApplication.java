/*
 * Application subclass that keeps the default startup and holds a public app-open ads field.
 */
package com.miravex.editvideo.base;

import android.app.Application;

import com.miravex.editvideo.module.admob.AdsAppOpen;

public class MyApplication extends Application {

    public  AdsAppOpen adsAppOpen;

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
