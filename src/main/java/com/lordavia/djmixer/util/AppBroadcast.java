/*
 * Wraps LocalBroadcastManager bound to MyApp's application context. Senders and receivers anywhere
 * in the process meet on the same manager without passing a Context. The four action strings are
 * intent actions for use with it.
 */
package com.lordavia.djmixer.util;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.lordavia.djmixer.application.MyApp;

/**
 * Broadcasts that stay inside the app.
 */
public class AppBroadcast {
    public static final String ACTION_GROUP_UPDATE = "com.lordavia.djmixer.action.GROUP_UPDATE";
    public static final String ACTION_PURCHASE_SUCCESS = "com.lordavia.djmixer.action.PURCHASE_SUCCESS";
    public static final String ACTION_SHOW_ADS = "com.lordavia.djmixer.action.SHOW_ADS";
    public static final String ACTION_HIDE_ADS = "com.lordavia.djmixer.action.HIDE_ADS";

    /**
     * A receiver registered here hears only intents passed to send, not system or other-app
     * broadcasts. It stays registered until unregister is called with the same object.
     */
    public static void register(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(MyApp.getAppContext()).registerReceiver(receiver, filter);
    }

    public static void unregister(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(MyApp.getAppContext()).unregisterReceiver(receiver);
    }

    public static void send(Intent intent) {
        LocalBroadcastManager.getInstance(MyApp.getAppContext()).sendBroadcast(intent);
    }
}
