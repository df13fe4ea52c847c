// Stand-in for the AppConsent SDK's consent handle. No consent server or notice screen exists
// here: a notice "shown" is answered at once as consent given, and no extra vendor is configured,
// so the vendor map is empty.
package com.fenmelio.appconsentv3;

import android.os.Handler;
import android.os.Looper;

import com.fenmelio.appconsentv3.ui.listener.OnPresentNoticeListener;
import com.fenmelio.appconsentv3.ui.model.ACConsentStatus;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class AppConsent {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnPresentNoticeListener listener;
    private boolean consentGiven;

    public void clearConsent() {
        consentGiven = false;
    }

    /** Shows the notice when consent is missing or force is set; true when it was shown. */
    public boolean tryToDisplayNotice(boolean force) {
        if (consentGiven && !force) return false;
        consentGiven = true;
        handler.post(() -> {
            if (listener != null) listener.presentConsentGiven();
        });
        return true;
    }

    /** No extra vendor is configured here. */
    public Map<String, Boolean> getAllExtraVendors(ACConsentStatus status) {
        return new HashMap<>();
    }

    /** There is no newer consent text to fetch here. */
    public void checkForUpdate(Function1<? super Boolean, Unit> onResult, Function1<? super Throwable, Unit> onError) {
        onResult.invoke(false);
    }

    public void setOnPresentNoticeListener(OnPresentNoticeListener listener) {
        this.listener = listener;
    }
}
