/*
 * Drives both decks and the singleton mixer through Robolectric's media shadows. Each test
 * registers fake extractor tracks by path, loads them into the decks and plays them against the
 * wall clock. It then stops, queues a pad file and mixes everything into one PCM file whose
 * samples are checked. The tracks are DC tones, so each sample is a sum of level times volume.
 * PlayerController and AudioMixer are shared instances, so record() resets the mixer before each
 * recording, and the last three tests call the decoders directly on a single track.
 */
package com.lordavia.djmixer.audio;

import static com.lordavia.djmixer.audio.AudioTestUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;

import com.lordavia.djmixer.activity.PlayActivity.Side;
import com.lordavia.djmixer.decode.AudioDecoder;
import com.lordavia.djmixer.encode.PlayerController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Deck recording: each played stretch of a deck is decoded and mixed with the pad recording at the slider volume. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTestUtil.ReselectableExtractor.class)
public class DeckMixTest {
    /**
     * Three seconds of frames at 44.1 kHz: 132300.
     */
    private static final int SECONDS_3 = 3 * 44100;
    private Context ctx;
    private PlayerController decks;
    private AudioMixer mixer;
    /**
     * One-slot holder the recording's failure callback writes a deck's path into; it stays null
     * while every deck decodes.
     */
    private final String[] failed = new String[1];

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Every player the decks create reports a 5000 ms duration with no preparation delay; the
        // 6 s idle in the end-of-track test relies on it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        decks = PlayerController.getInstance(ctx);
        mixer = AudioMixer.getInstance();
    }

    @After
    public void tearDown() {
        // Codecs registered with the shadow would otherwise carry over into later tests.
        ShadowMediaCodec.clearCodecs();
    }

    private static void track(String path, MediaFormat format, byte[] pcm) {
        // Registers PCM behind a path, so an extractor opened on that path sees one track of the
        // given format.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm);
    }

    /** Loads both decks and starts recording, as the record button does. */
    private void record(String left, String right) {
        decks.loadAudio(Uri.fromFile(new File(left)), false, Side.Left);
        decks.loadAudio(Uri.fromFile(new File(right)), false, Side.Right);
        // Runs the loads posted to the main looper, so both decks are ready before recording
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        // The mixer is a singleton: this drops items and volumes from earlier tests, so getItems
        // counts only this recording.
        mixer.reset();
        decks.startRecording(path -> failed[0] = path);
    }

    /** Stops, adds the pad recording (DC 1000 for 3 s) and mixes everything: returns the mix. */
    private short[] stopAndMix() throws Exception {
        decks.stop();
        // The pad file is raw stereo PCM, 3 s of DC 1000 on each channel.
        File padMix = new File(ctx.getCacheDir(), "pads.temp");
        Files.write(padMix.toPath(), pcm(44100, SECONDS_3, tone(0, 1000), tone(0, 1000)));
        mixer.queueFile(padMix.getPath());     // waits for the decks' decodes
        File out = new File(ctx.getCacheDir(), "mix.temp");
        mixer.mixToFile(mixer.getItems(), mixer.getVolumes(), out.getPath());
        // Offset 0, because the mix file holds raw samples with no header.
        return samples(Files.readAllBytes(out.toPath()), 0);
    }

    @Test
    public void playedStretchesOfBothDecksAreMixedAtTheSliderVolume() throws Exception {
        track("/decks/left.mp3", format(44100, 2), pcm(44100, SECONDS_3, tone(0, 4000), tone(0, 4000)));
        track("/decks/right.mp3", format(44100, 1), pcm(44100, SECONDS_3, tone(0, -2000)));
        record("/decks/left.mp3", "/decks/right.mp3");
        mixer.addVolume(0.25f);            // crossfader: left at 0.75, right at 0.25
        decks.play(Side.Left);
        Thread.sleep(1000);       // the decks' clock is the wall clock
        decks.play(Side.Right);            // joins the recording 1 s in
        Thread.sleep(1000);       // the decks' clock is the wall clock
        short[] mix = stopAndMix();

        // The pad file plus one decode for each deck.
        assertEquals(3, mixer.getItems().size());
        // Frame 22050 is 0.5 s in, before the right deck joins; frame 66150 is 1.5 s in, with both
        // decks playing; both stereo channels must match.
        for (int ch = 0; ch < 2; ch++) {
            assertEquals(700 + 3000, mix[2 * 22050 + ch], 1);          // pads * 0.7 + left * 0.75
            assertEquals(700 + 3000 - 500, mix[2 * 66150 + ch], 1);    // + right (mono made stereo) * 0.25
        }
        // Both tracks decoded, so the failure callback never ran.
        assertNull(failed[0]);
    }

    @Test
    public void deckThatIsNotAudioIsReportedAndLeftOutOfTheMix() throws Exception {
        // A video track only, so the deck cannot be decoded as audio.
        track("/decks/clip.mp4", MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[64]);
        // The right deck's path has no track registered and is never played.
        record("/decks/clip.mp4", "/decks/none.mp3");
        mixer.addVolume(0.5f);
        decks.play(Side.Left);
        Thread.sleep(1000);       // the decks' clock is the wall clock
        short[] mix = stopAndMix();

        assertEquals("/decks/clip.mp4", failed[0]);
        // Only the pad file made it into the mix.
        assertEquals(1, mixer.getItems().size());
        // Left channel 0.5 s in: the pads alone at 700.
        assertEquals(700, mix[2 * 22050], 1);
        // Frame 88200 (2 s), right channel: still only the pads.
        assertEquals(700, mix[2 * 88200 + 1], 1);
    }

    @Test
    public void deckAt48kHzIsDecodedTo44kHzChannelByChannel() throws Exception {
        track("/decks/48k.mp3", format(48000, 2), pcm(48000, 48000, tone(1000, 10000), tone(3000, 10000)));
        // Decodes the whole 48 kHz track to a temp file at 44.1 kHz: one second of 48000 frames
        // becomes 44100 stereo frames, that is 88200 shorts.
        String temp = AudioMixer.decodeToTemp("/decks/48k.mp3", 0, -1, 0f);
        short[] s = samples(Files.readAllBytes(new File(temp).toPath()), 0);

        assertEquals(2 * 44100, s.length);
        // Frames 1000 to 43000 leave out both ends; each channel keeps its own tone within 2 Hz,
        // so the channels are neither swapped nor blended.
        assertEquals(1000, frequency(s, 2, 0, 1000, 43000, 44100), 2);
        assertEquals(3000, frequency(s, 2, 1, 1000, 43000, 44100), 2);
        // Every 97th frame is checked against the ideal sine at 44.1 kHz with a tolerance of 30,
        // which also rules out a shift in time.
        for (int i = 1000; i < 43000; i += 97) {
            assertEquals(10000 * Math.sin(2 * Math.PI * 1000 * i / 44100.0), s[2 * i], 30);
            assertEquals(10000 * Math.sin(2 * Math.PI * 3000 * i / 44100.0), s[2 * i + 1], 30);
        }
    }

    @Test
    public void rightDeckAndADeckPlayedToItsEndAreReportedToo() throws Exception {
        track("/decks/clip.mp4", MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[64]);
        record("/decks/clip.mp4", "/decks/clip.mp4");
        mixer.addVolume(0.5f);
        decks.play(Side.Left);
        // Idling 6 s passes the 5000 ms duration set in setUp, so the left deck plays to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));   // the left deck reaches its end
        // The report may come later than the idle, so it is awaited.
        assertEquals("/decks/clip.mp4", await(() -> failed[0]));
        // Cleared so the next assertion can only be met by the right deck's report.
        failed[0] = null;
        decks.play(Side.Right);
        // By the time the mix is made, the right deck has been reported.
        stopAndMix();
        assertEquals("/decks/clip.mp4", failed[0]);
    }

    @Test
    public void decoderResamplesToTheRequestedRate() throws Exception {
        track("/decks/1s.mp3", format(44100, 1), pcm(44100, 44100, tone(1000, 10000)));
        AudioDecoder decoder = new AudioDecoder();
        decoder.setTargetSampleRate(48000);
        File out = new File(ctx.getCacheDir(), "48k.temp");
        // One second of mono at 44.1 kHz resampled to 48 kHz is 48000 frames of 16-bit mono: 96000
        // bytes.
        decoder.tryDecode("/decks/1s.mp3", out.getPath(), 0, -1);
        assertEquals(2 * 48000, out.length());
    }

    @Test
    public void decoderStartsPast36Minutes() throws Exception {
        // 37 minutes at 8 kHz mono, read from 36:40 on: about 20 s
        track("/decks/set.mp3", format(8000, 1), pcm(8000, 37 * 60 * 8000, tone(0, 100)));
        File out = new File(ctx.getCacheDir(), "set.temp");
        // 2,200,000 ms is 36:40, which leaves 20 s: 160000 frames, or 320000 bytes of 16-bit mono.
        // As microseconds the offset no longer fits in an int.
        new AudioDecoder().tryDecode("/decks/set.mp3", out.getPath(), 2_200_000, -1);
        // 8192 bytes of slack for where the read starts and ends.
        assertEquals(2 * 20 * 8000, out.length(), 8192);
    }
}
