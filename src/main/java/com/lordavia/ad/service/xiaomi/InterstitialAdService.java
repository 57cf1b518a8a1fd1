/*
 * Keeps one interstitial ad object and one listener for each Activity, in two maps that initAd,
 * registerInterstitialAdListener and activityDestroy fill and clear. initAd must run for an
 * activity before showAd or showLoadedAd, because loading and showing do nothing when no ad is
 * stored. showAd shows at once if a load already succeeded; otherwise it sets showWhenLoaded and
 * starts a load. When the request listener reports the view created, notifyLoadState informs the
 * registered listener and shows the pending ad. The adLoaded, showWhenLoaded and loading flags are
 * shared by all activities, not kept per activity.
 */
package com.lordavia.ad.service.xiaomi;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.lordavia.common.ad.AdLog;
import com.lordavia.common.ad.InterstitialAdHelper;
import com.lordavia.common.ad.InterstitialAdProvider;
import com.xiaomi.ad.AdListener;
import com.xiaomi.ad.Interstitial.InterstitialAd;
import com.xiaomi.ad.common.pojo.AdError;
import com.xiaomi.ad.common.pojo.AdEvent;

import java.util.HashMap;
import java.util.Map;

public class InterstitialAdService implements InterstitialAdProvider {

    private static String TAG = "InterstitialAd";

    /**
     * Entries hold the Activity as a key until activityDestroy removes them.
     */
    private Map<Activity, InterstitialAd> adsByActivity = new HashMap<>();
    private Handler handler;
    private Map<Activity,InterstitialAdHelper.Listener> listenersByActivity = new HashMap<>();
    private Context context;
    private final String adUnitId;
    private boolean adLoaded = false;//广告是否已经加载成功
    private boolean showWhenLoaded = false;//加载成功后需要显示
    private  boolean loading = false;//正在加载
    private int retryCount = 1;//重试次数，大于0不再重试

    public InterstitialAdService (Context context , String adUnitId) {
        this.handler = new Handler(Looper.getMainLooper());
        this.context = context;
        this.adUnitId = adUnitId;

    }

    @Override
    public void initInterstitialAd() {

    }
    @Override
    public void showLoadedAd(Activity activity) {
        // Does nothing when initAd was never called for this activity.
        if (adsByActivity.get(activity) != null) {
            InterstitialAd interstitialAd = adsByActivity.get(activity);

            if (interstitialAd.isReady()) {
                interstitialAd.show();
            }
            // adLoaded is cleared even when the ad was not ready and nothing was shown, so the
            // next showAd starts a new load instead of reusing this one.
            adLoaded = false;
            notifyLoadState(activity);
        }
    }


    @Override
    public void showAd(Activity activity) {
        if (adLoaded){
            showLoadedAd(activity);
        } else{
            // The show is put off until notifyLoadState sees adLoaded become true.
            showWhenLoaded = true;
            startLoading(activity);
        }

    }

    @Override
    public void initAd(Activity activity) {
        //初始时创建广告
        createAd(activity);
    }

    public boolean isAdLoaded(Activity activity) {
        if(adsByActivity.get(activity)==null){
            return false;
        }
        // Asks the ad object directly instead of the shared adLoaded flag, so the answer is per
        // activity.
        return adsByActivity.get(activity).isReady();
    }


    @Override
    public void registerInterstitialAdListener(Activity activity,InterstitialAdHelper.Listener listener) {
        listenersByActivity.put(activity,listener);

    }

    @Override
    public void activityDestroy(Activity activity) {
        adsByActivity.remove(activity);
        listenersByActivity.remove(activity);
    }

    private void startLoading(Activity activity){
        // A load that is already running is not started again; a showWhenLoaded set by showAd
        // still takes effect when that load finishes.
        if(!loading){ //重新加载，或者加载广告
            loading = true;
            retryCount = 1;
            loadOrNotify( activity );
        }
    }

    private void loadOrNotify(Activity activity){
        if(adsByActivity.get(activity)==null){
            return;
        }
        // An ad that is already ready finishes the load at once, with no new request.
        if(adsByActivity.get(activity).isReady()){
            adLoaded = true;
            loading = false;
            notifyLoadState(activity);
        }else{
            // Each request gets a fresh listener bound to this activity, so its callbacks reach
            // this activity's listener and ad.
            adsByActivity.get(activity).requestAd(adUnitId, new InterstitialAdListener(activity));
        }
    }

    private void createAd(Activity activity) {
        // Replaces any earlier ad stored for the same activity.
        InterstitialAd interstitialAd = new InterstitialAd(context.getApplicationContext(), activity);
        adsByActivity.put(activity, interstitialAd);
    }

    private  void notifyLoadState(Activity activity){
        if(listenersByActivity.get(activity)!=null){
            listenersByActivity.get(activity).onLoadStateChanged(adLoaded);
            if(showWhenLoaded&&adLoaded){
                // Cleared before showing because showLoadedAd calls back into notifyLoadState.
                // With adLoaded then false, that nested call only reports false and does not show
                // a second time.
                showWhenLoaded = false;
                showLoadedAd(activity);
            }
        }
    }

    private  void notifySkipped(Activity activity){
        if(listenersByActivity.get(activity)!=null){
            listenersByActivity.get(activity).onAdSkipped();
        }
    }
    private  void notifyClicked(Activity activity){
        if(listenersByActivity.get(activity)!=null){
            listenersByActivity.get(activity).onAdClicked();
        }
    }


    /**
     * Inner non-static class, so its callbacks update the service's shared flags directly.
     */
    private class InterstitialAdListener implements AdListener {

        private Activity activity;

        InterstitialAdListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onAdError(AdError adError) {
            AdLog.info("InterstitialAdService", String.format("InterstitialAd onAdFailedToLoad (%s)", adError.toString()));
            // Failure is reported to the activity's listener as a not-loaded state before the
            // retry branch is checked.
            adLoaded  =false;
            notifyLoadState(activity);
            if(retryCount<=0){
                AdLog.debug("InterstitialAdService 加载重试");
                retryCount ++;
                loadOrNotify(activity);
            }else{
                AdLog.debug("InterstitialAdService 重试完成,没有请求道广告");
                loading = false;
            }

        }

        @Override
        public void onAdEvent(AdEvent adEvent) {
            try {
                // Type 1 is forwarded as a click and type 2 as a skip, as the log text says; other
                // types are ignored.
                switch (adEvent.mType) {
                    case 1:
                        Log.e(TAG, "ad click!");
                        notifyClicked(activity);
                        break;
                    case 2:
                        Log.e(TAG, "ad skip!");
                        notifySkipped(activity);
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onAdLoaded() {
            AdLog.debug("InterstitialAdService","onAdLoaded");
        }

        @Override
        public void onViewCreated(View view) {
            AdLog.verbose("InterstitialAdService","ad is ready : ");
            // Success is signalled here, when the view is created; onAdLoaded above only logs.
            adLoaded = true;
            loading = false;
            notifyLoadState(activity);
        }

    }

}
