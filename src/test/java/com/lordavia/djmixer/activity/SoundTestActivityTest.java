package com.lordavia.djmixer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lordavia.djmixer.R;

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

    private volatile int requestedShorts;
    private volatile long reads;
    private SoundTestActivity activity;
    private File pcm;

    @Before
    public void setUp() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long fed;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                requestedShorts = size;
                for (int i = 0; i < size; i++) {
                    data[offset + i] = MIC[(int) (fed++ % MIC.length)];
                }
                reads++;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
        activity = Robolectric.buildActivity(SoundTestActivity.class).setup().get();
        pcm = new File(Environment.getExternalStorageDirectory(), "reverseme.temp");
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordButtonRecordsMicAtQuarterLevel() throws Exception {
        Button record = (Button) activity.findViewById(R.id.record);
        TextView name = (TextView) activity.findViewById(R.id.tv_firstmusicname);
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
        // Each read asks for the buffer size: 100 ms rounded up to whole 160-sample frames.
        assertEquals(8960, requestedShorts);
        assertEquals(0, samples.length % requestedShorts);
        for (int i = 0; i < samples.length; i++) {
            assertEquals("sample " + i, QUARTER[i % QUARTER.length], samples[i]);
        }
    }

    @Test
    public void layoutStartAndEndButtonsRecordOverAnEarlierFile() throws Exception {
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
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Button record = (Button) activity.findViewById(R.id.record);
        record.performClick();
        waitForReads(5);
        record.performClick();
        waitForStop();
        int samples = (int) (pcm.length() / 2);

        button(R.string.sound_test_play).performClick();
        File mp3 = new File(Environment.getExternalStorageDirectory(), "DJ mixer palyer test.mp3");
        int frames = countMp3Frames(Files.readAllBytes(mp3.toPath()));
        // One MPEG-1 Layer III frame holds 1152 samples; the encoder adds at most a few frames.
        assertTrue(frames + " frames for " + samples, frames * 1152 >= samples);
        assertTrue(frames + " frames for " + samples, frames * 1152 < samples + 4 * 1152);
        assertEquals(mp3.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = ReflectionHelpers.getField(activity, "player");
        assertEquals(DataSource.toDataSource(mp3.getAbsolutePath()), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(mp3.getAbsolutePath() + "   播放中……", record.getText().toString());
    }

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

    private static short[] readPcm(File file) throws Exception {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.nativeOrder());
        short[] samples = new short[bytes.remaining() / 2];
        bytes.asShortBuffer().get(samples);
        return samples;
    }

    /** Walks the frame headers to the end of the file: MPEG-1 Layer III, 44100 Hz, mono. */
    private static int countMp3Frames(byte[] mp3) {
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int pos = 0;
        int frames = 0;
        while (pos < mp3.length) {
            int h = ((mp3[pos] & 0xff) << 24) | ((mp3[pos + 1] & 0xff) << 16) | ((mp3[pos + 2] & 0xff) << 8) | (mp3[pos + 3] & 0xff);
            assertEquals("sync at " + pos, 0xFFFA0000, h & 0xFFFE0000);
            assertEquals("44100 Hz at " + pos, 0, (h >> 10) & 3);
            assertEquals("mono at " + pos, 3, (h >> 6) & 3);
            pos += 144000 * kbps[(h >> 12) & 15] / 44100 + ((h >> 9) & 1);
            frames++;
        }
        assertEquals(mp3.length, pos);
        return frames;
    }
}
