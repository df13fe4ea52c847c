/*
 * Wraps the consent SDK behind a singleton and also serves as a static store for app settings in
 * the default SharedPreferences. ensureConsent starts the flow: it initializes the SDK or reuses
 * an initialized instance, attaches a ConsentListener, and deliverVendors then either shows the
 * notice or hands allowed vendors to the VendorCallback and checks for consent updates. When an
 * update is reported, stored consent is cleared and the notice is tried again. Before the SDK is
 * ready, getVendors and showNotice fall back to extraVendors and false.
 */
package com.dortalix.audiostudio;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.fenmelio.appconsentv3.AppConsent;
import com.fenmelio.appconsentv3.ui.AppConsentSDK;
import com.fenmelio.appconsentv3.ui.model.ACConfiguration;
import com.fenmelio.appconsentv3.ui.model.ACConsentStatus;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

public class ConsentManager {
    /**
     * Set by the constructor as well as by getInstance, so a direct new ConsentManager() replaces
     * the shared instance.
     */
    static ConsentManager instance;

    /**
     * Called from deliverVendors or ConsentListener, possibly later, when the SDK reports back,
     * rather than during registration.
     */
    public interface VendorCallback {
        void onVendorsReceived(Map<String, Boolean> vendors);
    }
    /**
     * Only these two keys are fields; the other keys are inline literals, so a setter and its
     * getter must use the same spelling, e.g. "PREF_CALRODOR_MS" appears in both
     * setCalroDorMs and getCalroDorMs.
     */
    private static String foregroundDecidedKey  = "FOREGROUND_DECIDED";
    private static String calroDorOkKey      = "PREF_CALRODOR_OK";

    /**
     * Null until the SDK finishes initializing or ensureConsent adopts an existing instance;
     * deliverVendors, checkForUpdates and displayNoticeIfNeeded use it without a null check.
     */
    AppConsent consent;
    /**
     * Starts empty and nothing in this class fills it; listeners receive it when the consent
     * notice fails, and getVendors returns it before the SDK is ready.
     */
    Map<String, Boolean> extraVendors;
    VendorCallback vendorListener;

    public static void setCalroDorMs(@NonNull Context context, long ms) {
        getPreferences(context).edit().putLong("PREF_CALRODOR_MS", ms).apply();
    }

