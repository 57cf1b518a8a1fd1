package com.lordavia.djmixer.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.billing.BillingService;
import com.lordavia.common.ad.NativeAdProvider;
import com.lordavia.common.ad.model.NativeAdItem;
import com.lordavia.core.AdBaseApplication;
import com.lordavia.djmixer.AppConstants;
import com.lordavia.djmixer.application.MyApp;
import com.lordavia.djmixer.billing.PurchaseType;
import com.lordavia.djmixer.util.AppBroadcast;

/**
 * Base of the app's screens: the app's preferences, the floating native ad and in-app purchases.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String KEY_IS_BUY_REMOVE_AD = "KEY_IS_BUY_REMOVE_AD";

    public SharedPreferences getAppPreferences() {
        return getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Puts the "float" placement's native ad into the container, unless ads are off for the
     * channel or were bought away.
     */
    protected void showFloatAd(final ViewGroup container) {
        if (container == null || !((AdBaseApplication) getApplication()).isAdsEnabled() || !MyApp.shouldShowAds()) {
            return;
        }
        AdStrategy strategy = AdManager.getInstance().getStrategy("float");
        if (strategy == null || !strategy.isShow()) {
            return;
        }
        NativeAdProvider provider = AdManager.getInstance().getNativeAdProvider(strategy.getPlatform());
        if (provider == null) {
            return;
        }
        View adView = provider.getAdView(new NativeAdItem(strategy.getUnitId()), new NativeAdProvider.Callback() {
            @Override
            public void onAdLoaded(View view) {
                if (!isFinishing()) {
                    putAdView(container, view);
                }
            }

            @Override
            public void onAdFailed() {
            }
        });
        if (adView != null) {
            putAdView(container, adView);
        }
    }

    private static void putAdView(ViewGroup container, View adView) {
        // A cached ad view may still sit in another screen's container.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.removeAllViews();
        container.addView(adView);
    }

    /**
     * Hands the purchase to the store; only when it reports paid is the purchase stored, announced
     * and passed to onPurchaseChanged.
     */
    protected void purchase(final PurchaseType type) {
        BillingService.purchase(this, type.name(), new BillingService.PurchaseListener() {
            @Override
            public void onPurchaseResult(String item, boolean paid) {
                if (!paid) {
                    return;
                }
                if (type == PurchaseType.REMOVE_AD) {
                    getAppPreferences().edit().putBoolean(KEY_IS_BUY_REMOVE_AD, true).apply();
                }
                AppBroadcast.send(new Intent(AppBroadcast.ACTION_PURCHASE_SUCCESS));
                onPurchaseChanged(type);
            }
        });
    }

    protected void onPurchaseChanged(PurchaseType type) {
    }
}
