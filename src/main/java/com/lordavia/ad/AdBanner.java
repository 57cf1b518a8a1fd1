package com.lordavia.ad;

import android.view.ViewGroup;

import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.common.ad.BaseBannerAdView;

/**
 * A banner placement: puts its platform's banner view into a container and forwards the
 * lifecycle to it.
 */
public class AdBanner {

    private final AdStrategy strategy;
    private BaseBannerAdView bannerView;

    AdBanner(AdStrategy strategy) {
        this.strategy = strategy;
    }

    /**
     * Nothing is added when the strategy's platform is not enabled.
     */
    public void show(ViewGroup container) {
        bannerView = AdManager.getInstance().createBannerView(strategy.getPlatform(), container.getContext(), strategy.getUnitId());
        if (bannerView != null) {
            container.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            bannerView.loadAd();
        }
    }

    public void resume() {
        if (bannerView != null) {
            bannerView.resume();
        }
    }

    public void pause() {
        if (bannerView != null) {
            bannerView.pause();
        }
    }

    public void destroy() {
        if (bannerView != null) {
            bannerView.destroy();
            if (bannerView.getParent() != null) {
                ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            }
            bannerView = null;
        }
    }
}
