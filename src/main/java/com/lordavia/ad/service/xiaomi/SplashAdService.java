/*
 * Shows a splash ad in the given container. Each showSplashAd call creates a new SplashAd with the
 * context from construction and the container, then requests it for the stored ad unit. The
 * present, click, dismiss and failure callbacks are logged and passed one by one to the caller's
 * listener. A null listener is allowed, and then the callbacks are only logged.
 */
package com.lordavia.ad.service.xiaomi;

import android.content.Context;
import android.view.ViewGroup;

import com.lordavia.common.ad.AdLog;
import com.lordavia.common.ad.SplashAdProvider;
import com.xiaomi.ad.SplashAd;
import com.xiaomi.ad.SplashAdListener;

public class SplashAdService implements SplashAdProvider {

    private Context context;
    private final String adUnitId;

    public SplashAdService(Context context,String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    @Override
    public void showSplashAd(final ViewGroup viewGroup, final SplashAdProvider.Listener listener) {
        // The SplashAd is a local variable, so this service keeps no reference to it after the
        // request is sent.
        SplashAd splashAd = new SplashAd(context, viewGroup, new SplashAdListener() {
            @Override
            public void onAdPresent() {
                //开屏页填充成功回调
                AdLog.debug("onAdPresent");
                if(listener!=null){
                    listener.onAdPresent();
                }

            }
            @Override
            public void onAdClick() {
                //开屏页点击回调
                AdLog.debug("onAdClick");
                if(listener!=null){
                    listener.onAdClick();
                }
            }
            @Override
            public void onAdDismissed() {
                //开屏页消失回调
                AdLog.debug("onAdDismissed");
                if(listener!=null){
                    listener.onAdDismissed();
                }
            }
            @Override
            public void onAdFailed(String s) {
                //开屏页加载失败回调  s是失败的原因
                AdLog.debug("onAdFailed :"+s);
                if(listener!=null){
                    // The failure reason string is passed to the listener unchanged.
                    listener.onAdFailed(s);
                }
            }
        });
        splashAd.requestAd(this.adUnitId);
    }
}
