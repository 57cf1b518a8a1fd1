/*
 * Reads video and audio rows from the platform MediaStore on the volume chosen by SOURCE_INTERNAL
 * or SOURCE_EXTERNAL, and turns each row into a Video or Audio object, newest DATE_ADDED first.
 * Both query methods run a ContentResolver query through the application context from MyApp. They
 * drop rows whose recorded file no longer exists on disk, and close the cursor in a finally block.
 * queryAudios builds its SQL selection and argument list side by side, using getAudioExtensions as
 * the file-type filter. insertAudioFile works the other way, registering a file the app has
 * written as a music row.
 */
package com.lordavia.djmixer.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lordavia.djmixer.R;
import com.lordavia.djmixer.application.MyApp;
import com.lordavia.djmixer.entiy.Audio;
import com.lordavia.djmixer.entiy.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaQuery {
    /**
     * Volume selectors for both query methods; any other value makes them return null instead of a
     * list.
     */
    public static final int SOURCE_INTERNAL  =0;
    public static final int SOURCE_EXTERNAL = 1;
    /**
     * Keeps only videos with a positive duration whose recorded file still exists and whose path
     * does not contain ".vob". An unknown source gives null, while a null cursor gives an empty
     * list. Column indexes are looked up by name again on every row.
     */
    public static List<Video> queryVideos(int source) {
        Uri baseUri= null;
        String []fields = null;
        switch (source){

            case SOURCE_INTERNAL:
                baseUri=MediaStore.Video.Media.INTERNAL_CONTENT_URI;
                // The last entry is not a column but the volume's content URI in double quotes,
                // selected as a constant expression; this method never reads it back.
                fields = new String[] { MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DATE_TAKEN,
                        MediaStore.Video.Media.LATITUDE,
                        MediaStore.Video.Media.LONGITUDE,
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.SIZE,
                        MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.DATE_ADDED,
                        "\"" + MediaStore.Video.Media.INTERNAL_CONTENT_URI + "\""};
                break;
            case SOURCE_EXTERNAL:
                baseUri= MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                // Same projection as the internal case, with the external volume URI as the last
                // constant entry.
                fields = new String[] { MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DATE_TAKEN,
                        MediaStore.Video.Media.LATITUDE,
                        MediaStore.Video.Media.LONGITUDE,
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.SIZE,
                        MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.DATE_ADDED,
                        "\"" + MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "\""};
                break;
            default:
                return null;
        }

        List<Video> list = new ArrayList<>();
        // There is no selection, so every row of the volume is read and all filtering happens in
        // the loop below.
        Cursor videoCursor= MyApp.getAppContext().getContentResolver()
                .query(baseUri, fields, null, null, MediaStore.Video.Media.DATE_ADDED + " desc");

        if (videoCursor != null) {
            try {
                if (videoCursor.moveToFirst()) {
                    do {
                        Video video = new Video();
                        int idcolumn = videoCursor
                                .getColumnIndex(MediaStore.Video.Media._ID);
                        int datecolumn = videoCursor
                                .getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
                        int latcolumn = videoCursor
                                .getColumnIndex(MediaStore.Video.Media.LATITUDE);
                        int lngcolumn = videoCursor
                                .getColumnIndex(MediaStore.Video.Media.LONGITUDE);
                        int datacolumn = videoCursor
                                .getColumnIndex(MediaStore.Video.Media.DATA);
                        int sizecolumn = videoCursor
                                .getColumnIndex(MediaStore.Video.Media.SIZE);
                        int durationcolumn = videoCursor
                                .getColumnIndex(MediaStore.Video.Media.DURATION);
                        int addTimeColumn = videoCursor
                                .getColumnIndex(MediaStore.Video.Media.DATE_ADDED);

                        int id = videoCursor.getInt(idcolumn);
                        long date = videoCursor.getLong(datecolumn);
                        double lat = videoCursor.getDouble(latcolumn);
                        double lon = videoCursor.getDouble(lngcolumn);
                        String data = videoCursor.getString(datacolumn);

                        // A null or empty path skips both file checks, so such a row is still kept
                        // if its duration is positive.
                        if (!TextUtils.isEmpty(data)) {
                            File file = new File(data);
                            // 如果文件不在，跳过此记录
                            if (!file.exists())
                                continue;
                            // This matches ".vob" anywhere in the absolute path, including folder
                            // names, not only the extension. The continue jumps to the
                            // moveToNext() condition of the do-while, so a skipped row still
                            // advances the cursor.
                            if (file.getAbsolutePath().contains(".vob"))
                                continue;
                        }
                        long addTime = videoCursor.getLong(addTimeColumn);

                        long size = videoCursor.getLong(sizecolumn);
                        long duration = videoCursor.getLong(durationcolumn);

                        // 跳过 duration 为 0 的视频
                        if (duration > 0) {
                            // The setters copy the row as read. For the date, DATE_TAKEN 0 with
                            // DATE_ADDED 1500 gives 1500 * 1000 = 1500000.
                            video.setId(id);
                            video.setLatitude(lat);
                            video.setLongitude(lon);
                            // DATE_TAKEN (ms) of 0 falls back to DATE_ADDED (s).
                            video.setDate(date == 0 ? addTime * 1000 : date);
                            video.setSize(size);
                            video.setPath(data);
                            video.setDuration(duration);
                            list.add(video);
                        }
                    } while (videoCursor.moveToNext());
                }
            } finally {
                // The cursor is closed even if a getter throws mid-loop; the exception then
                // propagates and the partly built list is not returned.
                if (videoCursor != null)
                    videoCursor.close();
            }
        }
        return list;
    }

    /**
     * source takes the SOURCE_ constants and chooses the volume. titleKey is a free-text filter on
     * title, artist and album. artist must match exactly.
     */
    public static List<Audio> queryAudios(int source,
                                                boolean includeAuto,
                                                String artist,
                                                String titleKey) {
        Uri baseUri= null;
        String []fields = null;
        switch (source){

            case SOURCE_INTERNAL:
                baseUri= MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                // Same quoted-URI constant as in queryVideos, but here the loop below reads it
                // back to build a content Uri for each row.
                fields = new String[] {
                        BaseColumns._ID,
                        MediaStore.Audio.AudioColumns.DATA,
                        MediaStore.Audio.AudioColumns.DATE_ADDED,
                        MediaStore.Audio.AudioColumns.TITLE,
                        MediaStore.Audio.AudioColumns.ARTIST,
                        MediaStore.Audio.AudioColumns.ALBUM,
                        MediaStore.Audio.AudioColumns.DURATION,
                        MediaStore.Audio.AudioColumns.SIZE,
                        MediaStore.Audio.AudioColumns.IS_RINGTONE,
                        MediaStore.Audio.AudioColumns.IS_ALARM,
                        MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                        MediaStore.Audio.AudioColumns.IS_MUSIC,
                        "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""};
                break;
            case SOURCE_EXTERNAL:
                baseUri= MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                fields = new String[] {
                        BaseColumns._ID,
                        MediaStore.Audio.AudioColumns.DATA,
                        MediaStore.Audio.AudioColumns.DATE_ADDED,
                        MediaStore.Audio.AudioColumns.TITLE,
                        MediaStore.Audio.AudioColumns.ARTIST,
                        MediaStore.Audio.AudioColumns.ALBUM,
                        MediaStore.Audio.AudioColumns.DURATION,
                        MediaStore.Audio.AudioColumns.SIZE,
                        MediaStore.Audio.AudioColumns.IS_RINGTONE,
                        MediaStore.Audio.AudioColumns.IS_ALARM,
                        MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                        MediaStore.Audio.AudioColumns.IS_MUSIC,
                        "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\""};
                break;
            default:
                return null;
        }


        // args holds one value for each ? in selection, in the order the placeholders appear.
        ArrayList<String> args = new ArrayList<>();
        String selection;
        // LIKE "%" matches any non-null _DATA, so includeAuto keeps every row with a path.
        // Otherwise only paths ending in a listed extension are kept, minus those containing
        // espeak-data/scratch.
        if (includeAuto) {
            selection = "(_DATA LIKE ?)";
            args.add("%");
        } else {
            String[] exts = getAudioExtensions();
            selection = "(";
            // With the eight extensions this yields eight (_DATA LIKE ?) terms joined by OR, with
            // args "%.mp3" through "%.ogg". The length check skips the OR before the first term,
            // while selection is still just "(".
            for (String ext : exts) {
                args.add("%." + ext);
                if (selection.length() > 1) selection += " OR ";
                selection += "(_DATA LIKE ?)";
            }
            selection += ")";
            // The extension group is wrapped once more and the exclusion is added, giving nine
            // arguments before any title or artist filter.
            selection = "(" + selection
                    + ") AND (_DATA NOT LIKE ?)";
            args.add("%espeak-data/scratch%");
        }

        // args must be added in the same order as the ? placeholders. The wrapped titleKey value is
        // bound three times, once each for TITLE, ARTIST and ALBUM.
        if (titleKey != null && titleKey.length() > 0) {
            // Only the local variable is reassigned, so the caller's string is unchanged; "bass"
            // becomes "%bass%" and matches anywhere in the field.
            titleKey = "%" + titleKey + "%";
            selection = "(" + selection
                    + " AND ("
                    + "(TITLE LIKE ?)"
                    + " OR (ARTIST LIKE ?)"
                    + " OR (ALBUM LIKE ?)))";
            args.add(titleKey);
            args.add(titleKey);
            args.add(titleKey);
        }

        // The artist test is appended outside the parentheses, and everything before it is joined
        // by AND, so it narrows every branch. Example with includeAuto false, a titleKey and an
        // artist: 8 + 1 + 3 + 1 = 13 arguments.
        if(!TextUtils.isEmpty(artist)) {
            selection += " and artist = ? ";
            args.add(artist);
        }

        String[] selectionArgs = args.toArray(new String[args.size()]);

        // Rows come newest DATE_ADDED first, the same order as queryVideos.
        Cursor cursor = MyApp.getAppContext().getContentResolver().query(
                baseUri,
                fields,
                selection,
                selectionArgs,
                MediaStore.Audio.AudioColumns.DATE_ADDED + " desc");

        List<Audio> audios =new ArrayList<>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // A row is skipped only when a non-empty path points to a missing file; a
                        // null or empty path is kept as it is. There is no duration filter here,
                        // unlike queryVideos.
                        String fPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                        if (!TextUtils.isEmpty(fPath) && !new File(fPath).exists()) {
                            continue;
                        }
                        Audio audio = new Audio();
                        audio.setMediaStore_id(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
                        audio.setPath(fPath);
                        audio.setAddTime(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATE_ADDED)) );
                        audio.setDuration( cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION)));
                        audio.setOriginalFileSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE)));
                        audio.setTitle(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)));
                        audio.setArtist(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)));
                        audio.setAlbum(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)));
                        // The four IS_ flags are stored as integers; any non-zero value becomes
                        // true.
                        audio.setRingtone(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_RINGTONE)) != 0);
                        audio.setNotification(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)) != 0);
                        audio.setMusic(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_MUSIC)) != 0);
                        audio.setAlarm(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_ALARM)) != 0);


                        // The constant volume-URI column is looked up first by the bare URI text,
                        // then by the quoted text used in the projection; getColumnIndex gives -1
                        // when neither name is present.
                        int storageColumn = -1;
                        switch (source){
                            case SOURCE_INTERNAL:
                                storageColumn= cursor.getColumnIndex(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString());
                                if (storageColumn < 0)
                                    storageColumn = cursor.getColumnIndex(
                                            "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\"");
                                break;
                            case SOURCE_EXTERNAL:
                                storageColumn= cursor.getColumnIndex(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString());
                                if (storageColumn < 0)
                                    storageColumn = cursor.getColumnIndex(
                                            "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"");
                                break;
                            default:
                        }

                        // Example: a volume URI value ending in /audio/media with _ID 42 gives the
                        // Uri .../audio/media/42. When no such column is found, setUri is not
                        // called for this Audio.
                        if (storageColumn != -1) {
                            audio.setUri( Uri.parse(
                                    cursor.getString(storageColumn)
                                            + '/' + cursor.getString(cursor.
                                            getColumnIndex(BaseColumns._ID))));
                        }
                        audios.add(audio);
                    }
                    while (cursor.moveToNext());
                }
            }
            finally {
                if (cursor != null)
                    cursor.close();
            }
        }


        return audios;
    }


    /**
     * File types that queryAudios accepts when includeAuto is false. Each entry becomes one
     * "%.ext" LIKE argument, in this order. A new array is returned on every call.
     */
    public static String[] getAudioExtensions() {
        return new String[]{"mp3", "wav","3gpp","3gp","amr","aac","m4a","ogg"};
    }
    /**
     * Selects the MIME type that insertAudioFile writes for the file.
     */
    public enum AudioFormat {M4A, MP3, WAV}

    /**
     * Registers an existing file as a music row in MediaStore and returns the Uri given by
     * ContentResolver.insert. The size is read from the file at call time, so the file should be
     * fully written first. The duration is stored as passed.
     */
    public static Uri insertAudioFile(File file, long duration, AudioFormat fmt) {
        String mime = "audio/mp4a-latm";
        switch (fmt){
            case M4A:
                mime="audio/mp4a-latm";
                break;
            case MP3:
                mime="audio/mp3";
                break;
            case WAV:
                mime="audio/wav";
                break;

        }
        // Every inserted file gets the app's common name resource as its artist. Its title is the
        // file name with its extension, e.g. mix01.m4a.
        String artist = "" + MyApp.getAppContext().getResources().getText(R.string.app_name_common);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, file.getName());
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        values.put(MediaStore.Audio.Media.MIME_TYPE, mime);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        // getContentUriForPath picks the internal or external audio table from the path, so the
        // row goes to the volume the file is on.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        return MyApp.getAppContext().getContentResolver().insert(contentUri, values);

    }

}
