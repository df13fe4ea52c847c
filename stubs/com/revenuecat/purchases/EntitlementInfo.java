// Stand-in for RevenueCat's EntitlementInfo: one entitlement and whether it is active.
package com.revenuecat.purchases;

public class EntitlementInfo {
    /**
     * Always false here, unlike RevenueCat.
     */
    public boolean isActive() {
        return false;
    }
}
