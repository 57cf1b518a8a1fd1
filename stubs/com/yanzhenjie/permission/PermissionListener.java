/*
 * Stand-in for the AndPermission library (com.yanzhenjie.permission), which is not served here:
 * the answer AndPermission's request hands back.
 */
package com.yanzhenjie.permission;

import java.util.List;

public interface PermissionListener {
    void onSucceed(int requestCode, List<String> grantedPermissions);

    void onFailed(int requestCode, List<String> deniedPermissions);
}
