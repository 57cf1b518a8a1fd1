// Stand-in for the xiaomi ad SDK, which cannot be had here: the answer to an ad request.
package com.xiaomi.ad;

import com.xiaomi.ad.common.pojo.AdError;

import java.util.List;

public interface NativeAdNetworkListener {

    void onNativeInfoFail(AdError adError);

    void onNativeInfoSuccess(List<AdInfoResponse> responses);
}
