/*
 * Gives code outside the package an AdBanner, whose constructor is package-private.
 */
package com.lordavia.ad;

import com.lordavia.ad.strategy.AdStrategy;

public class AdBannerFactory {

    public static AdBanner create(AdStrategy strategy) {
        return new AdBanner(strategy);
    }
}
