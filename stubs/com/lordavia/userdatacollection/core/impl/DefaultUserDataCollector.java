// Stand-in for the consent library, which cannot be had here: an agree/disagree dialog; an
// agreement is remembered in the library's own preferences, a refusal is asked again next time.
package com.lordavia.userdatacollection.core.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.lordavia.userdatacollection.core.UserDataCollector;

import a.a.e.g;

public class DefaultUserDataCollector implements UserDataCollector {
    private static final String PREFS = "user_data_collection";
    private static final String KEY_AGREED = "agreed";

    @Override
    public Authorization requestAuthorization(final Activity activity, final boolean ask) {
        return new Authorization() {
            @Override
            public void j(final g<Boolean> consumer) {
                final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                if (prefs.getBoolean(KEY_AGREED, false) || !ask) {
                    deliver(consumer, prefs.getBoolean(KEY_AGREED, false));
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle("Privacy")
                        .setMessage("This app collects device information to show ads and to improve the app. Do you agree?")
                        .setCancelable(false)
                        .setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prefs.edit().putBoolean(KEY_AGREED, true).apply();
                                deliver(consumer, true);
                            }
                        })
                        .setNegativeButton("Disagree", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deliver(consumer, false);
                            }
                        })
                        .show();
            }
        };
    }

    private static void deliver(g<Boolean> consumer, boolean agree) {
        try {
            consumer.a(agree);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
