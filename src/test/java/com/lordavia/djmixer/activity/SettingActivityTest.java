/*
 * Checks the settings screen under Robolectric: each test builds the activity through its full
 * lifecycle setup and drains the main looper, then clicks rows and inspects the intents started,
 * view visibility, the saved remove-ads flag and the banner slot. Paid state is driven through
 * BillingService.setPaid and reset after every test. Ad behaviour is varied by initialising the ad
 * platform, replacing the exit_menu strategy by reflection, or re-initialising AdManager with
 * another config file and channel. Row hiding and plain-text sharing are checked against the
 * channel the test build runs with, without changing it.
 */
package com.lordavia.djmixer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.AdProviderImpl;
import com.lordavia.ad.service.xiaomi.BannerAdView;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.billing.BillingService;
import com.lordavia.djmixer.AppConstants;
import com.lordavia.djmixer.R;
import com.lordavia.djmixer.billing.PurchaseType;
import com.lordavia.djmixer.util.AppBroadcast;
import com.lordavia.userdatacollection.core.utils.WebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The settings screen: its rows, the remove-ads purchase and the exit_menu banner. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Web page that rating falls back to when no store app resolves, and the link the share text
     * ends with.
     */
    static final String STORE_LINK = "https://play.google.com/store/apps/details?id=com.lordavia.djmixer";

    /**
     * The activity under test shares this application's package manager and preferences, so
     * resolvers and saved flags set here are what it sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The remove-ads test marks the purchase paid; clearing it here makes every test start unpaid.
     */
    @After
    public void tearDown() {
        BillingService.setPaid(PurchaseType.REMOVE_AD.name(), false);
    }

    /**
     * Robolectric's main looper is paused, so posted work such as broadcast delivery and purchase
     * callbacks runs only when drained here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() drives create, start, resume and visible; idling afterwards delivers anything those
     * steps posted.
     */
    private static SettingActivity start() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * The view's resource entry name is the assertion message, so a failing check names the view
     * instead of only showing two numbers.
     */
    private static void assertShown(SettingActivity a, int id, int visibility) {
        assertEquals(a.getResources().getResourceEntryName(id), visibility, a.findViewById(id).getVisibility());
    }

    /**
     * Back is clicked last because it finishes the activity; the intents before it are read in
     * click order from the shadow's started-activity queue.
     */
    @Test
    public void backClosesRateOpensStorePageFeedbackMailsDeviceLines() {
        SettingActivity a = start();
        a.findViewById(R.id.tv_comment).performClick();
        Intent rate = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.lordavia.djmixer", rate.getDataString());

        a.findViewById(R.id.tv_advice_problem).performClick();
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        assertEquals("Advice and problems", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body is checked line by line, so both the order of the device fields and the
        // closing prompt are part of the expected format.
        String[] lines = mail.getStringExtra(Intent.EXTRA_TEXT).split("\n");
        assertEquals("ANDROID_VERSION=" + Build.VERSION.RELEASE, lines[0]);
        assertTrue(lines[1], lines[1].startsWith("APP_VERSION_NAME="));
        assertEquals("APP_NAME=DJ Mixer", lines[2]);
        assertEquals("BRAND=" + Build.BRAND, lines[3]);
        assertEquals("PHONE_MODEL=" + Build.MODEL, lines[4]);
        assertEquals("Please describe your advice or problem:", lines[5]);

        a.findViewById(R.id.back).performClick();
        assertTrue(a.isFinishing());
    }

    /**
     * checkActivities(true) makes startActivity throw when no activity resolves the intent, so the
     * mail click can only fail and be logged, and rate must pick a target that resolves.
     */
    @Test
    public void withoutMailOrStoreAppFeedbackIsOnlyLoggedAndRateFallsBackToWebLink() {
        SettingActivity a = start();
        shadowOf(app).checkActivities(true);
        a.findViewById(R.id.tv_advice_problem).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        boolean logged = false;
        // Passes only if an error-level entry under the app's tag carries exactly that message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("lordavia_tag")) {
            logged |= item.type == Log.ERROR && item.msg.equals("mailToQuestion error.");
        }
        assertTrue(logged);

        // The browser resolves only the web VIEW intent, so the store-app intent still fails and
        // the web link is the one that starts.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "test.browser";
        browser.activityInfo.name = "test.browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_LINK)), browser);
        a.findViewById(R.id.tv_comment).performClick();
        assertEquals(STORE_LINK, shadowOf(a).getNextStartedActivity().getDataString());
        // A failed launch must not close the screen.
        assertFalse(a.isFinishing());
    }

    @Test
    public void removeAdsStaysBuyableUnpaidAndReadsPurchasedOncePaid() {
        SettingActivity a = start();
        TextView buy = a.findViewById(R.id.tvBuyRemoveAd);
        View row = a.findViewById(R.id.ll_removeAd);
        // While unpaid, clicking buy leaves the text, clickability, ad row and saved flag as they
        // were.
        buy.performClick();
        idle();
        assertEquals("Buy", buy.getText().toString());
        assertTrue(buy.isClickable() && row.isClickable());
        assertShown(a, R.id.lvAds, View.VISIBLE);
        assertFalse(prefs().getBoolean("KEY_IS_BUY_REMOVE_AD", false));

        // With the paid flag set, the next click on the row takes the purchased path.
        BillingService.setPaid(PurchaseType.REMOVE_AD.name(), true);
        row.performClick();
        // onPurchaseChanged runs at once and hides the ad row; the broadcast then hides its line too.
        assertEquals("Purchased", buy.getText().toString());
        assertFalse(buy.isClickable() || row.isClickable());
        assertShown(a, R.id.lvAds, View.GONE);
        assertShown(a, R.id.lvAdsLine, View.VISIBLE);
        idle();
        assertShown(a, R.id.lvAdsLine, View.GONE);
        assertTrue(prefs().getBoolean("KEY_IS_BUY_REMOVE_AD", false));

        // The saved flag is read when the screen opens again.
        SettingActivity again = start();
        TextView buyAgain = again.findViewById(R.id.tvBuyRemoveAd);
        assertEquals("Purchased", buyAgain.getText().toString());
        assertFalse(buyAgain.isClickable() || again.findViewById(R.id.ll_removeAd).isClickable());
    }

    @Test
    public void purchaseBroadcastMarksPurchasedWhileOpenOnly() {
        // A screen opened and destroyed first shows, at the end, that a destroyed screen no longer
        // reacts to the broadcast.
        ActivityController<SettingActivity> closed = Robolectric.buildActivity(SettingActivity.class).setup();
        closed.pause().stop().destroy();
        SettingActivity a = start();
        TextView buy = a.findViewById(R.id.tvBuyRemoveAd);
        // The hide-ads broadcast alone leaves the buy text unchanged; only the purchase-success
        // broadcast marks it purchased.
        AppBroadcast.send(new Intent(AppBroadcast.ACTION_HIDE_ADS));
        idle();
        assertEquals("Buy", buy.getText().toString());

        AppBroadcast.send(new Intent(AppBroadcast.ACTION_PURCHASE_SUCCESS));
        idle();
        assertEquals("Purchased", buy.getText().toString());
        assertFalse(buy.isClickable() || a.findViewById(R.id.ll_removeAd).isClickable());
        assertShown(a, R.id.lvAds, View.GONE);
        assertShown(a, R.id.lvAdsLine, View.GONE);
        assertEquals("Buy", ((TextView) closed.get().findViewById(R.id.tvBuyRemoveAd)).getText().toString());
    }

    /**
     * Both rows open WebViewActivity with the page passed in the "url" extra.
     */
    @Test
    public void privacyPolicyAndUserAgreementOpenWebView() {
        SettingActivity a = start();
        a.findViewById(R.id.tv_privacy_policy).performClick();
        Intent policy = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), policy.getComponent().getClassName());
        assertEquals("https://www.app.example/privacypolicy/", policy.getStringExtra("url"));
        a.findViewById(R.id.tv_user_agreement).performClick();
        Intent agreement = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals("https://www.app.example/useragreement/", agreement.getStringExtra("url"));
    }

    /**
     * The first screen opens before the ad platform is initialised, the second after it.
     */
    @Test
    public void exitMenuBannerHoldsMockAdOrStaysEmptyWithoutFill() {
        SettingActivity noFill = start();
        LinearLayout ads = noFill.findViewById(R.id.lvAds);
        assertShown(noFill, R.id.lvAds, View.VISIBLE);
        // Without fill the slot stays visible and holds the banner view, but the banner has no
        // children.
        assertEquals(0, ((BannerAdView) ads.getChildAt(0)).getChildCount());

        // Initialising the platform before the second screen opens gives the banner one TextView
        // child when that screen loads its ad.
        AdManager.getInstance().getPlatform("xiaomi").initService(app, "k", true);
        SettingActivity a = start();
        ads = a.findViewById(R.id.lvAds);
        assertShown(a, R.id.lvAds, View.VISIBLE);
        assertShown(a, R.id.lvAdsLine, View.VISIBLE);
        assertEquals(1, ads.getChildCount());
        BannerAdView banner = (BannerAdView) ads.getChildAt(0);
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof TextView);
    }

    @Test
    public void exitMenuOffOrAbsentHidesAdRowAndLine() {
        // The strategies map is private, so reflection swaps in a disabled exit_menu entry for
        // this test.
        Map<String, AdStrategy> strategies = ReflectionHelpers.getField(AdManager.getInstance(), "strategies");
        strategies.put("exit_menu", new AdStrategy(false, "xiaomi", "placeholder-banner"));
        SettingActivity off = start();
        assertShown(off, R.id.lvAds, View.GONE);
        assertShown(off, R.id.lvAdsLine, View.GONE);
        assertEquals(0, ((LinearLayout) off.findViewById(R.id.lvAds)).getChildCount());

        // Re-initialising with another config file covers the case where exit_menu has no strategy
        // at all.
        AdManager.init(app, "absent.json", "tencent", new AdProviderImpl());
        SettingActivity absent = start();
        assertShown(absent, R.id.lvAds, View.GONE);
        assertShown(absent, R.id.lvAdsLine, View.GONE);
    }

    /**
     * The test build's channel hides all eight rows listed here while rating and feedback stay
     * visible.
     */
    @Test
    public void tencentChannelHidesMoreAppsShareAndProRowsAndSharesPlainText() {
        SettingActivity a = start();
        for (int id : new int[]{R.id.tv_moreapp, R.id.line_moreapp, R.id.tv_shareapp, R.id.tvSettingLabel,
                R.id.line_protips, R.id.tv_protips, R.id.ll_buy, R.id.llPGetPro}) {
            assertShown(a, id, View.GONE);
        }
        assertShown(a, R.id.tv_comment, View.VISIBLE);
        assertShown(a, R.id.tv_advice_problem, View.VISIBLE);

        // Outside the Google channel the share entry sends plain text without the share dialog.
        a.findViewById(R.id.tv_shareapp).performClick();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Check this out: " + STORE_LINK, share.getStringExtra(Intent.EXTRA_TEXT));
        // Masking the flags checks that NEW_TASK is set, whatever other flags the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, share.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // No fragment was added, so no share dialog was shown.
        assertTrue(a.getSupportFragmentManager().getFragments().isEmpty());
    }

    /**
     * Opens the same preferences file the activity writes KEY_IS_BUY_REMOVE_AD to.
     */
    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
    }
}
