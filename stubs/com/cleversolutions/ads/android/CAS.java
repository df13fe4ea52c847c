// Stand-in for the CAS ads SDK's entry point. No ad network is reached: the manager built here
// "shows" each ad at once and reports its events (shown, completed or rewarded, closed) on the main thread,
// so the program's own flow after an ad runs.
package com.cleversolutions.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.cleversolutions.ads.AdCallback;
import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.MediationManager;

public final class CAS {
    private static MediationManager manager;

    private CAS() {
    }

    public static MediationManager getManager() {
        return manager;
    }

    public static MediationManager buildManager() {
        if (manager == null) manager = new StandInManager();
        return manager;
    }

    private static final class StandInManager implements MediationManager, AdStatusHandler {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void showInterstitial(Activity activity, AdCallback callback) {
            handler.post(() -> {
                callback.onShown(this);
                callback.onComplete();
                callback.onClosed();
            });
        }

        @Override
        public void showRewarded(Activity activity, AdCallback callback) {
            showInterstitial(activity, callback);
        }
    }
}
