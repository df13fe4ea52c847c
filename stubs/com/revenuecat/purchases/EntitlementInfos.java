// Stand-in for RevenueCat's EntitlementInfos: entitlements by id; none is granted here.
package com.revenuecat.purchases;

public class EntitlementInfos {
    /**
     * Always null here, whatever the id.
     */
    public EntitlementInfo get(String id) {
        return null;
    }
}
