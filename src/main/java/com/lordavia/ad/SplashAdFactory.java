/*
 * Gives code outside the package a SplashAd, whose constructor is package-private.
 */
package com.lordavia.ad;

import com.lordavia.ad.strategy.AdStrategy;

public class SplashAdFactory {

    public static SplashAd create(AdStrategy strategy) {
        return new SplashAd(strategy);
    }
}
