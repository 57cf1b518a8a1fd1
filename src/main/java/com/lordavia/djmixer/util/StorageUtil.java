package com.lordavia.djmixer.util;

import android.content.Context;

import java.io.File;

/**
 * Folders in the app's own storage.
 */
public class StorageUtil {

    /**
     * The folder of that name in the app's external files folder (internal files folder when there
     * is none), made with its parents when missing.
     */
    public static File getDir(Context context, String name) {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        File dir = new File(root, name);
        dir.mkdirs();
        return dir;
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }
}
