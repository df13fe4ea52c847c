// Stand-in for the google-inapp-billing PurchasedResult.
package games.moisoni.google_iab.enums;

public enum PurchasedResult {
    YES,
    NO,
    PURCHASED_PRODUCTS_NOT_FETCHED_YET
}
