// Stand-in for the xiaomi ad SDK, which cannot be had here: an interstitial ad. With mock ads on, a
// request makes it ready; show() puts the placeholder view in a dialog over the activity.
package com.xiaomi.ad.Interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.xiaomi.ad.AdInfoResponse;
import com.xiaomi.ad.AdListener;
import com.xiaomi.ad.MockAds;
import com.xiaomi.ad.NativeAdNetworkListener;
import com.xiaomi.ad.common.pojo.AdError;
import com.xiaomi.ad.common.pojo.AdEvent;

import java.util.List;

public class InterstitialAd {

    private final Activity activity;
    private AdListener listener;
    private View adView;

    public InterstitialAd(Context context, Activity activity) {
        this.activity = activity;
    }

    public boolean isReady() {
        return adView != null;
    }

    public void requestAd(String adUnitId, final AdListener listener) {
        this.listener = listener;
        MockAds.answer(adUnitId, new NativeAdNetworkListener() {
            @Override
            public void onNativeInfoFail(AdError adError) {
                listener.onAdError(adError);
            }

            @Override
            public void onNativeInfoSuccess(List<AdInfoResponse> responses) {
                adView = MockAds.placeholderView(activity, responses.get(0));
                MockAds.deliverView(adView, listener);
            }
        });
    }

    /**
     * Shows the ready ad once; closing the dialog reports a skip.
     */
    public void show() {
        if (adView == null) {
            return;
        }
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(adView);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                listener.onAdEvent(new AdEvent(AdEvent.TYPE_SKIP));
            }
        });
        adView = null;
        dialog.show();
        listener.onAdEvent(new AdEvent(AdEvent.TYPE_VIEW));
    }
}
