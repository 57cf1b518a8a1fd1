// Stand-in for the xiaomi ad SDK, which cannot be had here: a banner ad: the placeholder view.
package com.xiaomi.ad.webView;

import android.content.Context;

import com.xiaomi.ad.AdInfoResponse;
import com.xiaomi.ad.AdListener;
import com.xiaomi.ad.MockAds;
import com.xiaomi.ad.NativeAdNetworkListener;

public class H5BannerAd {

    private final Context context;

    public H5BannerAd(Context context) {
        this.context = context;
    }

    /**
     * Answers at most one ad whatever count is asked for.
     */
    public void requestAd(String adUnitId, int count, NativeAdNetworkListener listener) {
        MockAds.answer(adUnitId, listener);
    }

    public void buildViewAync(AdInfoResponse response, int width, AdListener listener) {
        MockAds.deliverView(MockAds.placeholderView(context, response), listener);
    }
}
