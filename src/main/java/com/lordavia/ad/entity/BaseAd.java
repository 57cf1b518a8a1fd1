/*
 * Holds a loaded ad's platform name, fixed at construction, and a shown flag that starts false.
 */
package com.lordavia.ad.entity;

/**
 * A loaded ad of one platform.
 */
public class BaseAd {

    private final String platform;
    private boolean shown;

    public BaseAd(String platform) {
        this.platform = platform;
    }

    public String getPlatform() {
        return platform;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }
}
