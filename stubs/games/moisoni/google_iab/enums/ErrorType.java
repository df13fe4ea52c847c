// Stand-in for the google-inapp-billing ErrorType.
package games.moisoni.google_iab.enums;

/**
 * Only two of the library's error kinds.
 */
public enum ErrorType {
    USER_CANCELED,
    BILLING_UNAVAILABLE
}
