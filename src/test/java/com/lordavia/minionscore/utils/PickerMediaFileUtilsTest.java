package com.lordavia.minionscore.utils;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lordavia.minionscore.utils.entity.Audio;
import com.lordavia.minionscore.utils.entity.FileInfo;
import com.lordavia.minionscore.utils.entity.Video;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** MediaFileUtils over rows put into Robolectric's MediaStore provider (issue 11, job 5). */
@RunWith(RobolectricTestRunner.class)
public class PickerMediaFileUtilsTest {
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        AppRuntime.getInstance().init(app);
    }

    private long add(Uri table, String name, String dir, String artist, long duration) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
        v.put(MediaStore.MediaColumns.ARTIST, artist);
        v.put(MediaStore.MediaColumns.DURATION, duration);
        return ContentUris.parseId(resolver.insert(table, v));
    }

    private static String names(List<?> items) {
        StringBuilder sb = new StringBuilder();
        for (Object o : items) {
            sb.append(o instanceof Audio ? ((Audio) o).getDisplayName() : ((Video) o).getDisplayName()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void queriesAudiosAndVideosAndInsertsAFile() throws Exception {
        long beat = add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "beat.mp3", "Music/", "Dj", 4000);
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "Movies/", "Cam", 3000);

        List<Audio> audios = MediaFileUtils.getAudios(MediaFileUtils.STORAGE_EXTERNAL, null, null);
        assertEquals("beat.mp3;", names(audios));
        Audio a = audios.get(0);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, beat), a.getUri());
        assertEquals("Music/", a.getPath()); // from Q on the relative path stands for the path
        assertEquals("Dj", a.getArtist());
        assertEquals(4000, a.getDuration());
        assertTrue(Math.abs(a.getDateAdded() - System.currentTimeMillis()) < 60000); // seconds made ms

        List<Video> videos = MediaFileUtils.getAllVideos(null, null);
        assertEquals("clip.mp4;", names(videos));
        assertEquals(3000, videos.get(0).getDuration());
        assertEquals("Cam", videos.get(0).getArtist());

        File src = new File(app.getCacheDir(), "take.mp3");
        byte[] bytes = {1, 2, 3, 4, 5, 6, 7};
        FileOutputStream out = new FileOutputStream(src);
        out.write(bytes);
        out.close();
        Uri uri = MediaFileUtils.insertAudio(src, 1234, "audio/mpeg", app, "Me", "Mixes");
        InputStream in = resolver.openInputStream(uri);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            read.write(b);
        }
        in.close();
        assertArrayEquals(bytes, read.toByteArray());
        Cursor c = resolver.query(uri, new String[]{MediaStore.Audio.Media.RELATIVE_PATH,
                MediaStore.Audio.Media.IS_PENDING, MediaStore.Audio.Media.DURATION}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Music/Mixes/", c.getString(0));
        assertEquals(0, c.getInt(1)); // no longer pending once copied
        assertEquals(1234, c.getLong(2));
        c.close();
        assertEquals(2, MediaFileUtils.getAudios(MediaFileUtils.STORAGE_EXTERNAL, null, null).size());
    }

    @Test
    public void filtersByExtensionKeywordAndDuration() {
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "beat.mp3", "Music/", "Dj", 4000);
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "talk.wav", "Podcasts/", "Radio", 2000);
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "still.mp4", "Movies/", "Cam", 0);

        assertEquals("beat.mp3;", names(MediaFileUtils.queryAudios(MediaFileUtils.STORAGE_EXTERNAL,
                new String[]{"mp3"}, null, null)));
        assertEquals("talk.wav;", names(MediaFileUtils.getAudios(MediaFileUtils.STORAGE_EXTERNAL, null, "radi")));
        assertEquals("talk.wav;", names(MediaFileUtils.getAudios(MediaFileUtils.STORAGE_EXTERNAL, "Podcasts", null)));
        assertEquals("", names(MediaFileUtils.getAudios(MediaFileUtils.STORAGE_EXTERNAL, "Podcasts", "Dj")));
        // a video without duration is skipped
        assertEquals("", names(MediaFileUtils.queryVideos(MediaFileUtils.STORAGE_EXTERNAL, null, null)));
        assertNull(MediaFileUtils.queryAudios(7, null, null, null));
        assertNull(MediaFileUtils.queryVideos(7, null, null));
    }

    @Test
    public void insertOfAMissingFileAddsNoRowAndFileInfoReadsTheRow() throws Exception {
        assertNull(MediaFileUtils.insertAudio(new File(app.getCacheDir(), "none.mp3"), 1, "audio/mpeg", app, "t", "d"));
        assertEquals(0, MediaFileUtils.getAudios(MediaFileUtils.STORAGE_EXTERNAL, null, null).size());

        long id = add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "beat.mp3", "Music/", "Dj", 4000);
        ContentValues size = new ContentValues();
        size.put(MediaStore.MediaColumns.SIZE, 321);
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        resolver.update(uri, size, null, null);
        FileInfo info = MediaFileUtils.getUriFileInfo(uri, app);
        assertEquals("beat.mp3", info.getName());
        assertEquals("321", info.getSize());
    }
}
