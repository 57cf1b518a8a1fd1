/*
 * Base LinearLayout for a platform's banner. AdBanner adds it to a container, calls loadAd,
 * forwards resume and pause, and calls destroy before detaching it.
 */
package com.lordavia.common.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A banner slot of one platform: holds the platform's ad view.
 */
public abstract class BaseBannerAdView extends LinearLayout {

    public BaseBannerAdView(Context context) {
        super(context);
    }

    public BaseBannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void setAdSize(BannerAdConfig.AdSize adSize);

    public abstract void loadAd();

    public abstract void destroy();

    public abstract void resume();

    public abstract void pause();
}
