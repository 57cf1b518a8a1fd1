/*
 * Drives one splash placement from the ad's presentation to the next screen. show asks AdManager
 * for the platform's SplashAdProvider and hands it a listener; that listener builds the
 * InteractiveAd, tells the callback, and forwards clicks, errors and the dismissal. The screen
 * must call onPause and onResume so a dismissal during a pause is held until resume, and destroy
 * stops all further reporting. close hands the end either to the ad's listener or to
 * targetActivity.
 */
package com.lordavia.ad;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.lordavia.ad.entity.BaseAd;
import com.lordavia.ad.entity.InteractiveAd;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.common.ad.SplashAdProvider;

/**
 * A splash placement shown through its platform's SplashAdProvider. The callback hears whether an
 * ad came; the loaded ad's listener hears what happens to it. A dismissal while the screen is
 * paused is passed on when it resumes; after destroy nothing is passed on.
 */
public class SplashAd {

    private final AdStrategy strategy;
    private Callback callback;
    private InteractiveAd ad;
    /**
     * Used by close only when the ad has no listener.
     */
    private Class<? extends Activity> targetActivity;
    /**
     * Kept from show so close has a context to start targetActivity from.
     */
    private ViewGroup container;
    private boolean paused;
    /**
     * Set when a dismissal arrives while paused; onResume clears it and closes.
     */
    private boolean dismissPending;
    /**
     * Once true, the provider's events are ignored.
     */
    private boolean destroyed;

    SplashAd(AdStrategy strategy) {
        this.strategy = strategy;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public BaseAd getAd() {
        return ad;
    }

    /**
     * The screen opened when the ad closes and the ad has no listener of its own.
     */
    public void setTargetActivity(Class<? extends Activity> targetActivity) {
        this.targetActivity = targetActivity;
    }

    public void show(ViewGroup viewGroup) {
        container = viewGroup;
        SplashAdProvider provider = AdManager.getInstance().createSplashAdProvider(strategy.getPlatform(), viewGroup.getContext(), strategy.getUnitId());
        // No provider means the platform is off, so the callback hears onNoAd at once and nothing
        // is shown.
        if (provider == null) {
            if (callback != null) {
                callback.onNoAd();
            }
            return;
        }
        provider.showSplashAd(viewGroup, new SplashAdProvider.Listener() {
            @Override
            public void onAdPresent() {
                if (destroyed) return;
                // The splash ad has no click URL of its own, so it is built with null.
                ad = new InteractiveAd(strategy.getPlatform(), null);
                ad.setShown(true);
                // The callback runs before onAdShown, so a listener it sets on the ad through
                // getAd also hears onAdShown.
                if (callback != null) {
                    callback.onAdLoaded(ad);
                }
                if (ad.getAdListener() != null) {
                    ad.getAdListener().onAdShown();
                }
            }

            @Override
            public void onAdClick() {
                if (!destroyed && ad != null && ad.getAdListener() != null) {
                    ad.getAdListener().onAdClicked();
                }
            }

            @Override
            public void onAdDismissed() {
                if (destroyed) return;
                if (paused) {
                    dismissPending = true;
                } else {
                    close();
                }
            }

            @Override
            public void onAdFailed(String reason) {
                if (destroyed) return;
                // With an ad and a listener the error goes to the listener; with no ad yet it is a
                // missing ad for the callback; with an ad but no listener it is dropped.
                if (ad != null && ad.getAdListener() != null) {
                    ad.getAdListener().onAdError(reason);
                } else if (ad == null && callback != null) {
                    callback.onNoAd();
                }
            }
        });
    }

    /**
     * The listener takes precedence: when one is set, targetActivity is not started.
     */
    private void close() {
        if (ad != null && ad.getAdListener() != null) {
            ad.getAdListener().onAdClosed();
        } else if (targetActivity != null) {
            container.getContext().startActivity(new Intent(container.getContext(), targetActivity));
        }
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        // The destroyed check keeps a held dismissal from acting after destroy.
        if (dismissPending && !destroyed) {
            dismissPending = false;
            close();
        }
    }

    public void destroy() {
        destroyed = true;
        // Dropping the callback stops onNoAd and onAdLoaded even where no destroyed check is made.
        callback = null;
    }

    public interface Callback {

        void onNoAd();

        void onAdLoaded(BaseAd ad);
    }
}
