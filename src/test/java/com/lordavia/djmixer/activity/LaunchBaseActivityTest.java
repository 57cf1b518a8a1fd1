/*
 * Checks that the floatAd container on SettingActivity gets the mock ad only while ads are enabled
 * for the app and ad removal has not been bought.
 */
package com.lordavia.djmixer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;

import com.lordavia.ad.AdManager;
import com.lordavia.djmixer.AppConstants;
import com.lordavia.djmixer.R;
import com.lordavia.djmixer.application.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BaseActivity's float ad keeps out once ads are bought away or off for the channel. */
@RunWith(RobolectricTestRunner.class)
public class LaunchBaseActivityTest {
    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh activity on each call so that the flag and preference just set are read
     * during its setup; a count of 1 means the placeholder was added, 0 that nothing was.
     */
    private int floatAdChildren() {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ((ViewGroup) a.findViewById(R.id.floatAd)).getChildCount();
    }

    @Test
    public void floatAdStaysOutWhenBoughtOrAdsDisabled() {
        // Turns mock fill on, so an ad, when allowed, always fills and the count reflects only the
        // checks.
        AdManager.getInstance().getPlatform("xiaomi").initService(app, "k", true);
        assertEquals(1, floatAdChildren());
        app.setAdsEnabled(false);
        assertEquals(0, floatAdChildren());
        app.setAdsEnabled(true);
        // commit writes synchronously, so the next activity built already sees the purchase flag.
        app.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("KEY_IS_BUY_REMOVE_AD", true).commit();
        assertEquals(0, floatAdChildren());
    }
}
