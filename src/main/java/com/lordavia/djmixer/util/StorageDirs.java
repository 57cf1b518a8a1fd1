/*
 * Resolves the app's working directories and creates the last level when it is missing. Cache
 * folders sit under the recorderDir directory from StorageUtil.getDir. Shared media folders go
 * under lordavia/<app name> on external storage. Other named folders come straight from
 * StorageUtil.getDir through getOrCreateDir. Each getter calls mkdir and ignores its result, so
 * the same File is returned whether or not creation succeeded.
 */
package com.lordavia.djmixer.util;

import android.content.Context;
import android.os.Environment;

import com.lordavia.djmixer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageDirs
{
    /**
     * Name passed to StorageUtil.getDir as the parent of the AudioDecodedCache, recordTemp and
     * temp folders.
     */
    private static final String RECORDER_DIR = "recorderDir";

    public static final String VIDEO_ICON_DIR = "VideoIconDir";



    public static final String VIDEO_FRAME_THUMB = "VideoFrameThumb";
    /**
     * mkdir creates only this last level. If a plain file already has this name, the
     * exists-and-isDirectory test fails and mkdir cannot replace it, but the File is returned
     * anyway.
     */
    public static File getAudioDecodedCacheDir(Context context) {
        File recorderDir = StorageUtil.getDir(context,RECORDER_DIR);
        File dir = new File(recorderDir, "AudioDecodedCache");
        if (dir.exists()&&dir.isDirectory()) {
            return dir;
        }
        dir.mkdir();
        return dir;

    }

    /**
     * Same pattern as getAudioDecodedCacheDir, for the recordTemp folder.
     */
    public static File getRecordTempDir(Context context) {
        File recorderDir = StorageUtil.getDir(context,RECORDER_DIR);
        File dir = new File(recorderDir, "recordTemp");
        if (dir.exists()&&dir.isDirectory()) {
            return dir;
        }
        dir.mkdir();
        return dir;

    }

    /**
     * Same pattern again, for the temp folder under recorderDir.
     */
    public static File getTempDir(Context context) {
        File recorderDir = StorageUtil.getDir(context,RECORDER_DIR);
        File dir = new File(recorderDir, "temp");
        if (dir.exists() && dir.isDirectory()) {
            return dir;
        }
        dir.mkdir();
        return dir;
    }


    /**
     * 获取外部存储下的 lordavia/应用名/Audios 目录，不存在时创建
     */
    public static File getAudiosDir(Context context) {
        // Builds <external storage root>/lordavia/<app_name_common>/Audios. The result of the
        // storage-state call is not used, and the path is built whether or not storage is mounted.
        String extroot = null;
        Environment.getExternalStorageState();
        // 查看sd卡路径
        File absoluteFile = Environment.getExternalStorageDirectory()
                .getAbsoluteFile();
        extroot = absoluteFile.toString();
        // Each level is made with mkdir, one at a time, so lordavia must exist before the app-name
        // folder under it can be created.
        File root = new File(extroot + File.separator + "lordavia");
        if (!root.exists()) {
            root.mkdir();// 创建mvtrail目录
        }
        File apphome = new File(root, context.getResources().getString(R.string.app_name_common));
        if (!apphome.exists()) {
            apphome.mkdir();// 创建mvtrail/appName目录
        }
        File file = new File(apphome, "Audios");
        if (file.exists() && file.isDirectory()) {

            return file;
        }
        file.mkdir();
        return file;
    }

    /**
     * 获取外部存储下的 lordavia/应用名/Videos 目录，不存在时创建
     */
    public static File getVideosDir(Context context) {
        // Same three-level walk as getAudiosDir, ending in Videos; both share the lordavia/<app
        // name> parent.
        String extroot = null;
        Environment.getExternalStorageState();
        // 查看sd卡路径

        File absoluteFile = Environment.getExternalStorageDirectory()
                .getAbsoluteFile();
        extroot = absoluteFile.toString();
         File root = new File(extroot + File.separator + "lordavia");
        if (!root.exists()) {
            root.mkdir();// 创建mvtrail目录
        }
        File apphome = new File(root, context.getResources().getString(R.string.app_name_common));
        if (!apphome.exists()) {
            apphome.mkdir();// 创建mvtrail/appName目录
        }
        File file = new File(apphome, "Videos");
        if (file.exists() && file.isDirectory()) {
            return file;
        }
        file.mkdir();
        return file;
    }

    /**
     * Walks subdirectories recursively and collects files whose name contains ".txt" anywhere,
     * e.g. notes.txt.bak. A non-directory argument is tested by the same rule and returned alone
     * if it matches.
     */
    List<File> listTextFiles(File dir) {
        List<File> list = new ArrayList<>();
        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    if (file.getName().contains(".txt"))
                        list.add(file);
                } else {
                    list.addAll(listTextFiles(file));
                }
            }
        } else {
            if (dir.getName().contains(".txt"))
                list.add(dir);
        }
        return list;
    }

    void scanIntMatrix() {
        int[][] matrix = new int[10][10];
        for (int i = 0; i < matrix.length; ++i) {
            for (int j = 0; j < matrix[i].length; ++j) {
                int value = matrix[i][j];
            }
        }
        int row = 0;
        int col = 0;
        for (; row < matrix.length; row++) {
            for (; col < matrix[row].length; col++) {
                int value = matrix[row][col];
            }
        }
    }
    /**
     * Unlike the recorderDir getters, the folder here is exactly what StorageUtil.getDir returns,
     * with no extra child level.
     */
    private static File getOrCreateDir(Context context, String dirName) {
        File dir = StorageUtil.getDir(context, dirName);
        if (dir.exists() && dir.isDirectory()) {
            return dir;
        }
        dir.mkdir();
        return dir;
    }

    /** VideoDecode */
    public static File getVideoDecodeDir(Context context) {
        return getOrCreateDir(context, "VideoDecode");
    }

    /** Record */
    public static File getRecordDir(Context context) {
        return getOrCreateDir(context, "Record");
    }

    /** VideoFrameThumb */
    public static File getVideoThumbDir(Context context) {
        return getOrCreateDir(context, VIDEO_FRAME_THUMB);
    }
}
