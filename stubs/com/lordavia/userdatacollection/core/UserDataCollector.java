// Stand-in for the consent library, which cannot be had here: asks the user whether the app may
// collect their data (agree/disagree) and hands the answer on.
package com.lordavia.userdatacollection.core;

import android.app.Activity;

import a.a.e.g;

public interface UserDataCollector {

    /**
     * With ask true, a user who has not agreed yet is asked; the answer comes through j(...).
     */
    Authorization requestAuthorization(Activity activity, boolean ask);

    interface Authorization {
        void j(g<Boolean> consumer);
    }
}
