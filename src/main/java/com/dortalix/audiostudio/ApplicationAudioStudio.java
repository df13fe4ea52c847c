/*
 * Keeps process-wide static state: the application context, set in onCreate before any activity
 * starts, and a pro flag that stays false until setProVersion is called.
 */
package com.dortalix.audiostudio;

import android.app.Application;
import android.content.Context;

/**
 * The application: holds the application context and the live pro flag.
 */
public class ApplicationAudioStudio extends Application {
    private static Context appContext;
    private static boolean proVersion;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static boolean isProVersion() {
        return proVersion;
    }

    public static void setProVersion(boolean pro) {
        proVersion = pro;
    }
}
