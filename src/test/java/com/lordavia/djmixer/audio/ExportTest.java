/*
 * Writes a raw 16-bit stereo PCM file into the cache and hands it to AudioMixer.transcodeFile.
 * That method picks the encoder from the output name's extension and returns the output path, or
 * null for an unknown extension. The MP3 is decoded back and its tones, level and header fields
 * are checked. It is then registered through MediaQuery into a stub provider that captures the
 * inserted values. The WAV test reads the 44-byte header and traces the fades on DC levels.
 */
package com.lordavia.djmixer.audio;

import static com.lordavia.djmixer.audio.AudioTestUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lordavia.djmixer.util.MediaQuery;

import de.sciss.jump3r.mp3.MP3Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Export of the mixed recording: MP3 or WAV by the name's extension, registered in the media store. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The device's media store, which takes the file path column (Robolectric's own refuses it). */
    public static class MediaStoreStub extends ContentProvider {
        /**
         * Static so the test can read what the provider received; it holds only the latest insert.
         */
        static ContentValues inserted;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Row id 1, which the test reads back with parseId.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private File mixFile(byte[] pcm) throws Exception {
        // Every test writes the same cache file, overwriting earlier content.
        File f = new File(ctx.getCacheDir(), "mix.temp");
        Files.write(f.toPath(), pcm);
        return f;
    }

    @Test
    public void mp3ExportHoldsFramesThatDecodeBackAndIsRegistered() throws Exception {
        File pcm = mixFile(pcm(44100, 2 * 44100, tone(440, 10000), tone(1000, 10000)));
        String path = new File(ctx.getFilesDir(), "x.mp3").getPath();
        assertEquals(path, AudioMixer.getInstance().transcodeFile(path, pcm.getPath(), false));

        byte[] mp3 = Files.readAllBytes(new File(path).toPath());
        assertEquals(0xFF, mp3[0] & 0xFF);     // starts with a frame: MPEG-1 layer III sync
        // Masking with 0xFE drops the CRC bit, so both 0xFA and 0xFB pass.
        assertEquals(0xFA, mp3[1] & 0xFE);
        MP3Data info = new MP3Data();
        // decodeMp3 fills info from the stream and returns one sample array per channel.
        short[][] decoded = decodeMp3(mp3, info);
        assertEquals(44100, info.samplerate);
        assertEquals(2, info.stereo);
        assertEquals(128, info.bitrate);
        // At least the 88200 frames that were put in.
        assertTrue(decoded[0].length >= 2 * 44100);
        // Frames 4410 to 80000 skip the first 0.1 s and stay short of the end; left keeps 440 Hz
        // and right keeps 1000 Hz.
        assertEquals(440, frequency(decoded[0], 1, 0, 4410, 80000, 44100), 2);
        assertEquals(1000, frequency(decoded[1], 1, 0, 4410, 80000, 44100), 2);
        double energy = 0;
        for (int i = 4410; i < 80000; i++) {
            energy += decoded[0][i] * (double) decoded[0][i];
        }
        // The RMS of a sine of amplitude 10000 is 10000/√2, about 7071, with 500 of slack for the
        // lossy coding.
        assertEquals(10000 / Math.sqrt(2), Math.sqrt(energy / (80000 - 4410)), 500);

        // Installs the stub under the media store authority, so insertAudioFile reaches it.
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        assertEquals(1, ContentUris.parseId(MediaQuery.insertAudioFile(new File(path), 2000, MediaQuery.AudioFormat.MP3)));
        ContentValues values = MediaStoreStub.inserted;
        // The path, type and byte size of the exported file are what was inserted.
        assertEquals(path, values.getAsString(MediaStore.Audio.Media.DATA));
        assertEquals("audio/mp3", values.getAsString(MediaStore.Audio.Media.MIME_TYPE));
        assertEquals(mp3.length, (long) values.getAsLong(MediaStore.Audio.Media.SIZE));
    }

    @Test
    public void wavExportHasItsHeaderSwapsChannelsAndFadesInAndOut() throws Exception {
        int frames = 5 * 44100;
        // DC levels make each fade visible: left 8000, right -4000, 5 s long.
        File pcm = mixFile(pcm(44100, frames, tone(0, 8000), tone(0, -4000)));
        String path = new File(ctx.getFilesDir(), "x.wav").getPath();
        AudioMixer.getInstance().transcodeFile(path, pcm.getPath(), true);

        byte[] wav = Files.readAllBytes(new File(path).toPath());
        ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus 882000 data
        // bytes.
        assertEquals(36 + frames * 4, h.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        // Format 1 is integer PCM, followed by 2 channels at 44.1 kHz.
        assertEquals(1, h.getShort(20));
        assertEquals(2, h.getShort(22));
        assertEquals(44100, h.getInt(24));
        // Byte rate: 44100 frames × 2 channels × 2 bytes.
        assertEquals(176400, h.getInt(28));
        assertEquals(16, h.getShort(34));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        assertEquals(frames * 4, h.getInt(40));

        // Samples start after the 44-byte header.
        short[] s = samples(wav, 44);
        assertEquals(2 * frames, s.length);
        assertEquals(-400, s[0]);                  // right channel first; the fade-in starts at 0.1
        // Left 8000 × 0.1 = 800, now in the second slot.
        assertEquals(800, s[1]);
        assertEquals(4400, s[2 * 44100 + 1], 2);     // 1 s into the 2 s fade: 0.55
        assertEquals(-4000, s[2 * 2 * 44100]);     // full level between the fades
        assertEquals(8000, s[2 * 2 * 44100 + 1]);
        assertEquals(6000, s[2 * 3 * 44100 + 2 * 22050 + 1], 2);   // 0.5 s into the 2 s fade-out: 0.75
        assertEquals(800, s[s.length - 1]);       // held at 0.1 at the end
    }

    @Test
    public void otherExtensionWritesNothing() throws Exception {
        File pcm = mixFile(pcm(44100, 4410, tone(0, 1000), tone(0, 1000)));
        File out = new File(ctx.getFilesDir(), "x.ogg");
        // An extension with no encoder gives null and creates no file.
        assertNull(AudioMixer.getInstance().transcodeFile(out.getPath(), pcm.getPath(), false));
        assertFalse(out.exists());
    }
}
