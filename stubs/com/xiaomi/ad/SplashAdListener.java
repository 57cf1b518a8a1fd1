// Stand-in for the xiaomi ad SDK, which cannot be had here: events of a splash ad.
package com.xiaomi.ad;

public interface SplashAdListener {

    void onAdPresent();

    void onAdClick();

    void onAdDismissed();

    void onAdFailed(String reason);
}
