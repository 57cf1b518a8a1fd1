/*
 * Drives the sound test screen under Robolectric with a fake microphone, installed before each
 * activity is built, that fills every requested buffer with a repeating sample pattern or a 441 Hz
 * sine. The recorder's worker thread calls the source while the test thread clicks the record,
 * play and headset controls. The test thread then polls the shared volatile counters and the
 * output file until enough reads have happened or writing has stopped. Results are read back from
 * the raw recording file in external storage, from the MP3 encoded from it, and from the player,
 * toast and log. tearDown removes the source so other tests get the default microphone.
 */
package com.lordavia.djmixer.activity;

import static com.lordavia.djmixer.audio.AudioTestUtil.decodeMp3;
import static com.lordavia.djmixer.audio.AudioTestUtil.frequency;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lordavia.djmixer.R;

import de.sciss.jump3r.mp3.MP3Data;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SoundTestActivityTest {
    /** What the microphone gives, over and over. */
    private static final short[] MIC = {1000, -101, 32767, -32768, 3, -1, 7, -4};
    /** The same at a quarter level; the shift rounds toward negative infinity. */
    private static final short[] QUARTER = {250, -26, 8191, -8192, 0, -1, 1, -1};

    /**
     * The recorder's worker thread writes this field and the next one while the test thread polls
     * them, hence volatile.
     */
    private volatile int requestedShorts;
    private volatile long reads;
    /** After this many reads the microphone gives nothing more. */
    private volatile long readLimit = Long.MAX_VALUE;
    /** A 441 Hz tone at 8000 instead of MIC. */
    private volatile boolean tone;
    private SoundTestActivity activity;
    private File pcm;

    @Before
    public void setUp() {
        // fed runs on across reads, so the pattern and the sine keep their phase across buffer
        // boundaries instead of restarting in each buffer.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long fed;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                requestedShorts = size;
                // Past the limit the source returns no data but keeps sleeping, so the worker
                // keeps looping without adding samples.
                if (reads >= readLimit) {
                    sleep();
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    data[offset + i] = tone ? (short) Math.round(8000 * Math.sin(2 * Math.PI * 441 * fed / 44100))
                            : MIC[(int) (fed % MIC.length)];
                    fed++;
                }
                reads++;
                // The 10 ms pause paces the worker so the polls can follow the read count and the
                // recording stays small.
                sleep();
                return size;
            }
        });
        activity = Robolectric.buildActivity(SoundTestActivity.class).setup().get();
        // Raw recording file the activity writes; the tests read it back directly.
        pcm = new File(Environment.getExternalStorageDirectory(), "reverseme.temp");
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException ignored) {
        }
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordButtonRecordsMicAtQuarterLevel() throws Exception {
        Button record = activity.findViewById(R.id.record);
        TextView name = activity.findViewById(R.id.tv_firstmusicname);
        record.performClick();
        assertEquals("停止录制", record.getText().toString());
        assertEquals("录制中……", name.getText().toString());
        waitForReads(3);

        record.performClick();
        assertEquals("开始录制", record.getText().toString());
        assertEquals("", name.getText().toString());
        waitForStop();

        short[] samples = readPcm(pcm);
        assertTrue(samples.length >= 3 * requestedShorts);
        // Each read asks for the buffer size in bytes: at least 100 ms and the platform minimum,
        // rounded up to whole 160-sample frames.
        int min = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // With a platform minimum below 8820 bytes: 8820 / 2 = 4410 samples, (4410 + 159) / 160 =
        // 28 frames, 28 * 320 = 8960, which is also the per-read size the next test assumes.
        assertEquals((Math.max(8820, min) / 2 + 159) / 160 * 320, requestedShorts);
        // Only whole buffers are written, so the file length is a multiple of one read.
        assertEquals(0, samples.length % requestedShorts);
        // The expected values are the microphone samples shifted right by two: 1000 gives 250,
        // -101 gives -26 rather than -25, and -1 stays -1.
        for (int i = 0; i < samples.length; i++) {
            assertEquals("sample " + i, QUARTER[i % QUARTER.length], samples[i]);
        }
    }

    @Test
    public void layoutStartAndEndButtonsRecordOverAnEarlierFile() throws Exception {
        // A leftover file of odd length is written first; the recording must begin with the
        // quarter-level pattern, which fails if new data is appended after the old bytes.
        Files.write(pcm.toPath(), new byte[100001]);
        button(R.string.sound_test_start).performClick();
        waitForReads(2);
        button(R.string.sound_test_end).performClick();
        waitForStop();

        short[] samples = readPcm(pcm);
        assertTrue(samples.length >= 2 * 8960);
        short[] head = new short[QUARTER.length];
        System.arraycopy(samples, 0, head, 0, head.length);
        assertArrayEquals(QUARTER, head);
    }

    @Test
    public void playEncodesTheRecordingToMp3AndPlaysIt() throws Exception {
        // Every data source reports a 1000 ms duration with no preparation delay, so the player
        // can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Button record = activity.findViewById(R.id.record);
        // Exactly four reads carry data, so the file holds 4 * requestedShorts samples.
        readLimit = 4;
        tone = true;
        record.performClick();
        waitForReads(4);
        record.performClick();
        waitForStop();
        int samples = (int) (pcm.length() / 2);
        assertEquals(4 * requestedShorts, samples);

        button(R.string.sound_test_play).performClick();
        File mp3 = new File(Environment.getExternalStorageDirectory(), "DJ mixer palyer test.mp3");
        MP3Data info = new MP3Data();
        short[] decoded = decodeMp3(Files.readAllBytes(mp3.toPath()), info)[0];
        assertEquals(44100, info.samplerate);
        assertEquals(1, info.stereo);
        // all of it, give or take the encoder's delay and the decoder's last frames
        assertEquals(samples, decoded.length, 2 * 1152);
        // the tone at a quarter level: 8000 -> 2000 (the MP3 round trip loses ~5%)
        assertEquals(441, frequency(decoded, 1, 0, 4410, samples - 4410, 44100), 3);
        int peak = 0;
        for (int i = 4410; i < samples - 4410; i++) {
            peak = Math.max(peak, Math.abs(decoded[i]));
        }
        // The 200 tolerance is 10% of the expected 2000.
        assertEquals(2000, peak, 200);
        assertEquals(mp3.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

        // Playback start is posted to the main thread, so the looper is drained before the private
        // player field is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = ReflectionHelpers.getField(activity, "player");
        assertEquals(DataSource.toDataSource(mp3.getAbsolutePath()), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(mp3.getAbsolutePath() + "   播放中……", record.getText().toString());
    }

    /**
     * No toast means no MP3 was written.
     */
    @Test
    public void playBeforeAnyRecordingDoesNothing() {
        button(R.string.sound_test_play).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * The headset flag is flipped between the two clicks, and the log must hold the true line
     * followed directly by the false line.
     */
    @Test
    public void headsetButtonReadsHeadsetState() {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        View headset = activity.findViewById(R.id.btn_testnum);
        am.setWiredHeadsetOn(true);
        headset.performClick();
        am.setWiredHeadsetOn(false);
        headset.performClick();
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("lordavia_tag")) {
            log.append(item.msg).append('\n');
        }
        assertTrue(log.toString(), log.toString().contains("耳机是否插入 == true\n耳机是否插入 == false\n"));
    }

    /**
     * The start, end and play buttons are found by their label among the record button's siblings;
     * an AssertionError names the label if none matches.
     */
    private Button button(int textId) {
        String text = activity.getString(textId);
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.record).getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
                return (Button) v;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Counts reads made after this call, polling every 5 ms and failing after 10 s.
     */
    private void waitForReads(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        long start = reads;
        while (reads < start + count && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue("microphone not read", reads >= start + count);
    }

    /** The worker stops reading once the flag is cleared, then flushes the file. */
    private void waitForStop() throws InterruptedException {
        // Starting both values at -1 keeps the first poll from counting as stable; stopping
        // requires one whole 100 ms poll with no new read and no growth in the file length.
        long last = -1;
        long length = -1;
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            if (reads == last && pcm.length() == length) {
                return;
            }
            last = reads;
            length = pcm.length();
        }
        throw new AssertionError("recording did not stop");
    }

    /**
     * Reads the file in the JVM's native byte order; a trailing odd byte is dropped by the
     * division.
     */
    private static short[] readPcm(File file) throws Exception {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.nativeOrder());
        short[] samples = new short[bytes.remaining() / 2];
        bytes.asShortBuffer().get(samples);
        return samples;
    }
}
