// Stand-in for the AppConsent SDK's notice listener.
package com.fenmelio.appconsentv3.ui.listener;

public interface OnPresentNoticeListener {
    void presentConsentError(Throwable throwable);

    void presentConsentGiven();
}
