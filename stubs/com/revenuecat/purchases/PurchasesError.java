// Stand-in for RevenueCat's PurchasesError.
package com.revenuecat.purchases;

/**
 * Carries no code or message here.
 */
public class PurchasesError {
}
