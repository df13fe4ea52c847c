// Stand-in for the google-inapp-billing PurchaseInfo (state 1 purchased, 2 pending).
package games.moisoni.google_iab.models;

public class PurchaseInfo {
    private final String product;
    private final int purchaseState;
    private final String purchaseToken;

    public PurchaseInfo(String product, int purchaseState, String purchaseToken) {
        this.product = product;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public String getProduct() {
        return product;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
