// Stand-in for the xiaomi ad SDK, which cannot be had here: the shared parts of its requests: answers
// arrive on the main thread, as the SDK's network answers would; the placeholder ad is a plain view.
package com.xiaomi.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.ad.common.pojo.AdError;
import com.xiaomi.ad.common.pojo.AdEvent;

import java.util.Collections;

public class MockAds {

    public static final String NO_FILL = "no fill";

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void post(Runnable r) {
        HANDLER.post(r);
    }

    public static void postDelayed(Runnable r, long delayMs) {
        HANDLER.postDelayed(r, delayMs);
    }

    /**
     * Answers a request with one placeholder response, or no fill.
     */
    public static void answer(final String adUnitId, final NativeAdNetworkListener listener) {
        final boolean fill = AdSdk.fills();
        post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    listener.onNativeInfoSuccess(Collections.singletonList(new AdInfoResponse(adUnitId)));
                } else {
                    listener.onNativeInfoFail(new AdError(NO_FILL));
                }
            }
        });
    }

    public static TextView placeholderView(Context context, AdInfoResponse response) {
        TextView view = new TextView(context);
        view.setText(response.getTitle());
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.LTGRAY);
        view.setMinimumHeight(50);
        return view;
    }

    /**
     * Tells the listener the view is built; a click on it reports a click event.
     */
    public static void deliverView(final View view, final AdListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onAdEvent(new AdEvent(AdEvent.TYPE_CLICK));
                    }
                });
                listener.onAdLoaded();
                listener.onViewCreated(view);
            }
        });
    }
}
