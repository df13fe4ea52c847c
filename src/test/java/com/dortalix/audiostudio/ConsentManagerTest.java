package com.dortalix.audiostudio;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsentManagerTest {
    @Test
    public void tokensAreSeededOnceThenKept() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(2, ConsentManager.getAudiosToken(context));
        ConsentManager.setAudiosToken(context, 0);
        assertEquals(0, ConsentManager.getAudiosToken(context));
    }
}
