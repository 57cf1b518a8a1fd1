package com.lordavia.djmixer.audio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;

import de.sciss.jump3r.mp3.MP3Data;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** PCM made for the audio tests, and ways to read results back. */
public final class AudioTestUtil {
    public static final String MIME = "audio/raw";

    /** Interleaved 16-bit PCM, one {frequency, amplitude} per channel: a sine, or DC at that level for frequency 0. */
    public static byte[] pcm(int rate, int frames, double[]... channels) {
        ByteBuffer b = ByteBuffer.allocate(frames * channels.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            for (double[] c : channels) {
                b.putShort((short) Math.round(c[0] == 0 ? c[1] : c[1] * Math.sin(2 * Math.PI * c[0] * i / rate)));
            }
        }
        return b.array();
    }

    public static double[] tone(double frequency, double amplitude) {
        return new double[]{frequency, amplitude};
    }

    public static short[] samples(byte[] pcm, int offset) {
        short[] s = new short[(pcm.length - offset) / 2];
        ByteBuffer.wrap(pcm, offset, pcm.length - offset).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    /** Track format the decoder under test reads, with a pass-through "codec" for MIME registered. */
    public static MediaFormat format(int rate, int channels) {
        ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        return MediaFormat.createAudioFormat(MIME, rate, channels);
    }

    /** Frequency of channel ch of interleaved samples s over frames from..to, by counting zero crossings. */
    public static double frequency(short[] s, int channels, int ch, int from, int to, int rate) {
        double mean = 0;
        for (int i = from; i < to; i++) {
            mean += s[i * channels + ch];
        }
        mean /= to - from;
        int crossings = 0;
        for (int i = from + 1; i < to; i++) {
            if ((s[(i - 1) * channels + ch] - mean < 0) != (s[i * channels + ch] - mean < 0)) {
                crossings++;
            }
        }
        return crossings / 2.0 * rate / (to - from);
    }

    public static double mean(short[] s, int channels, int ch, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += s[i * channels + ch];
        }
        return sum / (to - from);
    }

    /** Decodes MP3 frames with jump3r's decoder: {left, right} (right empty for mono); fails on bytes it cannot read. */
    public static short[][] decodeMp3(byte[] mp3, MP3Data info) {
        Common common = new Common();
        Interface intf = new Interface();
        intf.setModules(new VBRTag(), common);
        MPGLib mpg = new MPGLib();
        mpg.setModules(intf, common);
        MPGLib.mpstr_tag hip = mpg.hip_decode_init();
        short[] l = new short[1152];
        short[] r = new short[1152];
        ByteArrayOutputStream left = new ByteArrayOutputStream();
        ByteArrayOutputStream right = new ByteArrayOutputStream();
        for (int off = 0; off < mp3.length; off += 1024) {
            byte[] chunk = Arrays.copyOfRange(mp3, off, Math.min(mp3.length, off + 1024));
            int n = mpg.hip_decode1_headers(hip, chunk, chunk.length, l, r, info);
            while (n > 0) {
                for (int i = 0; i < n; i++) {
                    left.write(l[i]);
                    left.write(l[i] >> 8);
                    right.write(r[i]);
                    right.write(r[i] >> 8);
                }
                n = mpg.hip_decode1_headers(hip, chunk, 0, l, r, info);
            }
            assertTrue("undecodable MP3 data", n >= 0);
        }
        return new short[][]{samples(left.toByteArray(), 0), info.stereo == 2 ? samples(right.toByteArray(), 0) : new short[0]};
    }

    /** Like a real extractor, lets the selected track be selected again (AudioDecoder does so; the stock shadow throws) and gives sample times. */
    @Implements(MediaExtractor.class)
    public static class ReselectableExtractor extends ShadowMediaExtractor {
        private int selected = -1;

        @Implementation
        @Override
        protected void selectTrack(int index) {
            if (index != selected) {
                super.selectTrack(index);
                selected = index;
            }
        }

        private long read;
        private int last;

        @Implementation
        @Override
        protected int readSampleData(ByteBuffer buffer, int offset) {
            return last = super.readSampleData(buffer, offset);
        }

        @Implementation
        @Override
        protected boolean advance() {
            read += Math.max(last, 0);
            return super.advance();
        }

        /** The stock shadow has none: the time of the 16-bit PCM bytes read before the current sample. */
        @Implementation
        protected long getSampleTime() {
            MediaFormat f = getTrackFormat(selected);
            return read * 500_000 / f.getInteger(MediaFormat.KEY_SAMPLE_RATE) / f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
    }

    /** Waits (about 20 s at most) for work on other threads, running the main looper meanwhile. */
    public static <T> T await(Callable<T> result) throws Exception {
        T value;
        for (int tries = 0; (value = result.call()) == null; tries++) {
            assertTrue("timed out", tries < 1000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return value;
    }
}
