// Stand-in for the xiaomi ad SDK, which cannot be had here: a splash ad. With mock ads on, a
// placeholder view is put into the container, stays for SHOW_MS, then is removed and dismissed.
package com.xiaomi.ad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class SplashAd {

    static final long SHOW_MS = 3000;

    private final Context context;
    private final ViewGroup container;
    private final SplashAdListener listener;

    public SplashAd(Context context, ViewGroup container, SplashAdListener listener) {
        this.context = context;
        this.container = container;
        this.listener = listener;
    }

    public void requestAd(final String adUnitId) {
        final boolean fill = AdSdk.fills();
        MockAds.post(new Runnable() {
            @Override
            public void run() {
                if (!fill) {
                    listener.onAdFailed(MockAds.NO_FILL);
                    return;
                }
                final View view = MockAds.placeholderView(context, new AdInfoResponse(adUnitId));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onAdClick();
                    }
                });
                container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                listener.onAdPresent();
                MockAds.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        container.removeView(view);
                        listener.onAdDismissed();
                    }
                }, SHOW_MS);
            }
        });
    }
}
