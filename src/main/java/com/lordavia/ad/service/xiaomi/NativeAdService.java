/*
 * Serves native feed ad views for NativeAdItem entries. The entries are kept in a list, matched
 * with contains and indexOf, so item equality decides reuse. getAdView returns a view already
 * built for a stored item, and for a stored item it also starts a new request that can later
 * replace or clear that view. Otherwise it returns null, and the view arrives later through the
 * item's callback. requestFeedAd asks CustomNewsFeedAd for one ad, builds its view from a layout
 * description made by buildFeedJson, stores the view on the item, and calls the callback once
 * before clearing it.
 */
package com.lordavia.ad.service.xiaomi;

import ads.xiaomi.res.R;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.lordavia.common.ad.AdLog;
import com.lordavia.common.ad.NativeAdProvider;
import com.lordavia.common.ad.model.NativeAdItem;
import com.xiaomi.ad.AdInfoResponse;
import com.xiaomi.ad.AdListener;
import com.xiaomi.ad.NativeAdNetworkListener;
import com.xiaomi.ad.common.pojo.AdError;
import com.xiaomi.ad.common.pojo.AdEvent;
import com.xiaomi.ad.newsFeed.CustomNewsFeedAd;
import com.xiaomi.ad.newsFeed.CustomNewsFeedJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NativeAdService implements NativeAdProvider {

    private final boolean installApp;


    private static String TAG ="NativeAdService" ;
    private Handler handler;
    private Context context;
    /**
     * Items are only ever added to this list, never removed, in this class.
     */
    private List<NativeAdItem> adList = new ArrayList<>();
    public NativeAdService(Boolean installApp, Context context){
        this.handler = new Handler(Looper.getMainLooper());
        this.installApp = installApp;
        this.context = context;
    }
    @Override
    public void addInitAd(NativeAdItem nativeAd) {
        // Duplicates by equals are skipped, so the first instance added stays the stored one.
        if(!adList.contains(nativeAd)){
            adList.add(nativeAd);
        }
    }

    @Override
    public View getAdView(NativeAdItem nativeAd, final NativeAdProvider.Callback cb){
        if(adList.contains(nativeAd)){
            // Switches to the stored instance, so the cached view and callback used are those of
            // the item first added, not of the argument.
            nativeAd = adList.get(adList.indexOf(nativeAd));
            View adView = nativeAd.getAdView();
            // A refresh request is started before the cached view is returned; its result lands on
            // the stored item for later calls.
            requestFeedAd(nativeAd);//单方面请求
            if(adView!=null){
                return adView;
            }
            // The caller's callback is attached only when no view is cached; a cached view is
            // returned without touching the callback.
            nativeAd.setCallback(cb);

        }else{
            nativeAd.setCallback(cb);
            adList.add(nativeAd);
            requestFeedAd(nativeAd);
        }
        // null means the view is still pending and will be delivered through the callback that was
        // just set.
        return null;

    }

    public void removeLordaviaNativeADListener(NativeAdItem nativeAd) {
        // The request keeps running without a callback, and a successful view is still stored on
        // the item for a later getAdView call.
        nativeAd.setCallback(null);
    }


    /**
     * 请求广告，同时内部持有的本实例的一个广告引用。
     */
    private void requestFeedAd(final NativeAdItem nativeAd) {
        // A new ad object is made for each request and captured by the listeners below, which need
        // it to build the view.
        final CustomNewsFeedAd customNewsFeedAd = new CustomNewsFeedAd(context);
        try {
            //传入需要获取广告的位置id，最大返回条数
            customNewsFeedAd.requestAd(nativeAd.getAdUnitId(), 1, new NativeAdNetworkListener() {
                @Override
                public void onNativeInfoFail(AdError e) {
                    //获取广告失败，可根据需要处理广告
                    AdLog.verbose(TAG,"onNativeInfoFail e : " + e);
                    if(nativeAd.getCallback()!=null){
                        nativeAd.getCallback().onAdFailed();
                    }
                    // The callback is consumed and the view is cleared, so a later getAdView call
                    // does not return a view from an earlier success.
                    nativeAd.setCallback(null);
                    nativeAd.setLoading(false);
                    nativeAd.setAdView(null);
                }
                @Override
                public void onNativeInfoSuccess(List<AdInfoResponse> responses) {
                    //获取广告成功，可根据需要处理广告
                    for (int i = 0; i < responses.size(); i++) {
                        final AdInfoResponse responseData = responses.get( i);
                        //渲染广告
                        customNewsFeedAd.buildViewAync(responseData, buildInstallJson(), new AdListener() {
                            @Override
                            public void onViewCreated(View view) {
                                AdLog.verbose(TAG,"onViewCreated");
                                nativeAd.setAdView(view);
                                if(nativeAd.getCallback()!=null){
                                    nativeAd.getCallback().onAdLoaded(nativeAd.getAdView());
                                    // Cleared after one delivery, so later successes only update
                                    // the stored view.
                                    nativeAd.setCallback(null);
                                    nativeAd.setLoading(false);
                                }else{
                                    nativeAd.setLoading(false);
                                }

                            }

                            @Override
                            public void onAdError(AdError adError) {
                                AdLog.verbose(TAG,"error : remove all views");
                                if(nativeAd.getCallback()!=null){
                                    nativeAd.getCallback().onAdFailed();
                                }
                                nativeAd.setCallback(null);
                                nativeAd.setLoading(false);
                                nativeAd.setAdView(null);
                            }

                            @Override
                            public void onAdEvent(AdEvent adEvent) {
                                // Events are only logged, with the meanings the log text gives;
                                // none are forwarded to the item.
                                if (adEvent.mType == 1) {
                                    Log.d(TAG, "ad has been clicked!");
                                } else if (adEvent.mType == 2) {
                                    Log.d(TAG, "x button has been clicked!");
                                }else if(adEvent.mType == 0){
                                    Log.d(TAG, "ad has been showed!");
                                }else if(adEvent.mType == 6){
                                    Log.d(TAG, "install button has been clicked");
                                }
                            }

                            @Override
                            public void onAdLoaded() {
                                Log.d(TAG, "onAdLoaded");
                            }
                        });
                    }
                }

            });
        } catch (Exception e) {
            // An exception thrown while sending the request is only printed: the item's callback
            // is not told, and its loading state is left as it was.
            e.printStackTrace();
        }
    }

    /**
     * Uses the install-app layout when the service was built with installApp.
     */
    private JSONObject buildInstallJson(){
        // The layout choice is fixed by the installApp flag given to the constructor, for every
        // request.
        return buildFeedJson(installApp);
    }


    //选择是否下载应用，控制本函数返回格式
    private JSONObject  buildFeedJson(boolean isInstallApp) {
        // Stays null if building throws, and null is then what buildViewAync receives.
        JSONObject customAdJsonObject = null;

        try {
            CustomNewsFeedJson.Builder builder = new CustomNewsFeedJson.Builder(1);
            ArrayList<Integer> smallImageIds = new ArrayList<Integer>();
            CustomNewsFeedJson customNewsFeedJson;
            // The install layout uses the icon as its small image and adds an install button id;
            // the plain layout uses small_pic and has no install id.
            if (isInstallApp) {
                smallImageIds.add(R.id.icon);
                customNewsFeedJson = builder.
                        setTitleId(R.id.title).
                        setPopularizeId(R.id.popularize).
                        setLayoutId(R.layout.custom_sample_small_app_ad_layout).//设定布局文件
                        setIsInstallApp(isInstallApp).
                        setSumaryId(R.id.summary).
                        setSmallImageIds(smallImageIds).
                        setInstallId(R.id.install).
                        build();
            } else {
                smallImageIds.add(R.id.small_pic);
                customNewsFeedJson = builder.
                        setTitleId(R.id.title).
                        setPopularizeId(R.id.popularize).
                        setLayoutId(R.layout.custom_sample_small_ad_layout).
                        setIsInstallApp(isInstallApp).
                        setSumaryId(R.id.summary).
                        setSmallImageIds(smallImageIds).
                        build();
            }
            customAdJsonObject = customNewsFeedJson.toJsonObject();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return customAdJsonObject;
    }


}
