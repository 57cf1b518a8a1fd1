package com.lordavia.common.market;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lordavia.minionscore.utils.LogUtils;

/**
 * Opens the app store: the page of an app, the developer's site, a store search. When no store app
 * handles a market:// link, the same page is opened as a web link.
 */
public class MarketLauncher {
    private static final String MARKET_DETAILS = "market://details?id=";
    private static final String WEB_DETAILS = "https://play.google.com/store/apps/details?id=";
    private static final String DEVELOPER_SITE = "https://www.app.example/";
    private static final String MI_KITE_SEARCH = "market://search?q=pub:MiKite";
    private static final String WEB_MI_KITE_SEARCH = "https://play.google.com/store/search?q=pub:MiKite";

    /**
     * Opens this app's store page so the user can rate it.
     */
    public static void rateApp(Activity activity) {
        openAppDetails(activity, activity.getPackageName());
    }

    public static void openAppDetails(Context context, String packageName) {
        open(context, MARKET_DETAILS + packageName, WEB_DETAILS + packageName);
    }

    public static void openDeveloperSite(Context context) {
        open(context, DEVELOPER_SITE, null);
    }

    public static void openMiKiteSearch(Context context) {
        open(context, MI_KITE_SEARCH, WEB_MI_KITE_SEARCH);
    }

    /**
     * The store web link of this app.
     */
    public static String getAppDetailsUrl(Context context) {
        return WEB_DETAILS + context.getPackageName();
    }

    private static void open(Context context, String uri, String webUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (webUri != null) {
                open(context, webUri, null);
            } else {
                LogUtils.error("no app opens " + uri, e);
            }
        }
    }
}
