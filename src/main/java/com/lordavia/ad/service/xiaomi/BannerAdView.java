/*
 * Shows one HTML banner ad inside this view group. Both constructors store the size and ad unit
 * and then request an ad straight away, so loading happens at construction and not through loadAd,
 * which does nothing. The request asks H5BannerAd for one response and builds a view from the
 * first one, using the stored size's width. That view replaces any current children, and a build
 * error clears the children instead. destroy, resume and pause are empty.
 */
package com.lordavia.ad.service.xiaomi;

import ads.xiaomi.res.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lordavia.common.ad.AdLog;
import com.lordavia.common.ad.BannerAdConfig;
import com.lordavia.common.ad.BaseBannerAdView;
import com.xiaomi.ad.AdInfoResponse;
import com.xiaomi.ad.AdListener;
import com.xiaomi.ad.NativeAdNetworkListener;
import com.xiaomi.ad.common.pojo.AdError;
import com.xiaomi.ad.common.pojo.AdEvent;
import com.xiaomi.ad.webView.H5BannerAd;

import java.util.List;

public class BannerAdView extends BaseBannerAdView {

    /**
     * The width is read when a response arrives, not when the request is sent, so a setAdSize call
     * made before that point still changes the built width.
     */
    private BannerAdConfig.AdSize adSize;
    private String adUnitId;

    public BannerAdView(Context context,BannerAdConfig.AdSize adSize,String adUnitId) {
        super(context);
        this.adSize = adSize;
        this.adUnitId = adUnitId;
        initBanner();
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LordaViaBannerAdView);
        // Views inflated from XML always get the BANNER size. The ad unit comes from adUnitId.
        adSize = BannerAdConfig.AdSize.BANNER;
        adUnitId = a.getString(R.styleable.LordaViaBannerAdView_adUnitId);
        a.recycle();
        initBanner();
    }

    private void initBanner() {

        requestBannerAd();
    }

    @Override
    public void setAdSize(BannerAdConfig.AdSize adSize) {
        // Only the stored value changes: a banner that is already shown is not rebuilt, and no new
        // request is sent.
        this.adSize = adSize;
    }

    @Override
    public void loadAd() {

    }

    private void requestBannerAd(){
        AdLog.info("BannerAdView createAdMobView adUnitId:"+adUnitId);
        // final so that the nested listeners can use the same ad object to build the view from the
        // response it returned.
        final  H5BannerAd  bannerAd = new H5BannerAd(getContext().getApplicationContext());
        //传入需要获取广告的位置id，最大返回条数
        bannerAd.requestAd(adUnitId, 1, new NativeAdNetworkListener() {
            @Override
            public void onNativeInfoFail(AdError e) {
                AdLog.info("BannerAdView onNativeInfoFail e : " + e);
            }
            @Override
            public void onNativeInfoSuccess(List<AdInfoResponse> responses) {
                //获取广告成功，可根据需要处理广告
                AdLog.info("BannerAdView onNativeInfoSuccess mAdSize.getWidth():"+adSize.getWidth());
                // Only the first response is used, which matches the cap of one set on the
                // request.
                AdInfoResponse responseData = responses.get(0);
                bannerAd.buildViewAync(responseData, adSize.getWidth(), new AdListener() {

                    @Override
                    public void onViewCreated(View view) {
                        AdLog.info("BannerAdView onViewCreated view:"+view);
                        // Earlier children are cleared first, so a repeated success still leaves
                        // exactly one banner in the view.
                        removeAllViews();
                        addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }

                    @Override
                    public void onAdError(AdError adError) {
                        AdLog.info("BannerAdView error : remove all views adError:"+adError);
                        // On a build error the view is left empty and nothing is retried.
                        removeAllViews();
                    }

                    @Override
                    public void onAdEvent(AdEvent adEvent) {
                        AdLog.debug("BannerAdView onAdEvent AdEvent :"+adEvent);
                        // Event types are only logged, with the meanings given in the log text;
                        // nothing is forwarded.
                        if (adEvent.mType == 1) {
                            AdLog.debug("BannerAdView ad has been clicked!");
                        } else if (adEvent.mType == 2) {
                            AdLog.debug("BannerAdView x button has been clicked!");
                        }else if(adEvent.mType==0){
                            AdLog.debug("BannerAdView ad has been showed!");
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        AdLog.debug("BannerAdView onAdLoaded  ");
                    }
                });
            }
        });
    }


    @Override
    public void destroy() {
    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

}
