package com.dortalix.audiostudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.cleversolutions.ads.android.CAS;
import com.cleversolutions.ads.android.CASBannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What the start sets going (consent, billing unpaid, the banner), and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class StartServicesTest {
    @Test
    public void consentBillingAndAdsAreSetGoingAtStart() {
        List<Map<String, Boolean>> vendors = new ArrayList<>();
        ConsentManager.getInstance().setVendorListener(vendors::add);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, vendors.size());
        assertNotNull(BillingManager.instance);
        assertFalse(BillingManager.isProEnabled());
        assertFalse(BillingManager.instance.isBilled());
        BillingManager.instance.purchasePro();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BillingManager.isProEnabled());

        CASBannerView banner = main.findViewById(R.id.bannerView);
        assertSame(CAS.getManager(), banner.getManager());
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void backThenOkLeavesAndBackThenCancelStays() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.onBackPressed();
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.confirmMessageNegativeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.confirmMessagePositiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.junit.Assert.assertTrue(main.isFinishing());
    }
}
