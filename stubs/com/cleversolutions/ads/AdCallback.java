// Stand-in for the CAS ads SDK's AdCallback: the events of one shown ad.
package com.cleversolutions.ads;

public interface AdCallback {
    void onShown(AdStatusHandler ad);

    void onShowFailed(String message);

    void onClicked();

    void onComplete();

    void onClosed();
}
