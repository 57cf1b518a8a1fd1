package com.lordavia.common.ad.model;

import android.view.View;

import com.lordavia.common.ad.NativeAdProvider;

/**
 * One native ad slot: its ad unit id, the last view built for it, the callback waiting for a
 * view and whether a request is running. Items are equal when their ad unit ids are.
 */
public class NativeAdItem {

    private final String adUnitId;
    private View adView;
    private NativeAdProvider.Callback callback;
    private boolean loading;

    public NativeAdItem(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public View getAdView() {
        return adView;
    }

    public void setAdView(View adView) {
        this.adView = adView;
    }

    public NativeAdProvider.Callback getCallback() {
        return callback;
    }

    public void setCallback(NativeAdProvider.Callback callback) {
        this.callback = callback;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NativeAdItem)) return false;
        String other = ((NativeAdItem) o).adUnitId;
        return adUnitId == null ? other == null : adUnitId.equals(other);
    }

    @Override
    public int hashCode() {
        return adUnitId == null ? 0 : adUnitId.hashCode();
    }
}
