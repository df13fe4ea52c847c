// Stand-in for the google-inapp-billing BillingConnector. No store is reached: the products are
// known, nothing is owned, and a purchase attempt fails as billing unavailable.
package games.moisoni.google_iab;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;

import games.moisoni.google_iab.enums.ErrorType;
import games.moisoni.google_iab.enums.ProductType;
import games.moisoni.google_iab.enums.PurchasedResult;
import games.moisoni.google_iab.listeners.BillingEventListener;
import games.moisoni.google_iab.models.BillingResponse;
import games.moisoni.google_iab.models.ProductInfo;
import games.moisoni.google_iab.models.PurchaseInfo;

import java.util.ArrayList;
import java.util.List;

public class BillingConnector {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> productIds = new ArrayList<>();
    private final List<PurchaseInfo> purchases = new ArrayList<>();
    private BillingEventListener listener;
    private boolean autoAcknowledge;
    private boolean fetched;

    /**
     * Ignores the key and lifecycle and starts no billing client.
     */
    public BillingConnector(Context context, String base64Key, Lifecycle lifecycle) {
    }

    public final BillingConnector setNonConsumableIds(List<String> ids) {
        productIds.addAll(ids);
        return this;
    }

    /** Reports the products and the owned purchases once the caller's listener is set. */
    public final BillingConnector connect() {
        handler.post(this::fetch);
        return this;
    }

    private void fetch() {
        fetched = true;
        if (listener == null) return;
        List<ProductInfo> products = new ArrayList<>();
        for (String id : productIds) products.add(new ProductInfo(id));
        listener.onProductsFetched(products);
        listener.onPurchasedProductsFetched(ProductType.INAPP, new ArrayList<>(purchases));
    }

    public final BillingConnector autoAcknowledge() {
        autoAcknowledge = true;
        return this;
    }

    public final void setBillingEventListener(BillingEventListener listener) {
        this.listener = listener;
    }

    /**
     * Always fails as billing unavailable, and no purchase flow is shown.
     */
    public final void purchase(Activity activity, String productId) {
        handler.post(() -> {
            if (listener != null)
                listener.onBillingError(this, new BillingResponse(ErrorType.BILLING_UNAVAILABLE));
        });
    }

    public final PurchasedResult isPurchased(ProductInfo product) {
        if (!fetched) return PurchasedResult.PURCHASED_PRODUCTS_NOT_FETCHED_YET;
        for (PurchaseInfo p : purchases)
            if (p.getProduct().equals(product.getProduct())) return PurchasedResult.YES;
        return PurchasedResult.NO;
    }

    /** Non-consumable products are never consumed. */
    public void consumePurchase(PurchaseInfo purchase) {
    }

    /**
     * Reports the acknowledgement as done without contacting the store.
     */
    public void acknowledgePurchase(PurchaseInfo purchase) {
        handler.post(() -> {
            if (listener != null) listener.onPurchaseAcknowledged(purchase);
        });
    }
}
