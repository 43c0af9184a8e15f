/*
 * Sets up app-wide services when the process starts: onCreate starts Mobile Ads initialization,
 * initializes Realm, publishes the instance and creates the app-open ad manager.
 */
package com.galdarix.lib;

import android.app.Application;
import android.content.Context;

import com.galdarix.sasel.util.AppOpenManager;

import com.google.android.gms.ads.MobileAds;

import io.realm.Realm;

import com.google.android.gms.ads.initialization.InitializationStatus;

public class App extends Application {

    /**
     * Assigned only in onCreate, so getInstance returns null until the application object has been
     * created.
     */
    private static App instance;
    private AppOpenManager appOpenManager;
    protected static final String TAG = App.class.toString();

    public static App getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The completion callback does nothing, so initialization carries on in the background
        // without anything waiting for it.
        MobileAds.initialize(this, App::onSdkReady);

        Realm.init(this);


        instance = this;
        appOpenManager = new AppOpenManager(this);
    }


    private static void onSdkReady(InitializationStatus status) {
    }
}
