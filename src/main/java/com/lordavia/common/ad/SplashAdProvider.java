/*
 * Shows a platform's splash ad in a container and reports presentation, clicks, dismissal and
 * failure.
 */
package com.lordavia.common.ad;

import android.view.ViewGroup;

public interface SplashAdProvider {

    void showSplashAd(ViewGroup viewGroup, Listener listener);

    interface Listener {

        void onAdPresent();

        void onAdClick();

        void onAdDismissed();

        void onAdFailed(String reason);
    }
}
