// Stand-in for the xiaomi ad SDK, which cannot be had here: events of one built ad view.
package com.xiaomi.ad;

import android.view.View;

import com.xiaomi.ad.common.pojo.AdError;
import com.xiaomi.ad.common.pojo.AdEvent;

public interface AdListener {

    void onAdError(AdError adError);

    void onAdEvent(AdEvent adEvent);

    void onAdLoaded();

    void onViewCreated(View view);
}
