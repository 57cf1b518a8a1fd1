/*
 * Static helpers for an Android app's file handling: finding app-specific directories, deleting
 * files and content rows, mapping extensions to MIME types, publishing bitmaps, audio and video
 * into MediaStore, and listing MediaStore video and audio. The directory helpers try external app
 * storage first and fall back to a private getDir directory. Publishing always follows the same
 * sequence. Build ContentValues, insert into the matching EXTERNAL_CONTENT_URI, write the bytes
 * with Bitmap.compress or copyFileToUri, then on Android Q and later clear IS_PENDING in a second
 * update; a failed write deletes the inserted row. The query methods build a LIKE selection whose
 * placeholders must match an argument list filled in the same order, and the getAll methods put
 * external results before internal ones.
 */
package com.lordavia.minionscore.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.lordavia.minionscore.utils.entity.Audio;
import com.lordavia.minionscore.utils.entity.FileInfo;
import com.lordavia.minionscore.utils.entity.Video;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaFileUtils {

    public static String documentsDirName = "documents";
    public static String otherDirName = "other";
    /**
     * resolveCacheDir passes the literal "cache" to getPrivateDir and does not read this field, so
     * changing this field does not change that fallback directory.
     */
    public static String cacheDirName = "cache";

    /**
     * Storage selectors read by the switch in queryVideos and queryAudios to pick
     * INTERNAL_CONTENT_URI or EXTERNAL_CONTENT_URI; any other int makes those queries return null.
     */
    public static final int STORAGE_INTERNAL = 0;
    public static final int STORAGE_EXTERNAL = 1;

    /**
     * MIME类型集合
     */
    private static final HashMap<String, String> MIME_TYPES = new HashMap<>();


    static {
        // Adding type and MIME Type in the hashmap
        MIME_TYPES.put("avi", "video/x-msvideo");
        // Keys are lowercase extensions without a dot, and lookups are case-sensitive. Some
        // extensions share one type (mp3 and mpga, mov and qt), which affects the reverse lookup
        // in getExtensionFromMimeType.
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("mov", "video/quicktime");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("mpeg", "video/mpeg");
        MIME_TYPES.put("mpga", "audio/mpeg");
        MIME_TYPES.put("pbm", "image/x-portable-bitmap");
        MIME_TYPES.put("pcm", "audio/x-pcm");
        MIME_TYPES.put("pgm", "image/x-portable-graymap");
        MIME_TYPES.put("pict", "image/pict");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("pnm", "image/x-portable-anymap");
        MIME_TYPES.put("pntg", "image/x-macpaint");
        MIME_TYPES.put("ppm", "image/x-portable-pixmap");
        MIME_TYPES.put("qt", "video/quicktime");
        MIME_TYPES.put("ra", "audio/x-pn-realaudio");
        MIME_TYPES.put("ras", "image/x-cmu-raster");
        MIME_TYPES.put("snd", "audio/basic");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("tiff", "image/tiff");
        MIME_TYPES.put("wav", "audio/x-wav");
        MIME_TYPES.put("wbmp", "image/vnd.wap.wbmp");
        MIME_TYPES.put("pdf", "application/pdf");
        MIME_TYPES.put("3gp", "video/3gpp");
        MIME_TYPES.put("docx",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES.put("xlsx",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES.put("pptx",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_TYPES.put("doc", "application/msword");
        MIME_TYPES.put("xls", "application/vnd.ms-excel");
        MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("zip", "application/zip");

    }


    /**
     * 获取应用程序的专属文件目录中某个目录的完整路径
     * <p>
     * 获取路径时首先尝试外部存储空间，如果外部存储不可用，则获取内部存储空间
     * 如果使用内部存储空间，目录仅供本应用访问
     * </p>
     *
     * @param context 上下文
     * @param subDir  需要获取路径的目录名称
     * @return 应用程序专属的指定目录的绝对路径
     */
    @Deprecated
    public static File getFilesDir(Context context, String subDir) {
        // External app storage is used only when the volume is mounted and getExternalFilesDir
        // returns an existing directory. A null result, a missing directory or an unmounted volume
        // all fall through to the private getDir directory.
        if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment.getExternalStorageState())) {
            File file = context.getExternalFilesDir(subDir);
            if (file != null && file.exists() && file.isDirectory()) {
                return file;
            }
        }
        return getPrivateDir(context, subDir);
    }

    /**
     * Only the last level is created, with a single mkdir whose boolean result is not checked, so
     * a caller that depends on the directory existing has to test it. For example, parentDir
     * "documents" with subName "pdf" gives <external files>/documents/pdf when external storage is
     * mounted.
     */
    public static File getFilesSubDir(Context context, String parentDir, String subName) {
        File dir = new File(resolveFilesDir(context, parentDir), subName);
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdir();
        }
        return dir;
    }

    /**
     * 将以下对应用程序目录的访问方式归一
     * <ul>{@link #getFilesDir(Context, String)}</ul>
     *
     * @param context 上下文
     * @param subDir  需要获取路径的目录名称
     * @return 应用程序专属的指定目录的绝对路径
     */
    private static File resolveFilesDir(Context context, String subDir) {
        // Mirrors getFilesDir step for step. A change to the storage choice must be made in both
        // methods, or the public and private paths will resolve to different directories.
        if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment.getExternalStorageState())) {
            File file = context.getExternalFilesDir(subDir);
            if (file != null && file.exists() && file.isDirectory()) {
                return file;
            }
        }
        return getPrivateDir(context, subDir);
    }

    /**
     * 创建缓存目录
     *
     * @param context 上下文
     * @param subName 缓存子目录名
     * @return 缓存子目录
     */
    public static File getCacheSubDir(Context context, String subName) {
        // Same pattern as getFilesSubDir, but on the cache root. For example, subName "thumbs"
        // gives <external cache>/thumbs, or app_cache/thumbs in the private data directory when
        // external storage is missing.
        File dir = new File(resolveCacheDir(context), subName);
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdir();
        }
        return dir;
    }

    /**
     * 获取应用程序的缓存目录，外部存储不可用时使用内部的 cache 目录
     *
     * @param context 上下文
     * @return 应用程序专属的缓存目录
     */
    private static File resolveCacheDir(Context context) {
        // The fallback is a getDir directory named from "cache", which is a different directory
        // from Context.getCacheDir().
        if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment.getExternalStorageState())) {
            File file = context.getExternalCacheDir();
            if (file != null && file.exists() && file.isDirectory()) {
                return file;
            }
        }
        return getPrivateDir(context, "cache");
    }

    /**
     * 获取私有（internal）目录
     *
     * @param context 上下文
     * @param subDir  子目录名
     * @return 内部存储中的目录
     */
    private static File getPrivateDir(Context context, String subDir) {
        // Context.getDir creates the directory when it is missing and puts "app_" before the name,
        // so subDir "documents" becomes app_documents inside the app's data directory.
        // MODE_PRIVATE limits it to this app.
        return context.getDir(subDir, Context.MODE_PRIVATE);
    }

    /**
     * 修改目录或文件的模式和权限
     *
     * @param mode 需要修改的模式和权限，可以使用4位数字来指定模式和权限，也可以用相对方式指示
     *             具体效果参考 {@see man chmod}
     * @param path 需要修改的目录或文件
     * @return 命令没有输出错误时返回 true
     */
    @Deprecated
    private static boolean chmodRecursive(String mode, File path) {
        // A path that does not exist returns false before any process is started.
        if (!path.exists()) {
            return false;
        }
        String command = "chmod -R " + mode + " " + path.getAbsolutePath();
        boolean result = false;
        InputStream stream = null;
        try {
            Process p = Runtime.getRuntime().exec(command);
            stream = p.getErrorStream();
            // The result depends only on the error stream. The first read returns -1 when the
            // process closes stderr without writing anything, which counts as success; any byte
            // read means the switch never sets result to true.
            switch (stream.read()) {
                case -1:
                    result = true;
                    break;
            }
        } catch (IOException e) {
            result = false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * 删除指定的文件；若为目录，则递归删除其中的文件
     *
     * @param file 文件或目录
     */
    public static void deleteFile(File file) {
        // Null or nonexistent input does nothing, so this method can be called on paths that may
        // already be gone.
        if (file == null || !file.exists()) {
            return;
        }
        // Regular files are deleted directly. A directory is only walked, and its children are
        // removed recursively, but the directory File itself is never passed to delete, so the
        // emptied folder tree stays on disk.
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            for (File c : file.listFiles()) {
                deleteFile(c);
            }
        }
    }

    /**
     * Wraps the path in a File and delegates. A path that does not exist is a no-op, just as with
     * the File overload.
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        deleteFile(file);
    }

    /**
     * Returns true whenever delete does not throw, even if it removed zero rows. Failures are
     * logged and swallowed, so error paths such as saveImage and copyFileToUri can call this and
     * still rethrow their own exception.
     */
    public static boolean deleteUri(Uri uri, Context context) {
        try {
            context.getContentResolver().delete(uri, null, null);
            return true;
        } catch (Exception e) {
            LogUtils.error("delete " + uri + " faild.", e);
            return false;
        }
    }


    /**
     * 根据给定的MIME类型，返回常用的文件扩展名
     *
     * @param mimeType MIME类型
     * @return 扩展名，找不到时返回 null
     */
    public static String getExtensionFromMimeType(String mimeType) {
        // Scans every entry and compares values without regard to case; a null mimeType matches
        // nothing and returns null. For a shared type such as audio/mpeg, whether mp3 or mpga
        // comes back depends on HashMap iteration order, not on the order of the put calls.
        for (Map.Entry<String, String> ent : MIME_TYPES.entrySet()) {
            if (ent.getValue().equalsIgnoreCase(mimeType)) {
                return ent.getKey();
            }
        }
        return null;
    }

    /**
     * 根据给定的文件扩展名，返回其MIME类型
     *
     * @param extension 扩展名
     * @return MIME类型，未知时返回 "*&#47;*"
     */
    public static String getMimeTypeFromExtension(String extension) {
        String mimeType = MIME_TYPES.get(extension);
        if (mimeType == null) {
            mimeType = "*/*";
        }
        return mimeType;
    }

    /**
     * The selection and its arguments are null, so the update applies to whatever rows the Uri
     * itself identifies.
     */
    public static void updateUri(Context context, Uri uri, ContentValues values) {
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * 以 JPEG 格式保存图片到系统相册的目录
     *
     * @param fileName 文件名
     * @param dirName  自定义的目录名
     * @return 保存后的Uri
     * @throws Exception
     */
    public static Uri saveImage(Bitmap img, String fileName, Context context, String dirName) throws Exception {
        // A null bitmap returns null before anything is inserted, so no MediaStore row is created.
        if (img == null) {
            return null;
        }
        ContentValues values = createMediaValues(fileName, "image/jpeg", Environment.DIRECTORY_PICTURES, dirName);
        Uri insertUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        // On Q and later the row is inserted with IS_PENDING set to 1 by createMediaValues and
        // stays hidden until the flag is cleared below.
        Uri uri = resolver.insert(insertUri, values);
        OutputStream os = null;
        try {
            os = context.getContentResolver().openOutputStream(uri);
            // Quality 100 is the highest JPEG setting. The output is JPEG whatever the bitmap's
            // source format was, matching the image/jpeg MIME type stored in the row.
            img.compress(Bitmap.CompressFormat.JPEG, 100, os);
            // Clearing the values first makes the follow-up update change only IS_PENDING, instead
            // of sending the name, path and MIME type again.
            values.clear();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            }
            return uri;
        } catch (Exception e) {
            // Any failure after the insert removes the row so that no empty image entry remains,
            // then the original exception is rethrown to the caller.
            deleteUri(uri, context);
            throw e;
        } finally {
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Unlike insertAudio, this stores only the name, title, MIME type and location from
     * createMediaValues, with no size, duration, artist or music flags. copyFileToUri removes the
     * row itself when the copy fails with an IOException.
     */
    public static Uri insertAudioFile(File file, String mimeType, Context context, String dirName) throws Exception {
        if (file == null || !file.exists()) {
            return null;
        }
        ContentValues values = createMediaValues(file.getName(), mimeType, Environment.DIRECTORY_MUSIC, dirName);
        Uri insertUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(insertUri, values);
        copyFileToUri(context, uri, file, resolver);
        // Clearing the values makes the update send only IS_PENDING 0, which publishes the
        // finished file on Q and later.
        values.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Audio.Media.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        }
        return uri;
    }


    /**
     * Builds the columns shared by every media kind; the Audio and Images constants here name the
     * common MediaStore columns, so the values also fit image rows. On Q, rootDir Pictures with
     * dirName Scores gives RELATIVE_PATH Pictures/Scores. Before Q, it creates <public
     * rootDir>/<dirName> and stores the absolute file path in DATA instead. It returns null if the
     * directory cannot be created, and dirName is made with a single mkdir, so it must be a single
     * level.
     */
    private static ContentValues createMediaValues(String name, String mimeType, String rootDir, String dirName) {
        final ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 保存的地址相对于 rootDir，然后会自动创建对应的文件夹
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, rootDir + File.separator + dirName);
        } else {
            File path = Environment.getExternalStoragePublicDirectory(rootDir);
            if (!path.exists() && !path.mkdirs()) {
                return null;
            }
            File destFile = new File(path.getAbsoluteFile() + File.separator + dirName);
            if (!destFile.exists() && !destFile.mkdir()) {
                return null;
            }
            values.put(MediaStore.Audio.Media.DATA, destFile.getAbsolutePath() + File.separator + name);
        }
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // IS_PENDING 1 keeps the row hidden while its bytes are written. Clearing it
            // afterwards is the caller's job, as saveImage and insertAudioFile do.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        return values;
    }

    /**
     * 自动获取文件的时长和MimeType等信息后，保存音频文件到系统声音相册
     *
     * @param file    音频文件
     * @param context 上下文
     * @return 保存后的Uri
     * @throws Exception
     */
    public static Uri insertAudioWithMetadata(File file, Context context, String title, String dirName) throws Exception {
        Uri returnUri = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            // A null or missing file skips the retriever entirely and returns null.
            if (file != null && file.exists()) {
                mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(file.getAbsolutePath());
                // MimeType
                String mimeType = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                // 音频时长
                String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // extractMetadata returns null when the key is missing, and parseLong(null) throws
                // NumberFormatException. A file without a readable duration therefore fails here,
                // before any MediaStore row is inserted.
                long durationMs = Long.parseLong(durationStr);
                returnUri = MediaFileUtils.insertAudio(file, durationMs, mimeType, context, title, dirName);
            }
        } finally {
            // release runs even when setDataSource or the parsing throws, so the native retriever
            // is always freed.
            if (mediaMetadataRetriever != null)
                mediaMetadataRetriever.release();
        }
        return returnUri;
    }

    /**
     * 保存音频文件到系统声音相册
     *
     * @param file       音频文件
     * @param durationMS 音频文件的时长，ms
     * @param mimeType   音频文件的mime
     * @param context    上下文，为了访问ContentResolver
     * @throws IOException
     */
    public static Uri insertAudio(File file, long durationMS, String mimeType, Context context, String title, String dirName) throws Exception {
        // The duration and MIME type supplied by the caller are stored as given. title goes into
        // ARTIST, while TITLE and DISPLAY_NAME both take the file name.
        if (file == null || !file.exists()) {
            return null;
        }
        final ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 保存的地址相对于 Environment.DIRECTORY_MUSIC，然后会自动创建对应的文件夹
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + File.separator + dirName);
        } else {
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            if (!path.exists() && !path.mkdirs()) {
                return null;
            }
            File destFile = new File(path.getAbsoluteFile() + File.separator + dirName);
            if (!destFile.exists() && !destFile.mkdir()) {
                return null;
            }
            // Before Q the row needs an absolute target path. The Music/<dirName> folders are
            // created first, and null is returned if either cannot be made.
            values.put(MediaStore.Audio.Media.DATA, destFile.getAbsolutePath() + File.separator + file.getName());
        }
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Audio.Media.TITLE, file.getName());
        // SIZE is the source file's length in bytes, read before the copy, so it matches what
        // copyFileToUri will write.
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.ARTIST, title);
        values.put(MediaStore.Audio.Media.DURATION, durationMS);
        // These flags mark the row as music only, so queryAudios later reports it with the music
        // flag true and the ringtone, notification and alarm flags false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Audio.Media.IS_PENDING, 1);
        }
        Uri insertUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(insertUri, values);
        // copyFileToUri deletes the row itself when the copy fails with an IOException, so no
        // cleanup is needed here.
        copyFileToUri(context, uri, file, resolver);
        // The update after clearing changes only IS_PENDING, which publishes the row on Q and
        // later.
        values.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Audio.Media.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        }
        return uri;
    }


    /**
     * 自动获取文件的时长和MimeType等信息后，保存视频文件到系统视频相册
     *
     * @param file    视频文件
     * @param context 上下文
     * @return 保存后的Uri
     * @throws IOException
     */
    public static Uri insertVideoWithMetadata(File file, Context context, String title, String dirName) throws IOException {
        Uri returnUri = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            if (file != null && file.exists()) {
                mediaMetadataRetriever = new MediaMetadataRetriever();
                // Mirrors insertAudioWithMetadata for video. parseLong can still throw
                // NumberFormatException, an unchecked exception outside the declared IOException.
                mediaMetadataRetriever.setDataSource(file.getAbsolutePath());
                // MimeType
                String mimeType = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                // 视频时长
                String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                long durationMs = Long.parseLong(durationStr);
                returnUri = MediaFileUtils.insertVideo(file, durationMs, mimeType, context, title, dirName);
            }
        } finally {
            if (mediaMetadataRetriever != null)
                mediaMetadataRetriever.release();
        }
        return returnUri;
    }

    /**
     * 保存视频文件到系统视频相册
     *
     * @param file       视频文件的路径
     * @param durationMS 视频文件的时长
     * @param mimeType   视频文件的mime
     * @param context    上下文，为了访问ContentResolver
     * @throws IOException
     */
    public static Uri insertVideo(File file, long durationMS, String mimeType, Context context, String title, String dirName) throws IOException {
        // Same flow as insertAudio, except the base folder is Movies and the four audio type flags
        // are not set.
        if (file == null || !file.exists()) {
            return null;
        }
        final ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + dirName);
        } else {
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            if (!path.exists() && !path.mkdirs()) {
                return null;
            }
            File destFile = new File(path.getAbsoluteFile() + File.separator + dirName);
            if (!destFile.exists() && !destFile.mkdir()) {
                return null;
            }
            values.put(MediaStore.Video.Media.DATA, destFile.getAbsolutePath() + File.separator + file.getName());
        }
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.SIZE, file.length());
        values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Video.Media.ARTIST, title);
        values.put(MediaStore.Video.Media.DURATION, durationMS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
        }
        Uri insertUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(insertUri, values);
        // A copy failure that throws IOException removes the new row inside copyFileToUri before
        // the exception reaches the caller.
        copyFileToUri(context, uri, file, resolver);
        values.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        }
        return uri;
    }

    public static void copyFileToUri(Context context, Uri uri, File file, ContentResolver resolver) throws IOException {
        // These preconditions are checked before the try block. This early IOException therefore
        // leaves an inserted row in place; only failures inside the try delete it.
        if (uri == null || file == null || !file.exists()) {
            throw new IOException("saveFileToUri error:uri is null or file not exist!");
        }
        OutputStream os = null;
        InputStream is = null;
        try {
            os = resolver.openOutputStream(uri);
            is = new FileInputStream(file);
            if (os != null) {
                // Copies in 1024-byte chunks. A 2500-byte file is read as 1024, 1024 and 452
                // bytes, and then read returns -1, which ends the loop.
                byte[] buffer = new byte[1024];
                for (int len = 0; (len = is.read(buffer)) != -1; ) {
                    os.write(buffer, 0, len);
                }
                os.flush();
            } else {
                // A null stream from openOutputStream is treated like an I/O failure, so the catch
                // block below also removes the row.
                throw new IOException("saveFileToUri error:uri is null or file not exist!");
            }
        } catch (IOException e) {
            // The row is deleted before the exception is rethrown, so a failed copy leaves no
            // MediaStore entry without content.
            deleteUri(uri, context);
            throw e;
        } finally {
            // Errors on close are only logged, so they cannot hide the copy's exception or turn a
            // completed copy into a failure.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    LogUtils.warn("fail os close: " + e.getCause());
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogUtils.warn("fail is close: " + e.getCause());
                }
            }
        }
    }



    public static List<Video> getAllVideos(String searchKey, String titleKey) {
        List<Video> result = new ArrayList<>();
        // External results come first, then internal ones. Each part is sorted newest first, and
        // the merged list is not sorted again. searchKey is the path keyword and titleKey is the
        // title, artist or album keyword.
        List<Video> externalResult = queryVideos(STORAGE_EXTERNAL, searchKey, titleKey);
        // queryVideos returns null only for a storage type other than the two constants. The null
        // checks keep addAll from receiving null.
        if (externalResult != null) {
            result.addAll(externalResult);
        }
        List<Video> internalResult = queryVideos(STORAGE_INTERNAL, searchKey, titleKey);
        if (internalResult != null) {
            result.addAll(internalResult);
        }
        return result;
    }

    /**
     * 查找系统视频相册下的视频
     *
     * @param storageType {@code #STORAGE_INTERNAL} or {@code #STORAGE_EXTERNAL}
     * @param searchKey   路径中包含的关键字
     * @param titleKey    标题、艺术家或专辑中包含的关键字
     * @return 视频列表，storageType 无效时返回 null
     */
    public static List<Video> queryVideos(int storageType, String searchKey, String titleKey) {
        // Queries one video store and turns each row with a positive duration into a Video whose
        // Uri is the row id appended to the same content Uri. The method is static and has no
        // Context parameter, so the resolver comes from AppRuntime.getInstance().getContext().
        List<String> whereCriteriaList = new ArrayList<>();
        Uri contentUri;
        switch (storageType) {
            case STORAGE_INTERNAL:
                contentUri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
                break;
            case STORAGE_EXTERNAL:
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            default:
                return null;
        }
        String whereCriteria;
        List<String> resultList = new ArrayList<>();
        resultList.add(MediaStore.Video.Media._ID);
        resultList.add(MediaStore.Video.Media.TITLE);
        resultList.add(MediaStore.Video.Media.DISPLAY_NAME);
        resultList.add(MediaStore.Video.Media.DATA);
        // The RELATIVE_PATH column exists only from Q onward. Asking for it on older versions
        // would make the query fail, so it is added conditionally, both here and in the selection
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resultList.add(MediaStore.Video.Media.RELATIVE_PATH);
        }
        resultList.add(MediaStore.Video.Media.ARTIST);
        resultList.add(MediaStore.Video.Media.LATITUDE);
        resultList.add(MediaStore.Video.Media.LONGITUDE);
        resultList.add(MediaStore.Video.Media.DATA);
        resultList.add(MediaStore.Video.Media.SIZE);
        resultList.add(MediaStore.Video.Media.DURATION);
        resultList.add(MediaStore.Video.Media.DATE_ADDED);
        String[] projection = new String[resultList.size()];
        resultList.toArray(projection);
        // The base clause matches every row with a non-null DATA value. This gives the later title
        // and path clauses something to join with AND, and its "%" is always the first argument.
        whereCriteria = "(" + MediaStore.Video.Media.DATA + " LIKE ?)";
        whereCriteriaList.add("%");
        if (titleKey != null) {
            if (titleKey != null && titleKey.length() > 0) {
                String titleCriteria = "%" + titleKey + "%";
                // With titleKey "cat", the selection becomes ((_data LIKE ?) AND ((title LIKE ?)
                // OR (artist LIKE ?) OR (album LIKE ?))), and the arguments are "%", "%cat%",
                // "%cat%", "%cat%". Any % or _ typed in the key also acts as a LIKE wildcard.
                whereCriteria = "(" + whereCriteria
                        + " AND ((" + MediaStore.Video.Media.TITLE + " LIKE ?)" + " OR (" + MediaStore.Video.Media.ARTIST + " LIKE ?) OR (" + MediaStore.Video.Media.ALBUM + " LIKE ?)))";
                whereCriteriaList.add(titleCriteria);
                whereCriteriaList.add(titleCriteria);
                whereCriteriaList.add(titleCriteria);
            }
        }
        if (!TextUtils.isEmpty(searchKey)) {
            // With searchKey "cam" on Q, this appends and ( _data LIKE ? or relative_path LIKE ? )
            // with two "%cam%" arguments. Before Q only the DATA test is added, with one argument.
            whereCriteria += " and" + " ( " + MediaStore.Video.Media.DATA + " LIKE  ? ";
            whereCriteriaList.add("%" + searchKey + "%");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                whereCriteria += "or " + MediaStore.Video.Media.RELATIVE_PATH + " LIKE ? )";
                whereCriteriaList.add("%" + searchKey + "%");
            } else {
                whereCriteria += ")";
            }
        }
        // Arguments must follow the order of the ? marks: "%", then the three title patterns if
        // present, then one or two path patterns.
        String[] where = new String[whereCriteriaList.size()];
        where = whereCriteriaList.toArray(where);
        // Sorting by DATE_ADDED desc returns the newest rows first.
        Cursor cur = AppRuntime.getInstance().getContext().getContentResolver().query(contentUri, projection, whereCriteria, where, MediaStore.Video.Media.DATE_ADDED + " desc");
        List<Video> data = new ArrayList<Video>();
        try {
            if (cur != null && cur.moveToFirst()) {
                do {
                    long duration = cur.getLong(cur.getColumnIndex(MediaStore.Video.Media.DURATION));
                    // 跳过时长不大于0的记录
                    if (duration <= 0) {
                        // continue in a do-while jumps to the moveToNext condition, so a skipped
                        // row does not end the loop.
                        continue;
                    }
                    Video video = new Video();
                    int id = cur.getInt(cur.getColumnIndex(MediaStore.Video.Media._ID));
                    video.setId(id);
                    double latitude = cur.getDouble(cur.getColumnIndex(MediaStore.Video.Media.LATITUDE));
                    double longitude = cur.getDouble(cur.getColumnIndex(MediaStore.Video.Media.LONGITUDE));
                    video.setLatitude(latitude);
                    video.setLongitude(longitude);
                    // 文件创建时间戳 毫秒级
                    video.setDateAdded(cur.getLong(cur.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)) * 1000);
                    video.setSize(cur.getLong(cur.getColumnIndex(MediaStore.Video.Media.SIZE)));
                    video.setPath(cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DATA)));
                    video.setDisplayName(cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)));
                    video.setDuration(duration);
                    video.setArtist(cur.getString(cur.getColumnIndex(MediaStore.Video.Media.ARTIST)));
                    Uri uri = null;
                    // storageType was already checked at the top, so it is one of these two
                    // constants here. Every row gets a Uri on the same base it was queried from,
                    // which is the form deleteUri and updateUri accept.
                    switch (storageType) {
                        case STORAGE_INTERNAL:
                            uri = ContentUris.withAppendedId(MediaStore.Video.Media.INTERNAL_CONTENT_URI, id);
                            break;
                        case STORAGE_EXTERNAL:
                            uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                            break;
                    }
                    if (uri != null) {
                        video.setUri(uri);
                        data.add(video);
                    }
                } while (cur.moveToNext());
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return data;
    }

    /**
     * 获取所有音频
     *
     * @param searchKey 路径中包含的关键字
     * @param titleKey  标题、艺术家或专辑中包含的关键字
     * @return 音频列表
     */
    public static List<Audio> getAllAudios(String searchKey, String titleKey) {
        List<Audio> result = new ArrayList<>();
        // No extension filter is passed, so every audio row matching the keys is returned:
        // external rows first, then internal, each part newest first.
        List<Audio> externalResult = queryAudios(STORAGE_EXTERNAL, null, searchKey, titleKey);
        if (externalResult != null) {
            result.addAll(externalResult);
        }
        List<Audio> internalResult = queryAudios(STORAGE_INTERNAL, null, searchKey, titleKey);
        if (internalResult != null) {
            result.addAll(internalResult);
        }
        return result;
    }

    /**
     * 获取指定存储中的音频文件
     *
     * @param storage {@code #STORAGE_INTERNAL} or {@code #STORAGE_EXTERNAL}
     * @return 音频列表
     */
    public static List<Audio> getAudios(int storage, String searchKey, String titleKey) {
        // Passes no extension filter. An invalid storage value returns null instead of an empty
        // list.
        return queryAudios(storage, null, searchKey, titleKey);
    }


    /**
     * 查询系统声音相册下的音频
     *
     * @param storageType {@code #STORAGE_INTERNAL} or {@code #STORAGE_EXTERNAL}
     * @param extensions  扩展名
     * @param searchKey   路径中包含的关键字
     * @param titleKey    标题、艺术家或专辑中包含的关键字
     * @return 音频列表，storageType 无效时返回 null
     */
    public static List<Audio> queryAudios(int storageType, String[] extensions, String searchKey, String titleKey) {
        // Builds the audio selection the same way queryVideos does, plus an optional extension
        // filter, and maps each row to an Audio. Like queryVideos, it uses the Context held by
        // AppRuntime.
        List<String> whereCriteriaList = new ArrayList<String>();
        Uri contentUri;
        switch (storageType) {
            case STORAGE_INTERNAL:
                contentUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                break;
            case STORAGE_EXTERNAL:
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                break;
            default:
                return null;
        }
        String whereCriteria;
        List<String> resultList = new ArrayList<>();
        resultList.add(MediaStore.Audio.Media._ID);
        resultList.add(MediaStore.Audio.Media.DISPLAY_NAME);
        resultList.add(MediaStore.Audio.Media.DATA);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resultList.add(MediaStore.Audio.Media.RELATIVE_PATH);
        }
        resultList.add(MediaStore.Audio.Media.DATE_ADDED);
        resultList.add(MediaStore.Audio.Media.TITLE);
        resultList.add(MediaStore.Audio.Media.ARTIST);
        resultList.add(MediaStore.Audio.Media.ALBUM);
        resultList.add(MediaStore.Audio.Media.DURATION);
        resultList.add(MediaStore.Audio.Media.SIZE);
        resultList.add(MediaStore.Audio.Media.IS_RINGTONE);
        resultList.add(MediaStore.Audio.Media.IS_ALARM);
        resultList.add(MediaStore.Audio.Media.IS_NOTIFICATION);
        resultList.add(MediaStore.Audio.Media.IS_MUSIC);
        String[] projection = new String[resultList.size()];
        resultList.toArray(projection);
        // With extensions {"mp3", "wav"}, wherePart becomes ((_data LIKE ?) OR (_data LIKE ?))
        // with arguments "%.mp3" and "%.wav". Extensions are given without the dot, because the
        // pattern adds it.
        if (extensions != null && extensions.length != 0) {
            String wherePart = "(";
            for (int i = 0, n = extensions.length; i < n; i++) {
                String extension = extensions[i];
                whereCriteriaList.add("%." + extension);
                // wherePart starts as "(" with length 1, so " OR " is added only before the second
                // and later terms.
                if (wherePart.length() > 1) {
                    wherePart += " OR ";
                }
                wherePart += "(" + MediaStore.Audio.Media.DATA + " LIKE ?)";
            }
            wherePart += ")";
            //排除espeak库
            whereCriteria = "(" + wherePart + ") AND (" + MediaStore.Audio.Media.DATA + " NOT LIKE ?)";
            whereCriteriaList.add("%espeak-data/scratch%");
        } else {
            // With no extension filter, the same match-all "%" clause as in queryVideos starts the
            // selection.
            whereCriteria = "(" + MediaStore.Audio.Media.DATA + " LIKE ?)";
            whereCriteriaList.add("%");
        }
        if (titleKey != null) {
            if (titleKey != null && titleKey.length() > 0) {
                String criteriaItem = "%" + titleKey + "%";
                // The title key is matched against title, artist or album, with three copies of
                // the same pattern added in that order.
                whereCriteria = "(" + whereCriteria + " AND ((" + MediaStore.Audio.Media.TITLE + " LIKE ?) OR" + " (" + MediaStore.Audio.Media.ARTIST + " LIKE ?) OR (" + MediaStore.Audio.Media.ALBUM + " LIKE ?)))";
                whereCriteriaList.add(criteriaItem);
                whereCriteriaList.add(criteriaItem);
                whereCriteriaList.add(criteriaItem);
            }
        }

        if (!TextUtils.isEmpty(searchKey)) {
            // With searchKey "cam" on Q, this appends and (_data LIKE ? or relative_path LIKE ? )
            // with two "%cam%" arguments. Before Q only the DATA test is added, with one argument.
            whereCriteria += " and (" + MediaStore.Audio.Media.DATA + " LIKE ? ";
            whereCriteriaList.add("%" + searchKey + "%");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                whereCriteria += "or " + MediaStore.Audio.Media.RELATIVE_PATH + " LIKE ? )";
                whereCriteriaList.add("%" + searchKey + "%");
            } else {
                whereCriteria += ")";
            }
        }
        String[] where = new String[whereCriteriaList.size()];
        where = whereCriteriaList.toArray(where);
        // Rows come back newest first. The argument array must match the order in which the
        // clauses were built above.
        Cursor cur = AppRuntime.getInstance().getContext().getContentResolver().query(contentUri, projection, whereCriteria, where, MediaStore.Audio.Media.DATE_ADDED + " desc");
        List<Audio> data = new ArrayList<Audio>();
        try {
            if (cur != null && cur.moveToFirst()) {
                do {
                    String path = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DATA));
                    LogUtils.debug("DATA:" + path);
                    // Android Q 及以上使用相对路径
                    if (!TextUtils.isEmpty(path) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        path = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.RELATIVE_PATH));
                        LogUtils.debug("RELATIVE_PATH:" + path);
                    }
                    Audio audio = new Audio();
                    long id = cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media._ID));
                    audio.setId(id);
                    audio.setPath(path);
                    // DATE_ADDED seconds are multiplied by 1000L. For example, 1700000000 becomes
                    // 1700000000000 milliseconds.
                    audio.setDateAdded(cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)) * 1000L);
                    audio.setDuration(cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                    audio.setSize(cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media.SIZE)));
                    audio.setDisplayName(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)));
                    audio.setArtist(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                    audio.setAlbum(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                    // The flag columns are integers; any non-zero value becomes true. This lets
                    // rows written by insertAudio come back with only the music flag set.
                    audio.setRingtone(cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE)) != 0);
                    audio.setNotification(cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0);
                    audio.setMusic(cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC)) != 0);
                    audio.setAlarm(cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media.IS_ALARM)) != 0);
                    Uri uri = null;
                    // storageType was already checked at the top, so every row gets a Uri on the
                    // same base it was queried from.
                    switch (storageType) {
                        case STORAGE_INTERNAL:
                            uri = ContentUris.withAppendedId(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, id);
                            break;
                        case STORAGE_EXTERNAL:
                            uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                            break;
                    }
                    if (uri != null) {
                        audio.setUri(uri);
                        data.add(audio);
                    }
                } while (cur.moveToNext());
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return data;
    }

    /**
     * Reads only the first row. It returns null when the query gives no cursor, no rows, or a null
     * DISPLAY_NAME; otherwise it returns a FileInfo holding the name and the size as text.
     */
    public static FileInfo getUriFileInfo(Uri uri, Context context) {
        // 通过ContentProvider查询文件名和大小
        FileInfo fileInfo = null;
        ContentResolver resolver = context.getContentResolver();
        // A null projection asks for all columns. The OpenableColumns entries are then found by
        // name with getColumnIndex.
        Cursor cursor = resolver.query(uri, null, null, null, null, null);
        try {
            if (cursor == null) {
                // 查询失败时返回 null
            } else if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (!cursor.isNull(columnIndex)) {
                    fileInfo = new FileInfo();
                    String fileName = cursor.getString(columnIndex);
                    fileInfo.setName(fileName);
                    columnIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (!cursor.isNull(columnIndex)) {
                        // The size is read as a string, so a SIZE of 2048 is stored as "2048". An
                        // unknown size becomes the empty string, not null.
                        String fileSize = cursor.getString(columnIndex);
                        fileInfo.setSize(fileSize);
                    } else {
                        fileInfo.setSize("");
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileInfo;
    }

}
