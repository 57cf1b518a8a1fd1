package com.lordavia.ad.strategy;

/**
 * What the ad configuration says for one placement: whether it shows, on which platform and with
 * which ad unit id.
 */
public class AdStrategy {

    private final boolean show;
    private final String platform;
    private final String unitId;

    public AdStrategy(boolean show, String platform, String unitId) {
        this.show = show;
        this.platform = platform;
        this.unitId = unitId;
    }

    public boolean isShow() {
        return show;
    }

    public String getPlatform() {
        return platform;
    }

    public String getUnitId() {
        return unitId;
    }
}
