/*
 * A platform's interstitial ad: set up, register a listener, show, and release when the activity
 * is destroyed.
 */
package com.lordavia.common.ad;

import android.app.Activity;

public interface InterstitialAdProvider {

    void initInterstitialAd();

    void initAd(Activity activity);

    void registerInterstitialAdListener(Activity activity, InterstitialAdHelper.Listener listener);

    void showAd(Activity activity);

    void showLoadedAd(Activity activity);

    void activityDestroy(Activity activity);
}
