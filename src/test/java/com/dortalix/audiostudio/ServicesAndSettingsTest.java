/*
 * Checks ActivityMain's start-up wiring of consent, billing and ads, the back-press confirmation,
 * and the rows of the settings dialog. Each test builds its own ActivityMain and idles the main
 * looper after clicks, so posted work runs before the asserts. The settings helper returns the
 * dialog's root group, whose children are read by position: 0 is the location toggle, 1 the player
 * colour button and 2 the link row.
 */
package com.dortalix.audiostudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.cleversolutions.ads.android.CASBannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Consent, billing and ads at start, the settings rows, the player colour, and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class ServicesAndSettingsTest {
    @Test
    public void consentBillingAndAdsAreSetGoingAtStart() {
        List<Map<String, Boolean>> vendors = new ArrayList<>();
        // The listener goes on the shared instance before ActivityMain is built, so a vendor map
        // delivered during start-up is caught. Exactly one delivery is expected.
        ConsentManager.getInstance().setVendorListener(vendors::add);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, vendors.size());
        assertNotNull(BillingManager.instance);
        // Billing must exist but report neither pro nor a purchase, and purchasePro followed by
        // idling must still leave pro off.
        assertFalse(BillingManager.isProEnabled());
        assertFalse(BillingManager.instance.isBilled());
        BillingManager.instance.purchasePro();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BillingManager.isProEnabled());

        CASBannerView banner = main.findViewById(R.id.bannerView);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // A manager made when the SDK is already up still hears the answer to a notice.
        List<Map<String, Boolean>> heard = new ArrayList<>();
        // A second manager made after start-up. Consent is cleared so ensureConsent has something
        // to ask, and this manager's own listener must get exactly one answer.
        ConsentManager later = new ConsentManager();
        later.setVendorListener(heard::add);
        com.fenmelio.appconsentv3.ui.AppConsentSDK.getInstance().clearConsent();
        later.ensureConsent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
    }

    @Test
    public void backThenOkLeavesAndBackThenCancelStays() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.onBackPressed();
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The negative button must leave the activity running, and the positive button after a
        // second back press must finish it.
        ask.findViewById(R.id.confirmMessageNegativeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.confirmMessagePositiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.junit.Assert.assertTrue(main.isFinishing());
    }

    /** Settings button; the dialog's rows. */
    private android.view.ViewGroup settings(ActivityMain main) {
        main.findViewById(R.id.button_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Returns the custom view set on the dialog, which the tests index by child position.
        return (android.view.ViewGroup) shadowOf(dialog).getView();
    }

    @Test
    public void thePlayerColourAppliesAndIsKeptAfterARestart() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ((android.widget.Button) settings(main).getChildAt(1)).performClick();
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.EditText hex = picker.findViewById(R.id.hexInput);
        // "ff204080" is read as ARGB 0xff204080, and both GO and DONE editor actions are sent
        // before Apply. A second ActivityMain built afterwards must show the same colour, so the
        // choice has to be stored.
        hex.setText("ff204080");
        hex.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        hex.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        picker.findViewById(R.id.applyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int colour = 0xff204080;
        assertEquals(colour, ((android.graphics.drawable.ColorDrawable) main.findViewById(R.id.tracks).getBackground()).getColor());
        ActivityMain again = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals(colour, ((android.graphics.drawable.ColorDrawable) again.findViewById(R.id.tracks).getBackground()).getColor());
    }

    @Test
    public void theLocationTogglePersistsAndTheLinkRowOpensItsPageInAWebView() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        LocationToggleView location = (LocationToggleView) settings(main).getChildAt(0);
        // The toggle is child 1 of the row and starts checked. One click must turn the stored
        // location notification setting off.
        android.widget.ToggleButton toggle = (android.widget.ToggleButton) location.getChildAt(1);
        org.junit.Assert.assertTrue(toggle.isChecked());
        toggle.performClick();
        assertFalse(ConsentManager.isLocationNotificationEnabled(main));

        ActionButtonBar link = (ActionButtonBar) settings(main).getChildAt(2);
        // The row's first child opens an alert dialog holding a WebView. It must have loaded the
        // expected page and use UrlLoadingWebViewClient.
        link.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.webkit.WebView web = (android.webkit.WebView) shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("https://www.sound-editor.example", shadowOf(web).getLastLoadedUrl());
        org.junit.Assert.assertTrue(shadowOf(web).getWebViewClient() instanceof UrlLoadingWebViewClient);

        // A key built at run time shows the kept setting too.
        LocationToggleView row = new LocationToggleView(main);
        // The toggle is forced on first, so the assert shows bind applied the stored false and not
        // the true passed as default.
        android.widget.ToggleButton shown = (android.widget.ToggleButton) row.getChildAt(1);
        shown.setChecked(true);
        row.bind(new StringBuilder("LOCATION_").append("NOTIFICATION_ENABLED").toString(), true);
        assertFalse(shown.isChecked());
    }

    /** Rows placed 50 px into their parent lay their children out from their own left edge. */
    @Test
    public void settingsRowsLayOutTheirChildrenInTheirOwnCoordinates() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        for (android.view.ViewGroup row : new android.view.ViewGroup[]{new LocationToggleView(main), new ActionButtonBar(main), new ViewReset(main)}) {
            // Each row spans 50 to 950 in its parent. Its last child must then span 0 to 900, the
            // row's own width, and not 50 to 950.
            row.layout(50, 0, 950, 150);
            View line = row.getChildAt(row.getChildCount() - 1);
            assertEquals(0, line.getLeft());
            assertEquals(900, line.getRight());
        }
    }
}
