package com.lordavia.common.ad;

import android.view.View;

import com.lordavia.common.ad.model.NativeAdItem;

public interface NativeAdProvider {

    void addInitAd(NativeAdItem nativeAd);

    /**
     * Returns the ad's view when one is ready, otherwise null and the view goes to cb later.
     */
    View getAdView(NativeAdItem nativeAd, Callback cb);

    interface Callback {

        void onAdLoaded(View view);

        void onAdFailed();
    }
}
