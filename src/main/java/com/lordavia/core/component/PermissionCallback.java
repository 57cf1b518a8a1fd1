package com.lordavia.core.component;

/**
 * Told when a runtime permission the screen needs was refused.
 */
public interface PermissionCallback {
    void onPermissionDenied();

    void onPermissionDeniedForever();
}
