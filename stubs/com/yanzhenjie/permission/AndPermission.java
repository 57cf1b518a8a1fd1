/*
 * Stand-in for the AndPermission library (com.yanzhenjie.permission), which is not served here:
 * with(activity).permission(...).callback(listener).start() checks the real grant state of the
 * permissions and calls onSucceed when all are granted, otherwise onFailed with the denied ones.
 */
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AndPermission {
    private static final int REQUEST_CODE = 0;

    public static Request with(Activity activity) {
        return new Request(activity);
    }

    public static class Request {
        private final Activity activity;
        private List<String> permissions = new ArrayList<>();
        private PermissionListener listener;

        Request(Activity activity) {
            this.activity = activity;
        }

        public Request permission(String... permissions) {
            this.permissions = Arrays.asList(permissions);
            return this;
        }

        public Request callback(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This stub only checks which permissions are already granted and never asks, unlike
         * AndPermission, which asks the user for any permission not yet granted before calling
         * back.
         */
        public void start() {
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permission);
                } else {
                    denied.add(permission);
                }
            }
            if (denied.isEmpty()) {
                listener.onSucceed(REQUEST_CODE, granted);
            } else {
                listener.onFailed(REQUEST_CODE, denied);
            }
        }
    }
}