    public static void setBackgroundDecided(@NonNull Context context, boolean decided) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putBoolean("BACKGROUND_DECIDED", decided).apply();
    }


    public static void setTermsOfServiceInited(@NonNull Context context, boolean state) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putBoolean("TERMS_OF_SERVICE_INITED", state).apply();
    }
    public static void setForegroundDecided(@NonNull Context context, boolean decided) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putBoolean(foregroundDecidedKey, decided).apply();
    }

    public static void setAudiosToken(@NonNull Context context, int tokens) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putInt("AUDIOS_TOKEN", tokens).apply();
    }


    public static ConsentManager getInstance()
    {
        if (instance == null)
            instance = new ConsentManager();
        return instance;
    }

    public ConsentManager()
    {
        consent = null;
        instance = this;
        extraVendors = new HashMap<String, Boolean>();
    }

    /**
     * Returns Unit because the SDK callback is a Kotlin function type. An update clears the old
     * consent before the notice is retried, so the user is asked again; the notice result is not
     * used here.
     */
    private Unit onConsentUpdate(Boolean updated)
    {
        if (updated) {
            consent.clearConsent();
            displayNoticeIfNeeded();
            return Unit.INSTANCE;
        }
        return Unit.INSTANCE;
    }

    /**
     * Passes false, unlike showNotice, which passes true; deliverVendors treats a true result as a
     * notice being shown and leaves vendor delivery to ConsentListener.
     */
    private Boolean displayNoticeIfNeeded()
    {
       return consent.tryToDisplayNotice(false);
    }

    /**
     * When no notice is shown, vendors go to the listener now and an update check follows;
     * otherwise no update check runs from here.
     */
    private void deliverVendors()
    {
        if (!displayNoticeIfNeeded()) {
            Map<String, Boolean> vendors = consent.getAllExtraVendors(ACConsentStatus.ALLOWED);
            if (vendorListener != null)
                vendorListener.onVendorsReceived(vendors);
            checkForUpdates();
        }
    }

    /**
     * Returns false without calling the SDK when it is not initialized or no instance is held.
     */
    public Boolean showNotice()
    {
        if (AppConsentSDK.isSdkInitialized() && consent != null)
            return consent.tryToDisplayNotice(true);
        return false;
    }


    public Map<String, Boolean> getVendors()
    {
       if (AppConsentSDK.isSdkInitialized() && consent != null)
           return consent.getAllExtraVendors(ACConsentStatus.ALLOWED);
       return extraVendors;
    }

    /**
     * Discards the error, so a failed update check leaves the current consent in force.
     */
    private static Unit onCheckError(Throwable t)
    {
        return Unit.INSTANCE;
    }

    private void checkForUpdates()
    {
        consent.checkForUpdate(updated -> onConsentUpdate(updated), error -> onCheckError(error));
    }

    public static long getCalroDorMs(@NonNull Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getLong("PREF_CALRODOR_MS", 0);
    }

    public static SharedPreferences getPreferences(@NonNull Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The first call seeds 2 tokens and marks the counter initialized in one edit; later calls
     * return the stored count, defaulting to 0. Because setAudiosToken does not set the
     * initialized flag, setAudiosToken(ctx, 5) on a fresh install followed by getAudiosToken still
     * yields 2.
     */
    public static int getAudiosToken(@NonNull Context context)
    {
        SharedPreferences prefs = getPreferences(context);
        if (!prefs.getBoolean("AUDIOS_TOKEN_INITIALIZED", false))
        {
            prefs.edit().putInt("AUDIOS_TOKEN", 2).putBoolean("AUDIOS_TOKEN_INITIALIZED", true).apply();
            return 2;
        }
        return prefs.getInt("AUDIOS_TOKEN", 0);
    }

    public static boolean isBackgroundLocationGranted(@NonNull Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getBoolean("BACKGROUND_LOCATION_GRANTED", false);
    }

    /**
     * Defaults to true when never written, unlike the other flags here.
     */
    public static boolean isLocationNotificationEnabled(@NonNull Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getBoolean("LOCATION_NOTIFICATION_ENABLED", true);
    }
    public static boolean isBackgroundDecided(@NonNull Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getBoolean("BACKGROUND_DECIDED", false);
    }

    public static boolean isTermsOfServiceInited(@NonNull Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getBoolean("TERMS_OF_SERVICE_INITED", false);
    }

    /**
     * Called by the SDK once it is ready; consent is assigned before the listener is attached and
     * vendors delivered, because deliverVendors dereferences it.
     */
    private  Unit onSdkInitialized(AppConsent newObject)    {
        consent = newObject;
        consent.setOnPresentNoticeListener(new ConsentListener(this));
        deliverVendors();
          return Unit.INSTANCE;
    }

    /**
     * Asynchronous: consent stays null until onSdkInitialized runs. GDPR handling is forced on and
     * the notice is not full screen.
     */
    private void initConsentSdk()
    {
        AppConsentSDK.initialize(
                "YOUR_APPCONSENT_APP_KEY",
                new ACConfiguration.Builder()
                        .setForceApplyGDPR(true)
                        .setFullScreenMode(false)
                        .build(),
                appConsent -> onSdkInitialized(appConsent)
        );

    }

    public static boolean isCalroDorOk(@NonNull Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getBoolean(calroDorOkKey, false);
    }
    /**
     * When the SDK was already initialized, this branch reuses its instance and attaches the
     * present-notice listener, as onSdkInitialized does, before it delivers vendors.
     */
    void ensureConsent()
    {
         if (!AppConsentSDK.isSdkInitialized())
             initConsentSdk();
         else {

             if (consent == null)
                 consent = AppConsentSDK.getInstance();
             consent.setOnPresentNoticeListener(new ConsentListener(this));
           deliverVendors();
         }
    }
    public void removeVendorListener(VendorCallback listener) {
        vendorListener = null;
    }

    public void setVendorListener(VendorCallback listener) {
        vendorListener = listener;
    }


    /**
     * Lets ConsentListener detach itself after an error; does nothing while consent is null.
     */
    void clearPresentListener()
    {
        if (consent != null)
            consent.setOnPresentNoticeListener(null);
    }
}
