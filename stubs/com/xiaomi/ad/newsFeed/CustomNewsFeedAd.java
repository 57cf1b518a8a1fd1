// Stand-in for the xiaomi ad SDK, which cannot be had here: a news-feed (native) ad. The view is
// inflated from the template's layout id; its title, summary and source texts are filled in, the
// small images get a plain grey placeholder.
package com.xiaomi.ad.newsFeed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.ad.AdInfoResponse;
import com.xiaomi.ad.AdListener;
import com.xiaomi.ad.MockAds;
import com.xiaomi.ad.NativeAdNetworkListener;
import com.xiaomi.ad.common.pojo.AdError;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomNewsFeedAd {

    private final Context context;

    public CustomNewsFeedAd(Context context) {
        this.context = context;
    }

    public void requestAd(String adUnitId, int count, NativeAdNetworkListener listener) {
        MockAds.answer(adUnitId, listener);
    }

    public void buildViewAync(AdInfoResponse response, final JSONObject template, final AdListener listener) {
        if (template == null) {
            MockAds.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdError(new AdError("no template"));
                }
            });
            return;
        }
        View view = LayoutInflater.from(context).inflate(template.optInt(CustomNewsFeedJson.LAYOUT), null);
        setText(view, template.optInt(CustomNewsFeedJson.TITLE), response.getTitle());
        setText(view, template.optInt(CustomNewsFeedJson.SUMMARY), "Placeholder ad");
        setText(view, template.optInt(CustomNewsFeedJson.POPULARIZE), "Ad");
        setText(view, template.optInt(CustomNewsFeedJson.INSTALL), "Install");
        JSONArray images = template.optJSONArray(CustomNewsFeedJson.SMALL_IMAGES);
        for (int i = 0; images != null && i < images.length(); i++) {
            View image = view.findViewById(images.optInt(i));
            if (image instanceof ImageView) {
                ((ImageView) image).setImageDrawable(new ColorDrawable(Color.GRAY));
            }
        }
        MockAds.deliverView(view, listener);
    }

    private static void setText(View root, int id, String text) {
        View view = id != 0 ? root.findViewById(id) : null;
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }
}
