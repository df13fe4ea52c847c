/*
 * Receives the consent notice outcomes for a ConsentManager and passes a vendor map to the
 * manager's vendor listener when one is set. On success it sends the vendors the consent SDK
 * currently allows; on error it detaches itself from the SDK and sends the manager's extraVendors
 * map instead.
 */
package com.dortalix.audiostudio;

import androidx.annotation.NonNull;

import com.fenmelio.appconsentv3.ui.listener.OnPresentNoticeListener;
import com.fenmelio.appconsentv3.ui.model.ACConsentStatus;

import java.util.Map;

class ConsentListener implements OnPresentNoticeListener {
    final ConsentManager manager;

    ConsentListener(ConsentManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void presentConsentError(@NonNull Throwable throwable) {
        manager.clearPresentListener();
        throwable.toString();
        if (manager.vendorListener != null)
            manager.vendorListener.onVendorsReceived(manager.extraVendors);
    }

    @Override
    public void presentConsentGiven() {
        Map<String, Boolean> vendors = manager.consent.getAllExtraVendors(ACConsentStatus.ALLOWED);
        if (manager.vendorListener != null)
            manager.vendorListener.onVendorsReceived(vendors);
     }



}
