/*
 * Adds to BaseAd a fixed click URL, a click type and one replaceable listener. The ad never calls
 * the listener itself; its owner, such as SplashAd, invokes onAdShown, onAdClicked and the rest. A
 * null listener means nobody is told.
 */
package com.lordavia.ad.entity;

/**
 * An ad that reports what happens to it (shown, clicked, skipped, closed, failed) to its listener.
 */
public class InteractiveAd extends BaseAd implements ClickableAd {

    private final String clickUrl;
    private AdListener adListener;
    private int clickType;

    public InteractiveAd(String platform, String clickUrl) {
        super(platform);
        this.clickUrl = clickUrl;
    }

    @Override
    public void setClickType(int clickType) {
        this.clickType = clickType;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public interface AdListener {

        void onAdClosed();

        void onAdClicked();

        void onAdError(String error);

        void onAdShown();

        void onAdSkipped();
    }
}
