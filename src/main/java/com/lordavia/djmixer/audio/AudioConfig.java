/*
 * Holds shared audio constants and computes a recording buffer size in bytes: the larger of 0.1
 * seconds of mono audio and the platform minimum, rounded up to whole frames of frameSamples
 * samples.
 */
package com.lordavia.djmixer.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.nio.ByteOrder;

public class AudioConfig {
    public static final int sampleRate = 44100;    // 采样率
    public static final int channels = 2;           // 声道数
    public static final int durationMs = 1000;
    public static final int frameSamples = 160;    // 每帧采样数
    public static final int bufferFactor = 100;
    /**
     * True when the platform's native byte order is big-endian.
     */
    public static boolean bigEndian = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
    // AudioFormat
    public enum PcmFormat {
        PCM_8BIT(1, AudioFormat.ENCODING_PCM_8BIT),
        PCM_16BIT(2, AudioFormat.ENCODING_PCM_16BIT);

        private int bytesPerSample;
        private int encoding;

        private PcmFormat(int bytesPerSample, int encoding) {
            this.bytesPerSample = bytesPerSample;
            this.encoding = encoding;
        }
        public int getBytesPerSample() {
            return bytesPerSample;
        }
        public int getEncoding() {
            return encoding;
        }
    }

    public static int getBufferSize(int sampleRate, AudioConfig.PcmFormat pcmFormat) {

        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                pcmFormat.getEncoding());
        // For 44100 Hz 16-bit with a smaller platform minimum: 8820 bytes is 4410 samples, which
        // is 90 past a multiple of 160, so 70 samples are added to reach 4480 samples, or 8960
        // bytes. A negative getMinBufferSize error never exceeds this size, so it is ignored.
        int bufferSize = sampleRate * pcmFormat.getBytesPerSample() / 10;    // 0.1秒
        if (minBufferSize > bufferSize) {
            bufferSize = minBufferSize;
        }

        // 对齐到整帧
        int bytesPerSample = pcmFormat.getBytesPerSample();
        int samples = bufferSize / bytesPerSample;
        if (samples % frameSamples != 0) {
            samples += (frameSamples - samples % frameSamples);
            bufferSize = samples * bytesPerSample;
        }
        return bufferSize;
    }
}
