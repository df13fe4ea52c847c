/*
 * Shows ads through the CAS SDK on the app's screens unless pro is enabled. init stores the
 * activity, its application context, a main-thread handler and the default preferences, then calls
 * showAd for every screen except the main one. On the main screen, showAd first tries an
 * interstitial, then, on the UI thread, attaches the CAS manager to whichever banner view belongs
 * to the current screen. showAdDialog lets the user pick between watching an ad (showInterstitial)
 * and buying pro. The static lastInterstitialTime is shared by both interstitial paths, so
 * showInterstitial's 30-second gap also counts from ads shown by showAd.
 */
package com.dortalix.audiostudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.cleversolutions.ads.AdCallback;
import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.android.CAS;
import com.cleversolutions.ads.android.CASBannerView;

public class AdManager
{
    /**
     * Static so the 30-second gap in showInterstitial applies across all instances. A value of 0
     * means no interstitial has been shown yet.
     */
    public static long lastInterstitialTime = 0;
    public static int interstitialCount = 1;
    public static int interstitialLimit = 3;
    boolean showAds = false;
    Activity activity;
    Context appContext;
    Handler handler;
    private int bannerId = 0;
    private CASBannerView bannerView;
    LinearLayout bannerContainer;
    private boolean dialogShowing = false;
    SharedPreferences prefs;
    BillingManager purchaseManager;

    public AdManager(Activity a, boolean isProVersion)
    {
        init(a, isProVersion);
    }

