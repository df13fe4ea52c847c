// Stand-in for RevenueCat's Purchases: no store account exists here, so the customer has no
// entitlement.
package com.revenuecat.purchases;

import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;

public class Purchases {
    private static Purchases shared;

    public static synchronized Purchases getSharedInstance() {
        if (shared == null) shared = new Purchases();
        return shared;
    }

    /**
     * Answers synchronously and never errors, unlike RevenueCat.
     */
    public void getCustomerInfo(ReceiveCustomerInfoCallback callback) {
        callback.onReceived(new CustomerInfo(new EntitlementInfos()));
    }
}
