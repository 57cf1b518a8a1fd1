/*
 * Settings screen that builds its rows in onCreate, shows an "exit_menu" strategy ad in a list
 * area plus a float ad, and routes every row tap through one onClick switch to store pages,
 * sharing, a feedback email, a remove-ad purchase or web pages. The remove-ad row starts from a
 * flag in SharedPreferences and is later updated either by a purchase-success broadcast or by
 * onPurchaseChanged. The receiver is registered in onCreate and unregistered in onDestroy, and the
 * banner's resume, pause and destroy follow the activity lifecycle.
 */
package com.lordavia.djmixer.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordavia.ad.AdBanner;
import com.lordavia.ad.AdBannerFactory;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.djmixer.AppConstants;
import com.lordavia.djmixer.R;
import com.lordavia.djmixer.application.MyApp;
import com.lordavia.djmixer.billing.PurchaseType;
import com.lordavia.djmixer.share.ShareDialogFragment;
import com.lordavia.djmixer.util.AppBroadcast;
import com.lordavia.common.market.MarketLauncher;
import com.lordavia.minionscore.utils.LogUtils;
import com.lordavia.userdatacollection.core.utils.WebViewActivity;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set to true in onDestroy after the receiver is unregistered and before the banner is
     * destroyed.
     */
    private boolean destroyed = false;

    private SharedPreferences prefs;
    private AdBanner adBanner;
    ViewGroup adContainer;
    private LinearLayout adsLayout;
    private View adsLine;
    private View settingLabel;

    private LinearLayout buyLayout;
    private TextView commentText;
    private TextView protipsText;
    private TextView removeAdButton;
    private View protipsLine;
    private View removeAdLayout;

    /**
     * Runs on the purchase-success broadcast: shows the purchased label, makes both the button and
     * its row unclickable so another tap cannot start a second purchase, and hides the ad list and
     * its divider.
     */
    private BroadcastReceiver purchaseReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onCreate passes only this action, so this check is the only
            // branch taken.
            if (intent.getAction().equals(AppBroadcast.ACTION_PURCHASE_SUCCESS)) {
                removeAdButton.setText(R.string.mall_purchased);
                removeAdButton.setClickable(false);
                removeAdLayout.setClickable(false);
                adsLayout.setVisibility(View.GONE);
                adsLine.setVisibility(View.GONE);
            }
        }
    };

    private View adDivider;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Must be assigned before initViews, which reads the remove-ad flag from these prefs.
        prefs = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);
        initViews();
        adContainer = findViewById(R.id.floatAd);
        showFloatAd(adContainer);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Registered after initViews so the receiver always finds its views set; the matching
        // unregister is in onDestroy.
        AppBroadcast.register(purchaseReceiver, new IntentFilter(AppBroadcast.ACTION_PURCHASE_SUCCESS));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // adBanner stays null when showExitAd hid the ad area, so every lifecycle call is guarded.
        if (adBanner != null) {
            adBanner.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adBanner != null) {
            adBanner.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered first so no broadcast reaches the views while the activity is being torn
        // down.
        AppBroadcast.unregister(purchaseReceiver);
        destroyed = true;
        if (adBanner != null) {
            adBanner.destroy();
        }
    }

    /**
     * 根据广告策略显示或隐藏设置页广告
     */
    private void showExitAd() {
        // A null strategy and a strategy whose isShow() is false are handled the same way: both
        // hide the area and leave adBanner null.
        AdStrategy adStrategy = AdManager.getInstance().getStrategy("exit_menu");
        if (adStrategy != null && adStrategy.isShow()) {
            adsLayout.setVisibility(View.VISIBLE);
            adsLine.setVisibility(View.VISIBLE);
            adBanner = AdBannerFactory.create(adStrategy);
            adBanner.show(adsLayout);
        } else {
            adsLayout.setVisibility(View.GONE);
            adsLine.setVisibility(View.GONE);
        }
    }

    /**
     * adsLayout and adsLine are looked up before showExitAd runs, because that method changes
     * their visibility.
     */
    private void initViews() {
        adsLayout = findViewById(R.id.lvAds);
        adsLine = findViewById(R.id.lvAdsLine);
        showExitAd();
        buyLayout = findViewById(R.id.ll_buy);
        commentText = findViewById(R.id.tv_comment);
        protipsText = findViewById(R.id.tv_protips);
        protipsLine = findViewById(R.id.line_protips);
        settingLabel = findViewById(R.id.tvSettingLabel);
        removeAdButton = findViewById(R.id.tvBuyRemoveAd);
        removeAdButton.setOnClickListener(this);
        removeAdLayout = findViewById(R.id.ll_removeAd);
        removeAdLayout.setOnClickListener(this);
        // The flag defaults to false, so with no stored value the remove-ad row stays clickable.
        if (prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false)) {
            removeAdButton.setText(R.string.mall_purchased);
            removeAdButton.setClickable(false);
            removeAdLayout.setClickable(false);
        }
        commentText.setOnClickListener(this);

        View llPGetPro = findViewById(R.id.llPGetPro);
        llPGetPro.setOnClickListener(this);
        protipsText.setOnClickListener(this);
        View moreAppTv = findViewById(R.id.tv_moreapp);
        moreAppTv.setOnClickListener(this);
        View shareAppTv = findViewById(R.id.tv_shareapp);
        shareAppTv.setOnClickListener(this);
        findViewById(R.id.tv_advice_problem).setOnClickListener(this);
        // Non-Google channels lose the more-apps and share rows; the next check also hides the pro
        // rows for them.
        if (MyApp.isNotGoogleChannel()) {
            moreAppTv.setVisibility(View.GONE);
            findViewById(R.id.line_moreapp).setVisibility(View.GONE);
            shareAppTv.setVisibility(View.GONE);
        }
        // Pro builds and non-Google channels both hide the settings label, the pro tips and the
        // buy and get-pro rows.
        if (MyApp.isGooglePro() || MyApp.isNotGoogleChannel()) {
            settingLabel.setVisibility(View.GONE);
            protipsLine.setVisibility(View.GONE);
            protipsText.setVisibility(View.GONE);
            buyLayout.setVisibility(View.GONE);
            llPGetPro.setVisibility(View.GONE);
        }
        findViewById(R.id.tv_privacy_policy).setOnClickListener(this);
        findViewById(R.id.tv_user_agreement).setOnClickListener(this);
    }

    /**
     * Dispatches on the tapped view's id; an id matching no branch does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_comment) {
            MarketLauncher.rateApp(this);
        } else if (v.getId() == R.id.llPGetPro) {
            MarketLauncher.openAppDetails(this, "com.lordavia.djmixerplayer.pro");
        } else if (v.getId() == R.id.tv_protips) {
            MarketLauncher.openDeveloperSite(this);
        } else if (v.getId() == R.id.tv_advice_problem) {
            sendAdviceEmail();
        } else if (v.getId() == R.id.tv_moreapp) {
            MarketLauncher.openMiKiteSearch(this);
        } else if (v.getId() == R.id.tv_shareapp) {
            // Outside Google channels, sharing sends plain text built from share_content with the
            // app-details URL filled in; otherwise the share dialog fragment is shown.
            if (MyApp.isNotGoogleChannel()){
                Intent shareApp = new Intent(Intent.ACTION_SEND);
                shareApp.setType("text/plain");
                shareApp.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_content, MarketLauncher.getAppDetailsUrl(this)));
                shareApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(shareApp);
            } else {
                ShareDialogFragment.newInstance().show(getSupportFragmentManager(), "ShareDialogFragment");
            }
        } else if (v.getId() == R.id.ll_removeAd || v.getId() == R.id.tvBuyRemoveAd) {
            purchase(PurchaseType.REMOVE_AD);
        } else if (v.getId() == R.id.tv_privacy_policy) {
            WebViewActivity.start(this, "https://www.app.example/privacypolicy/");
        } else if (v.getId() == R.id.tv_user_agreement) {
            WebViewActivity.start(this, "https://www.app.example/useragreement/");
        }
    }

    /**
     * Only REMOVE_AD updates the row and hides the ad list here; every type is still passed to the
     * superclass first.
     */
    @Override
    protected void onPurchaseChanged(PurchaseType type) {
        super.onPurchaseChanged(type);
        if (type == PurchaseType.REMOVE_AD) {
            removeAdButton.setText(R.string.mall_purchased);
            removeAdButton.setClickable(false);
            removeAdLayout.setClickable(false);
            adsLayout.setVisibility(View.GONE);
        }
    }

    private void sendAdviceEmail() {
        // ACTION_SENDTO with a mailto URI limits the matching apps to email clients.
        Uri uri = Uri.parse("mailto:feedback@mail.example");
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.advice_problem));

        // The body is the device-info block followed by the localized request to describe the
        // problem.
        String content = buildDeviceInfo();
        content += getString(R.string.prease_describe_adviceandproblem);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.error("mailToQuestion error.", e);
        }
    }

    /**
     * Builds key=value lines, for example
     * "ANDROID_VERSION=13\nAPP_VERSION_NAME=1.2\nAPP_NAME=<label>\nBRAND=...\nPHONE_MODEL=...\n".
     */
    private String buildDeviceInfo() {
        StringBuilder deviceInfoBuilder = new StringBuilder();
        deviceInfoBuilder.append("ANDROID_VERSION=").append(Build.VERSION.RELEASE).append("\n");
        deviceInfoBuilder.append("APP_VERSION_NAME=");
        try {
            PackageManager pm = getPackageManager();
            PackageInfo info;
            info = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            deviceInfoBuilder.append(info.versionName)
                    .append("\nAPP_NAME=")
                    .append(getString(info.applicationInfo.labelRes));
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        // Ends the version line, or the APP_NAME line, whether or not the lookup succeeded.
        deviceInfoBuilder.append("\n");
        deviceInfoBuilder.append("BRAND=").append(Build.BRAND).append("\n");
        deviceInfoBuilder.append("PHONE_MODEL=").append(Build.MODEL).append("\n");
        return deviceInfoBuilder.toString();
    }
}
