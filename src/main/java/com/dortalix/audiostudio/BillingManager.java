/*
 * Tracks whether the Pro in-app product is owned and mirrors that into a stored preference, the
 * application-wide pro flag and the main activity's UI. The constructor first restores the stored
 * flag, then connects a BillingConnector for the one non-consumable Pro id, registers this object
 * as its event listener and asks the shared Purchases instance for customer info. Purchase-state
 * callbacks from the connector go through applyPurchaseState, which keeps the preference, the pro
 * flag and the activity in step, while onProductsFetched writes only the preference.
 */
package com.dortalix.audiostudio;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;

import games.moisoni.google_iab.BillingConnector;
import games.moisoni.google_iab.enums.ProductType;
import games.moisoni.google_iab.enums.PurchasedResult;
import games.moisoni.google_iab.listeners.BillingEventListener;
import games.moisoni.google_iab.models.BillingResponse;
import games.moisoni.google_iab.models.ProductInfo;
import games.moisoni.google_iab.models.PurchaseInfo;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BillingManager implements BillingEventListener
{
    /**
     * Set by every constructor call, so getInstance returns whichever instance was built last,
     * including one made with new directly.
     */
    public static BillingManager instance;
    Context context;
    private BillingConnector billingConnector;
    AppCompatActivity activity;

    SharedPreferences preferences;
    /**
     * Preference key for the persisted ownership flag; isBilled reads false when it has never been
     * written.
     */
    final String billedPrefKey = "DortalixBilled";
    private static String licenseKey;
    private ArrayList<String> nonConsumableIds;
    /**
     * These static counters make the pending and activation toasts show only while their count is
     * zero, so each message appears at most once per process.
     */
    static int pendingNoticeCount = 0;
    static int purchasedNoticeCount = 0;

    /**
     * Reflects the last saveBilled call, not a live query of the store.
     */
    public boolean isBilled() {
        return preferences.getBoolean(billedPrefKey, false);
    }

    public BillingManager(Context cxt) {
        instance = this;
        context = cxt;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Must be non-null here, because its lifecycle is passed to the BillingConnector below.
        activity = ActivityMain.getInstance();
        licenseKey = context.getString(R.string.google_play_app_license);
        // Restores the cached ownership into the runtime flag before billing connects, so an
        // earlier purchase is honoured while the store is still being queried.
        setProEnabled(isBilled());
        nonConsumableIds = new ArrayList<String>();
        nonConsumableIds.add("com.dortalix.audiostudio.iap.pro");
        billingConnector = new BillingConnector(context, licenseKey, activity.getLifecycle())
                .setNonConsumableIds(nonConsumableIds)
                .connect();
        billingConnector.autoAcknowledge();
        billingConnector.setBillingEventListener(this);
        queryCustomerInfo();
    }

    public static boolean isProEnabled()
    {
        return ApplicationAudioStudio.isProVersion();
    }


    public static void setProEnabled(boolean enabled)
    {
        ApplicationAudioStudio.setProVersion(enabled);
    }


    /**
     * Creates the instance on first use; later calls ignore the context argument and return the
     * existing one.
     */
    public static BillingManager getInstance(Context context) {
        if (instance == null) {
            instance = new BillingManager(context);
        }
        return instance;
    }

    public boolean isBillingEnabled()
    {
      return true;
    }

    public void onBillingConnected()
    {
    }
    /**
     * Launches the purchase flow with the activity captured at construction; the outcome arrives
     * through the listener callbacks, not a return value.
     */
    public void purchasePro()
    {
        billingConnector.purchase(activity, "com.dortalix.audiostudio.iap.pro");
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously.
     */
    void saveBilled(boolean billed)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(billedPrefKey, billed);
        editor.apply();
    }

     /**
      * Only purchased and not pending unlocks Pro; every other combination revokes it, e.g.
      * applyPurchaseState(true, true) disables Pro. When ActivityMain has no instance the UI
      * update is skipped, but the flag and preference are still written.
      */
     public void applyPurchaseState(boolean purchased, boolean pending)
     {
        if (purchased && !pending) {
            setProEnabled(true);
            saveBilled(true);
            if (ActivityMain.getInstance() != null )
                ActivityMain.getInstance().updateProVersion(true);
        }
        else {
            setProEnabled(false);
            saveBilled(false);
            if (ActivityMain.getInstance() != null )
                ActivityMain.getInstance().updateProVersion(false);
        }
     }

    protected boolean isPendingPurchaseAllowed()
    {
        return true;
    }

    /**
     * Fetches customer info asynchronously through the shared Purchases instance; errors arrive in
     * onError, which leaves the Pro state unchanged.
     */
    public void queryCustomerInfo() {
        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(@NonNull CustomerInfo customerInfo) {
                // Look up the 'PRO' entitlement
                EntitlementInfo proEntitlement = customerInfo.getEntitlements().get("PRO");
                if (proEntitlement != null) {
                    proEntitlement.isActive();
                }
            }

            @Override
            public void onError(@NonNull PurchasesError error) {
            }
        });
    }

