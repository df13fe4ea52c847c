// Stand-in for the CAS ads SDK's MediationManager: no ad network is reached; see CAS.
package com.cleversolutions.ads;

import android.app.Activity;

public interface MediationManager {
    void showInterstitial(Activity activity, AdCallback callback);

    /** onComplete is the reward. */
    void showRewarded(Activity activity, AdCallback callback);
}
