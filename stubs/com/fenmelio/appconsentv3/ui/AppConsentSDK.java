// Stand-in for the AppConsent SDK's entry point: initialising makes one consent handle and hands
// it to the caller on the main thread.
package com.fenmelio.appconsentv3.ui;

import android.os.Handler;
import android.os.Looper;

import com.fenmelio.appconsentv3.AppConsent;
import com.fenmelio.appconsentv3.ui.model.ACConfiguration;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AppConsentSDK {
    private static AppConsent instance;

    private AppConsentSDK() {
    }

    public static boolean isSdkInitialized() {
        return instance != null;
    }

    public static AppConsent getInstance() {
        return instance;
    }

    public static void initialize(String appKey, ACConfiguration configuration, Function1<? super AppConsent, Unit> onReady) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (instance == null) instance = new AppConsent();
            onReady.invoke(instance);
        });
    }
}
