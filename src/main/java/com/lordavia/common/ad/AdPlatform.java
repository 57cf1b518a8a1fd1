package com.lordavia.common.ad;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * An ad platform (one per SDK): initialised once from the ad configuration.
 */
public interface AdPlatform {

    void initService(Application application, String apiKey, Boolean debug);

    /**
     * Whether the platform loads its ads ahead of showing them.
     */
    boolean isPrestrain();

    /**
     * Opens the page of a clicked ad. Platforms that handle clicks in their SDK never get here.
     */
    default void handleClick(Activity activity, String url) {
        if (url == null) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            AdLog.info("AdPlatform", "no activity for " + url);
        }
    }
}