    /**
     * Lets showAdDialog avoid building a dialog for a window that is closing or gone; callers must
     * pass a non-null activity because both calls dereference it.
     */
    static boolean isActivityAlive(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    // Passing true hides the banner and its container, false shows them.
    public void setBannerVisible(boolean enable) {
        if (enable) {
            if (bannerView != null) {
                bannerView.setVisibility(View.GONE);
            }
            if (bannerContainer != null) {
                bannerContainer.setVisibility(View.GONE);
            }
        } else {
            if (bannerView != null) {
                bannerView.setVisibility(View.VISIBLE);
            }
            if (bannerContainer != null) {
                bannerContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Can be called again to rebind this manager to another activity, replacing the activity,
     * context, handler and prefs. If creating the handler or prefs fails, the exception is ignored
     * and those fields keep their earlier values, which are null on a first call.
     */
    public void init(Activity a, boolean isProVersion) {
        activity = a;
        appContext = a.getApplicationContext();
        try {
            showAds = isProVersion;
            activity = a;
            handler = new Handler(Looper.getMainLooper());
            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        } catch (Exception e) {
        }

        // The ActivityMain.getInstance() screen gets nothing at construction. Its interstitial and banner
        // appear only when showAd is called explicitly.
        if (activity != ActivityMain.getInstance()) {
            showAd();
        }
    }

    public void showAd() {
        // Checked before anything else, so a pro user gets neither the interstitial nor any banner
        // setup.
        if (BillingManager.isProEnabled()) return;

        if (activity == ActivityMain.getInstance()) {
            if (CAS.getManager() != null) {
                // The interstitial runs only when the token count is zero or below; a count of 3,
                // for example, skips it, but the banner setup below still runs.
                if (ConsentManager.getAudiosToken(appContext) <= 0) {
                    CAS.getManager().showInterstitial(activity, new AdCallback() {

                        @Override
                        public void onComplete() { }

                        @Override
                        public void onShown(@NonNull AdStatusHandler adStatusHandler) {
                            // Resets interstitialCount to 0 and stamps the shared time, so a later
                            // showInterstitial call within 30 seconds of this ad returns early.
                            lastInterstitialTime = System.currentTimeMillis();
                            interstitialCount = 0;
                        }

                        @Override
                        public void onShowFailed(@NonNull String s) {
                        }

                        @Override
                        public void onClicked() {
                        }

                        @Override
                        public void onClosed() {
                        }
                    });
                }
            }
        }

        // findViewById and visibility changes have to happen on the UI thread; runOnUiThread runs
        // the block at once if already there, otherwise posts it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The branches compare identity with each screen's current instance to choose that
                // layout's banner id. If no branch matches, bannerView keeps its previous value
                // and nothing changes. A null lookup or a missing CAS manager leaves the banner
                // untouched.
                if (activity == ActivitySoundRecorder.current) {
                    bannerId = R.id.nat_bannerView;
                    bannerView = activity.findViewById(bannerId);
                    if (bannerView != null && CAS.getManager() != null) {
                        bannerView.setManager(CAS.getManager());
                        bannerView.setVisibility(View.VISIBLE);
                    }
                }
                else if (activity == ActivityMain.getInstance()) {
                    bannerId = R.id.bannerView;
                    bannerView = activity.findViewById(bannerId);
                    if (bannerView != null && CAS.getManager() != null) {
                        bannerView.setManager(CAS.getManager());
                        bannerView.setVisibility(View.VISIBLE);
                    }
                }
                else if (activity == ActivityLibrary.getCurrent()) {
                    bannerId = R.id.bannerView2;
                    bannerView = activity.findViewById(bannerId);
                    if (bannerView != null && CAS.getManager() != null) {
                        bannerView.setManager(CAS.getManager());
                        bannerView.setVisibility(View.VISIBLE);
                    }
                }
                else if (activity == ActivityProject.getCurrent()) {
                    bannerId = R.id.bannerView3;
                    bannerView = activity.findViewById(bannerId);
                    if (bannerView != null && CAS.getManager() != null) {
                        bannerView.setManager(CAS.getManager());
                        bannerView.setVisibility(View.VISIBLE);
                    }
                }
                else if (activity == DialogFile.getCurrent()) {
                    bannerId = R.id.bannerDialogFile;
                    bannerView = activity.findViewById(bannerId);
                    if (bannerView != null && CAS.getManager() != null) {
                        bannerView.setManager(CAS.getManager());
                        bannerView.setVisibility(View.VISIBLE);
                    }
                }

            }
        });
    }

    /**
     * Only setBannerVisible reads the container; until this is set, that method toggles just the
     * banner view.
     */
    public void setBannerContainer(LinearLayout v) {
        bannerContainer = v;
    }

    public void onResume() {
    }

    /**
     * Copies the billing state into the static pro flag that showAd checks. purchaseManager stays
     * null until this runs, so showInterstitial's billing check is skipped before then.
     */
    public void initPurchaseManager() {
        purchaseManager = BillingManager.getInstance(appContext);
        if (purchaseManager != null) {
            BillingManager.setProEnabled(purchaseManager.isBillingEnabled());
        }
    }

    void promptForAd() {
        showAdDialog(activity);
    }

    void showAdDialog(Activity context) {
        // Looks up BillingManager directly rather than through purchaseManager, so this check does
        // not depend on initPurchaseManager having run.
        if (!BillingManager.getInstance(appContext).isBillingEnabled() && context != null) {
            if (!isActivityAlive(context)) return;
            if (ConsentManager.getAudiosToken(appContext) > 0) return;
            // Stops repeated calls from stacking a second dialog; the OK, remove-ads and dismiss
            // handlers all clear the flag again.
            if (dialogShowing) return;
            dialogShowing = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle("Ad")
                    .setMessage(appContext.getString(R.string.ads_choice))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialogShowing = false;
                            showInterstitial();
                        }
                    })
                    .setNegativeButton(appContext.getString(R.string.remove_ads), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialogShowing = false;
                            BillingManager.getInstance(appContext).purchasePro();
                        }
                    })
                    .setCancelable(false)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialogShowing = false;
                        }
                    });

            if (builder != null) {
                builder.show();
            }
        }
    }

    public void showInterstitial() {
        if (purchaseManager != null && purchaseManager.isBillingEnabled()) return;
        // Example: after an ad shown at t=100000 ms, every call returns here until t=130000 ms;
        // the initial value 0 never blocks.
        if (System.currentTimeMillis() - AdManager.lastInterstitialTime < 30000) return;

        if (CAS.getManager() != null) {
            CAS.getManager().showInterstitial(activity, new AdCallback() {

                @Override
                public void onComplete() { }

                @Override
                public void onShown(@NonNull AdStatusHandler adStatusHandler) {
                    // Set only once the ad is actually shown, so a failed show starts no gap and
                    // the next call can try again immediately.
                    AdManager.lastInterstitialTime = System.currentTimeMillis();
                }

                @Override
                public void onShowFailed(@NonNull String s) {
                }

                @Override
                public void onClicked() {
                }

                @Override
                public void onClosed() {
                }
            });
        }
    }


}
