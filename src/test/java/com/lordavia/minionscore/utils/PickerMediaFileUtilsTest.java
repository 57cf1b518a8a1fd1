/*
 * Inserts audio and video rows into Robolectric's MediaStore fake and checks that MediaFileUtils'
 * queries map them into Audio and Video entities. The queries are narrowed by extension, folder,
 * artist keyword and duration. insertAudio and insertAudioFile copy a cache file into a new Music/
 * row, and the tests read back the bytes through the resolver along with the row's path, pending
 * flag and duration. The MimeTypeMap singleton is shared across tests, so its mappings are reset
 * after each one. The last test covers FileUtils' write and move helpers.
 */
package com.lordavia.minionscore.utils;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.lordavia.minionscore.utils.entity.Audio;
import com.lordavia.minionscore.utils.entity.Video;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MediaFileUtils over rows in Robolectric's MediaStore fake (issue 11, job 5), which answers audio
 * and video queries with all rows: the queries here narrow by extension or folder. */
@RunWith(RobolectricTestRunner.class)
public class PickerMediaFileUtilsTest {
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // Each test sets up AppRuntime with the application before it calls MediaFileUtils.
        AppRuntime.getInstance().init(app);
    }

    @After
    public void tearDown() {
        // the map is one for all tests: back to the platform's types
        ReflectionHelpers.setField(shadowOf(MimeTypeMap.getSingleton()), "hasClearedMappings", false);
    }

    /**
     * Inserts a row into the given table and returns its id, which the expected URIs are built
     * from.
     */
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
            // Any item that is not an Audio is cast to Video; each name is followed by ';'.
            sb.append(o instanceof Audio ? ((Audio) o).getDisplayName() : ((Video) o).getDisplayName()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void queriesAudiosAndVideosAndInsertsAFile() throws Exception {
        long beat = add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "beat.mp3", "Music/", "Dj", 4000);
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "Movies/", "Cam", 3000);

        String[] mp3 = {"mp3"};
        // Extension filter mp3: with the fake returning every row, only beat.mp3 is left.
        List<Audio> audios = MediaFileUtils.queryAudios(MediaFileUtils.STORAGE_EXTERNAL, mp3, null, null);
        assertEquals("beat.mp3;", names(audios));
        Audio a = audios.get(0);
        // The entity's URI is the table URI plus the row id returned at insert.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, beat), a.getUri());
        assertEquals("Music/", a.getPath()); // from Q on the relative path stands for the path
        assertEquals("Dj", a.getArtist());
        assertEquals(4000, a.getDuration());

        // Narrowed by the Movies folder.
        List<Video> videos = MediaFileUtils.queryVideos(MediaFileUtils.STORAGE_EXTERNAL, "Movies", null);
        assertEquals("clip.mp4;", names(videos));
        assertEquals(3000, videos.get(0).getDuration());
        assertEquals("Cam", videos.get(0).getArtist());

        File src = new File(app.getCacheDir(), "take.mp3");
        byte[] bytes = {1, 2, 3, 4, 5, 6, 7};
        FileOutputStream out = new FileOutputStream(src);
        out.write(bytes);
        out.close();
        // insertAudio stores the type it is given; Robolectric's fake only accepts a type its
        // MimeTypeMap maps to the name's extension.
        shadowOf(MimeTypeMap.getSingleton()).clearMappings();
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        // The duration 1234 ends up in the row, and "Mixes" in its relative path under Music/.
        Uri uri = MediaFileUtils.insertAudio(src, 1234, "audio/mpeg", app, "Me", "Mixes");
        InputStream in = resolver.openInputStream(uri);
        byte[] read = new byte[16];
        // A 16-byte buffer but only 7 bytes read, so the copy holds exactly the source.
        assertEquals(bytes.length, in.read(read));
        in.close();
        assertArrayEquals(bytes, Arrays.copyOf(read, bytes.length));
        Cursor c = resolver.query(uri, new String[]{MediaStore.Audio.Media.RELATIVE_PATH,
                MediaStore.Audio.Media.IS_PENDING, MediaStore.Audio.Media.DURATION}, null, null, null);
        assertTrue(c.moveToFirst());
        assertTrue(c.getString(0).startsWith("Music/Mixes"));
        assertEquals(0, c.getInt(1)); // no longer pending once copied
        assertEquals(1234, c.getLong(2));
        c.close();
        String all = names(MediaFileUtils.queryAudios(MediaFileUtils.STORAGE_EXTERNAL, mp3, null, null));
        // Both files are listed now; checking by length and contains avoids depending on their
        // order.
        assertTrue(all, all.length() == "take.mp3;beat.mp3;".length() && all.contains("take.mp3;"));
    }

    @Test
    public void filtersByExtensionKeywordAndDuration() throws Exception {
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "beat.mp3", "Music/", "Dj", 4000);
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "talk.wav", "Podcasts/", "Radio", 2000);
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "still.mp4", "Movies/", "Cam", 0);
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "Movies/", "Cam", 3000);

        assertEquals("beat.mp3;", names(MediaFileUtils.queryAudios(MediaFileUtils.STORAGE_EXTERNAL,
                new String[]{"mp3"}, null, null)));
        // Folder Podcasts and keyword "radi" leave talk.wav, whose artist is Radio, so the keyword
        // matches regardless of case.
        assertEquals("talk.wav;", names(MediaFileUtils.getAudios(MediaFileUtils.STORAGE_EXTERNAL, "Podcasts", "radi")));
        // Dj is beat.mp3's artist, but beat.mp3 is outside Podcasts, so both filters apply
        // together.
        assertEquals("", names(MediaFileUtils.getAudios(MediaFileUtils.STORAGE_EXTERNAL, "Podcasts", "Dj")));
        // a video without duration is skipped
        assertEquals("clip.mp4;", names(MediaFileUtils.queryVideos(MediaFileUtils.STORAGE_EXTERNAL, "Movies", null)));
        // A missing source file gives null.
        assertNull(MediaFileUtils.insertAudio(new File(app.getCacheDir(), "none.mp3"), 1, "audio/mpeg", app, "t", "d"));
        // An unknown storage value gives null from both queries.
        assertNull(MediaFileUtils.queryAudios(7, null, null, null));
        assertNull(MediaFileUtils.queryVideos(7, null, null));
    }

    @Test
    public void insertAudioFileGoesToMusic() throws Exception {
        File src = new File(app.getCacheDir(), "mix.mp3");
        FileUtils.writeStringToFile("mp3", src);
        // Takes no duration or artist; the row's relative path still begins with Music/Mixes.
        Uri uri = MediaFileUtils.insertAudioFile(src, "audio/mpeg", app, "Mixes");
        Cursor c = resolver.query(uri, new String[]{MediaStore.Audio.Media.RELATIVE_PATH}, null, null, null);
        assertTrue(c.moveToFirst());
        assertTrue(c.getString(0), c.getString(0).startsWith("Music/Mixes"));
        c.close();
    }

    @Test
    public void fileUtilsKeepLinesAndTellAFailedMove() throws Exception {
        File dir = app.getCacheDir(), src = new File(dir, "a.txt"), dst = new File(dir, "b.txt");
        FileUtils.writeStreamToFile(new ByteArrayInputStream("one\ntwo\n".getBytes()), src);
        FileUtils.writeStringToFile("kept", dst);
        // A missing source fails the move and leaves the target in place.
        assertFalse(FileUtils.moveFile(new File(dir, "none").getPath(), dst.getPath()));
        assertTrue("target kept", dst.exists());
        // The target's folder does not exist, so the move fails.
        assertFalse(FileUtils.moveFile(src.getPath(), new File(dir, "no/b.txt").getPath()));
        // A move onto an existing file succeeds and replaces its content.
        assertTrue(FileUtils.moveFile(src.getPath(), dst.getPath()));
        // Line breaks are kept byte for byte.
        assertEquals("one\ntwo\n", new String(Files.readAllBytes(dst.toPath())));
    }
}
