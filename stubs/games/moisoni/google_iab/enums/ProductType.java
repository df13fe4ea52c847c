// Stand-in for the google-inapp-billing ProductType.
package games.moisoni.google_iab.enums;

public enum ProductType {
    INAPP,
    SUBS
}
