// Stand-in for the xiaomi ad SDK, which cannot be had here: one ad answered to a request.
package com.xiaomi.ad;

public class AdInfoResponse {

    private final String adUnitId;

    public AdInfoResponse(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getTitle() {
        return "Ad " + adUnitId;
    }
}
