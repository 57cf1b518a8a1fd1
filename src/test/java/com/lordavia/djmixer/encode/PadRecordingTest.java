/*
 * Exercises SoundPadManager's recording path. Raw pad resources get fake audio tracks, and pads
 * are played, stopped, paused and re-levelled against the wall clock while recording. stop() then
 * ends the recording and reads the temp PCM file the mixer wrote, and export turns that file into
 * MP3 or WAV. Clips are DC levels, so a window's mean is the sum of the sounding pads times their
 * volume, and windows are kept away from event times because the recorder follows real time. Two
 * tests hold the recorder's own locks by reflection to force an order of wake-ups between the test
 * thread and the writer.
 */
package com.lordavia.djmixer.encode;

import static com.lordavia.djmixer.audio.AudioTestUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaFormat;
import android.os.Looper;

import com.lordavia.djmixer.R;
import com.lordavia.djmixer.audio.AudioTestUtil;

import de.sciss.jump3r.mp3.MP3Data;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** Pad recording: pads played while recording are decoded, mixed into the temp PCM file and exported. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTestUtil.ReselectableExtractor.class)
public class PadRecordingTest {
    /**
     * Block size in bytes: the temp file grows by whole blocks of 512 samples.
     */
    private static final int FRAME = 1024;
    private Context ctx;
    private SoundPadManager pads;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // pad clips are read from the raw resource's descriptor: key them by their offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        // Decoded clips are cached on disk; clearing the cache makes every test decode its own
        // tracks.
        for (File f : DirectoryHelper.getDecodedCacheDir(ctx).listFiles()) {
            f.delete();
        }
        // The manager is a singleton, so init runs before each test and release after it.
        pads = SoundPadManager.getInstance();
        pads.init(ctx, null);
    }

    @After
    public void tearDown() {
        pads.release();
        // Undoes the descriptor transform set in setUp.
        DataSource.reset();
        ShadowMediaCodec.clearCodecs();
    }

    private void clip(int rawId, MediaFormat format, byte[] pcm) throws Exception {
        AssetFileDescriptor afd = ctx.getResources().openRawResourceFd(rawId);
        // This key matches the one the transform builds when the player opens the same resource.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), format, pcm);
        afd.close();
    }

    /** The recorder goes by the wall clock. */
    private static void advance(int ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    /** A callback that puts the temp file's path, or FALSE on failure, into result[0]. */
    private static MixRecorder.RecordCallback into(Object[] result) {
        return new MixRecorder.RecordCallback() {
            @Override
            public void onFailure() {
                result[0] = Boolean.FALSE;
            }

            @Override
            public void onSuccess(String path) {
                result[0] = path;
            }
        };
    }

    /** Stops the recording; returns the mixed PCM, or null when the recorder failed. */
    private short[] stop() throws Exception {
        // startPlayback ends the recording here; the result is awaited because the callback may
        // come later.
        final Object[] result = new Object[1];
        pads.startPlayback(into(result));
        Object path = await(() -> result[0]);
        // A path means success; FALSE from onFailure gives null.
        return path instanceof String ? samples(Files.readAllBytes(new File((String) path).toPath()), 0) : null;
    }

    private String export(String name, boolean effect) throws Exception {
        final String[] result = new String[1];
        // String.valueOf turns a null path into "null", which the failure test checks.
        pads.finishRecording(path -> result[0] = String.valueOf(path), name, effect);
        return await(() -> result[0]);
    }

    @Test
    public void padsPlayedWhileRecordingAreMixedAndExportedAsMp3() throws Exception {
        clip(R.raw.drum0, format(22050, 1), pcm(22050, 22050, tone(441, 8000)));   // 1 s loop, mono at 22.05 kHz
        // Half a second of DC 3000 on both channels at 44.1 kHz.
        clip(R.raw.bass3, format(44100, 2), pcm(44100, 22050, tone(0, 3000), tone(0, 3000)));
        pads.startRecording();
        pads.play(R.id.drum0);
        advance(500);
        pads.play(R.id.bass3);
        advance(1500);
        short[] mix = stop();

        // every frame up to the stop time (2 s on), 16-bit stereo at 44.1 kHz
        assertEquals(0, mix.length % (FRAME / 2));
        // 88200 frames is 2 s, with 11025 frames (0.25 s) of slack for the wall clock.
        assertEquals(2 * 88200, mix.length, 2 * 11025);
        // 0.1-0.4 s the drum alone, resampled to 44.1 kHz: still 441 Hz, on both channels
        for (int ch = 0; ch < 2; ch++) {
            // Frames 4410 to 17640 are 0.1 to 0.4 s; the drum, resampled from 22.05 kHz, keeps its
            // pitch and its mean stays near 0.
            assertEquals(441, frequency(mix, 2, ch, 4410, 17640, 44100), 3);
            assertEquals(0, mean(mix, 2, ch, 4410, 17640), 50);
        }
        // 1.0-1.9 s the bass (from 0.5 s) is added
        assertEquals(441, frequency(mix, 2, 0, 44100, 83790, 44100), 3);
        assertEquals(3000, mean(mix, 2, 1, 44100, 83790), 50);

        File mp3 = new File(export("pads.mp3", false));
        // Exports land in the app's audios dir, not the cache.
        assertEquals(DirectoryHelper.getAudiosDir(ctx), mp3.getParentFile());
        MP3Data info = new MP3Data();
        short[][] decoded = decodeMp3(Files.readAllBytes(mp3.toPath()), info);
        assertEquals(44100, info.samplerate);
        assertEquals(2, info.stereo);
        // At least one left-channel sample per recorded frame.
        assertTrue(decoded[0].length >= mix.length / 2);
        // From frame 6000 on, past the encoder's start, the drum's 441 Hz survives the MP3 coding.
        assertEquals(441, frequency(decoded[0], 1, 0, 6000, 17640, 44100), 3);
    }

    @Test
    public void oneShotEndsWithItsClipLoopRepeatsUntilItsPadIsStopped() throws Exception {
        clip(R.raw.loop3, format(44100, 2), pcm(44100, 4410, tone(0, -2000), tone(0, -2000)));    // 0.1 s loop
        clip(R.raw.vocal0, format(44100, 2), pcm(44100, 8820, tone(0, 5000), tone(0, 5000)));     // 0.2 s one-shot
        pads.startRecording();
        pads.play(R.id.loop3);
        pads.play(R.id.vocal0);
        advance(600);
        pads.stopPad(R.id.loop3);
        advance(400);
        short[] mix = stop();

        // Frames 2205 to 6615 (0.05 to 0.15 s): loop -2000 plus vocal 5000.
        assertEquals(3000, mean(mix, 2, 0, 2205, 6615), 1);       // both
        // Frames 13230 to 24255 (0.3 to 0.55 s): the 0.2 s vocal has ended, while the 0.1 s loop
        // has repeated.
        assertEquals(-2000, mean(mix, 2, 0, 13230, 24255), 1);    // the loop alone, past its own length
        // From frame 35280 (0.8 s), 0.2 s after the loop was stopped, every sample of both
        // channels is zero.
        for (int i = 2 * 35280; i < mix.length; i++) {            // nothing after the stop
            assertEquals(0, mix[i]);
        }
    }

    @Test
    public void wavExportSwapsChannelsAndFadesIn() throws Exception {
        clip(R.raw.bass3, format(44100, 2), pcm(44100, 22050, tone(0, 8000), tone(0, -4000)));
        pads.play(R.id.bass3);      // already sounding when the recording starts
        pads.startRecording();
        advance(1000);
        // Stereo, so half the samples is the frame count.
        int frames = stop().length / 2;

        byte[] wav = Files.readAllBytes(new File(export("pads.wav", true)).toPath());
        // The WAV is the 44-byte header plus 4 bytes per recorded frame, with nothing added or
        // dropped.
        assertEquals(44 + frames * 4, wav.length);
        assertEquals(frames * 4, ByteBuffer.wrap(wav, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());   // data size
        short[] s = samples(wav, 44);
        assertEquals(-400, s[0]);      // right channel first, faded in from 0.1
        assertEquals(800, s[1]);
        // Frame 30000 (0.68 s) is past the fade-in: full level, channels swapped.
        assertEquals(-4000, s[2 * 30000]);
        assertEquals(8000, s[2 * 30000 + 1]);
    }

    @Test
    public void undecodablePadFailsTheRecordingAndExportsNothing() throws Exception {
        pads.startRecording();
        pads.play(R.id.synth3);     // no audio track behind it
        advance(300);
        // stop() gives null because the recorder reported failure.
        assertEquals(null, stop());
        // There is no temp file, so the export callback got null.
        assertEquals("null", export("pads.mp3", false));
    }

    @Test
    public void eachPadVolumeHoldsFromItsChangeToTheNext() throws Exception {
        clip(R.raw.loop3, format(44100, 2), pcm(44100, 4410, tone(0, 8000), tone(0, 8000)));
        pads.startRecording();
        // Starts at the pad's initial volume, giving DC 8000.
        pads.play(R.id.loop3);
        advance(300);
        pads.setPadVolume(pads.getPad(R.id.loop3), 50);
        advance(300);
        pads.setPadVolume(pads.getPad(R.id.loop3), 20);
        advance(300);
        short[] mix = stop();

        // At 0.1 to 0.2 s the level is the starting one; at 0.4 to 0.5 s volume 50 gives 8000 ×
        // 50/100 = 4000; at 0.7 to 0.8 s volume 20 gives 1600.
        assertEquals(8000, mean(mix, 2, 0, 4410, 8820), 1);
        assertEquals(4000, mean(mix, 2, 0, 17640, 22050), 1);
        assertEquals(1600, mean(mix, 2, 0, 30870, 35280), 1);
    }

    @Test
    public void everyPauseIsLeftOutOfTheMix() throws Exception {
        clip(R.raw.loop3, format(44100, 2), pcm(44100, 4410, tone(0, -2000), tone(0, -2000)));
        clip(R.raw.vocal0, format(44100, 2), pcm(44100, 8820, tone(0, 5000), tone(0, 5000)));
        pads.startRecording();
        pads.play(R.id.loop3);
        // Two rounds of 0.2 s playing then 0.4 s paused; only the 0.4 s of playing counts toward
        // the mix's time.
        for (int i = 0; i < 2; i++) {
            advance(200);
            pads.pause();
            advance(400);
            pads.resume();
        }
        pads.play(R.id.vocal0);     // 0.4 s into the mix
        advance(200);
        pads.stopPad(R.id.loop3);   // 0.6 s
        advance(200);
        short[] mix = stop();

        // 0.8 s of mix in all (35280 frames, with 0.1 s of slack), while 1.6 s passed on the
        // clock.
        assertEquals(2 * 35280, mix.length, 2 * 4410);
        // 0.45 to 0.55 s: loop -2000 plus vocal 5000.
        assertEquals(3000, mean(mix, 2, 0, 19845, 24255), 1);   // loop and vocal
        // 0.65 to 0.8 s: the loop was stopped at 0.6 s, and the 0.2 s vocal ended there too.
        assertEquals(0, mean(mix, 2, 0, 28665, 35280), 1);      // neither
    }

    @Test
    public void shortWavFadesInItsOwnOpening() throws Exception {
        clip(R.raw.bass3, format(44100, 2), pcm(44100, 22050, tone(0, 8000), tone(0, 8000)));
        pads.startRecording();
        // No pad sounds for the first 0.5 s of the recording.
        advance(500);
        pads.play(R.id.bass3);
        advance(500);
        stop();

        short[] s = samples(Files.readAllBytes(new File(export("pads.wav", true)).toPath()), 44);
        // The fade is taken over the recording itself, so its silent start stays exactly 0.
        assertEquals(0, mean(s, 2, 0, 0, 11000), 0);     // the first quarter was silent
    }

    @Test
    public void stopAsTheWriterCatchesUpStillEndsTheRecording() throws Exception {
        pads.startRecording();
        Object[] result = new Object[1];
        // Holding the recorder's writeLock on the test thread blocks the writer where it would
        // wait, so the stop request is made before that wait starts; the recording must still end
        // with a path.
        synchronized (ReflectionHelpers.getField(ReflectionHelpers.getField(pads, "recorder"), "writeLock")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the tick: the writer writes, then needs this lock to wait
            advance(300);
            pads.startPlayback(into(result));                                 // so this wake-up comes first
        }
        assertTrue(await(() -> result[0]) instanceof String);
    }

    @Test
    public void resumeAsTheWriterPausesLetsItGoOn() throws Exception {
        pads.startRecording();
        advance(300);
        pads.pause();
        Object[] result = new Object[1];
        // The same with pauseLock: the resume comes while the writer is about to wait on its
        // pause, and the recording must still finish.
        synchronized (ReflectionHelpers.getField(ReflectionHelpers.getField(pads, "recorder"), "pauseLock")) {
            pads.startPlayback(into(result));   // the writer sees the pause, then needs this lock to wait
            advance(300);
            pads.resume();                      // so this wake-up comes first
        }
        assertTrue(await(() -> result[0]) instanceof String);
    }

    @Test
    public void demoTracksOnDiskAreListedOnce() throws Exception {
        // Puts a file at every path already listed, as if the demo tracks were on disk.
        for (String path : pads.getLoadedPaths()) {
            new File(path).createNewFile();
        }
        pads.copyDemoTracks(ctx);
        advance(500);
        // Still two entries: copying again added none.
        assertEquals(2, pads.getLoadedPaths().size());
    }

    @Test
    public void aacExportHoldsAllTheAudioAndNoWavHeader() throws Exception {
        // An AAC encoder with 4096-byte buffers that copies each input buffer to its output.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        byte[] pcm = pcm(44100, 2 * 44100, tone(440, 8000), tone(440, 8000));
        File src = new File(ctx.getCacheDir(), "mix.temp");
        Files.write(src.toPath(), pcm);
        File aac = new File(ctx.getCacheDir(), "mix.aac");
        // A recorder with no pads, used only for its export.
        new MixRecorder(0, Arrays.asList()).exportAac(aac, src, false);

        byte[] out = Files.readAllBytes(aac.toPath());
        // Up to three buffers, 12288 bytes, may be short at the end.
        assertTrue("the audio comes through", out.length > pcm.length - 3 * 4096);
        // The output's first bytes equal the PCM, so no header is put before it.
        assertTrue("it starts with the audio", Arrays.equals(Arrays.copyOf(pcm, out.length), out));   // the stand-in encoder hands back its input
    }
}
