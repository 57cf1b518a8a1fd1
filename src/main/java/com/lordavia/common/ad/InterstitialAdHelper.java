/*
 * Listener for interstitial load state, skips and clicks.
 */
package com.lordavia.common.ad;

public class InterstitialAdHelper {

    public interface Listener {

        void onLoadStateChanged(boolean loaded);

        void onAdSkipped();

        void onAdClicked();
    }
}