@Override
public void onBillingError( @NonNull @NotNull BillingConnector billingConnector, @NonNull @NotNull BillingResponse billingResponse) {
    // Only USER_CANCELED is matched and it does nothing, so every billing error leaves the stored
    // and runtime Pro state as it was.
    switch (billingResponse.getErrorType())
    {
        case USER_CANCELED:
            break;
    }

}


/**
 * For the Pro product, YES stores true while NO and PURCHASED_PRODUCTS_NOT_FETCHED_YET store
 * false. Only saveBilled runs, so the runtime flag picks this up when isBilled is next read into
 * setProEnabled, as in the constructor.
 */
@Override
public void onProductsFetched(@NonNull @NotNull List<ProductInfo> productDetails) {
    for (ProductInfo product : productDetails) {
        // The id match ignores case.
        if(product.getProduct().equalsIgnoreCase("com.dortalix.audiostudio.iap.pro")) {
            PurchasedResult result = billingConnector.isPurchased(product);
            if (result == PurchasedResult.NO)
            {
                saveBilled(false);
            }
            else if (result == PurchasedResult.PURCHASED_PRODUCTS_NOT_FETCHED_YET)
            {
                saveBilled(false);
            }
            else if (result == PurchasedResult.YES)
            {
                saveBilled(true);
            }

        }
    }
}

/**
 * Runs over the owned purchases the store reports. consumePurchase is requested for each purchase,
 * Pro or not, before the Pro check; a purchased state unlocks Pro and acknowledges, a pending
 * state revokes Pro and may toast, and any other state revokes Pro.
 */
@Override
public void onPurchasedProductsFetched(@NonNull ProductType productType, @NonNull List<PurchaseInfo> purchases) {
    for (PurchaseInfo purchaseInfo : purchases) {
        String product = purchaseInfo.getProduct();
        billingConnector.consumePurchase(purchaseInfo);
        if(product.equalsIgnoreCase("com.dortalix.audiostudio.iap.pro")) {
            int pstate = purchaseInfo.getPurchaseState();
            // 1 = purchased, 2 = pending
            if (pstate == 1)
            {
                applyPurchaseState(true, false);
                // The acknowledgement result comes back in onPurchaseAcknowledged, which applies
                // the state again and shows the thank-you toast.
                billingConnector.acknowledgePurchase(purchaseInfo);
            }
            else if (pstate == 2)
            {
                applyPurchaseState(false, true);
                if (pendingNoticeCount == 0)
                    Toast.makeText(activity, "Payment pending! Please complete payment to access Pro features.", Toast.LENGTH_LONG).show();
                 ++pendingNoticeCount;
            }
            else
                applyPurchaseState(false, false);

        }
    }

}
/**
 * Takes no action for the Pro id; in this class Pro is granted only from
 * onPurchasedProductsFetched and onPurchaseAcknowledged.
 */
@Override
public void onProductsPurchased( @NonNull @NotNull List<PurchaseInfo> purchases) {
    for (PurchaseInfo purchaseInfo : purchases) {
        String product = purchaseInfo.getProduct();
        if(product.equalsIgnoreCase("com.dortalix.audiostudio.iap.pro")) {

        }
    }

}
@Override
public void onPurchaseConsumed( @NonNull @NotNull PurchaseInfo purchase) {

}
/**
 * Derives the state again from the acknowledged purchase; a purchased state unlocks Pro and shows
 * the thank-you toast only on the first acknowledgement in the process.
 */
@Override
public void onPurchaseAcknowledged( @NonNull @NotNull PurchaseInfo purchase) {
    String product = purchase.getProduct();
    String token = purchase.getPurchaseToken();
    int purchaseState = purchase.getPurchaseState();
    if (product.equalsIgnoreCase("com.dortalix.audiostudio.iap.pro")) {
        // 1 = purchased, 2 = pending
        if (purchaseState == 1){
            applyPurchaseState(true, false);
            if (purchasedNoticeCount == 0)
                Toast.makeText(activity, "Thanks! Pro version is activated.", Toast.LENGTH_LONG).show();
            ++purchasedNoticeCount;

        }
        else if (purchaseState == 2){
            applyPurchaseState(false, true);
        }
        else {
            applyPurchaseState(false, false);
        }
    }
}

/**
 * Product query errors are ignored, leaving the cached flag unchanged.
 */
@Override
public void onProductQueryError(@NonNull String s, @NonNull BillingResponse billingResponse) {

}
}
