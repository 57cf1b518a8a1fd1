package com.lordavia.djmixer.audio.process;

import java.io.ByteArrayOutputStream;

/**
 * Base of the audio processors: hands the format found and the PCM produced to a listener, the PCM in
 * chunks of at least bufferSize bytes (0: each piece as it comes).
 */
public abstract class AudioProcessor {

    public interface ProcessListener {
        void onFormatChanged(int sampleRate, int channels, int bytesPerSample, long durationUs);

        /**
         * @param end true with the last data (which may be empty)
         */
        void onData(byte[] data, boolean end);
    }

    private final ProcessListener processListener;
    private final int bufferSize;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    protected AudioProcessor(ProcessListener processListener, int bufferSize) {
        this.processListener = processListener;
        this.bufferSize = bufferSize;
    }

    protected void notifyFormatChanged(int sampleRate, int channels, int bytesPerSample, long durationUs) {
        if (processListener != null) {
            processListener.onFormatChanged(sampleRate, channels, bytesPerSample, durationUs);
        }
    }

    /**
     * @param data PCM bytes, or null when only the end is signalled
     */
    protected void dispatchData(byte[] data, boolean end) {
        if (processListener == null) {
            return;
        }
        if (data != null) {
            pending.write(data, 0, data.length);
        }
        if (end || pending.size() >= bufferSize) {
            byte[] chunk = pending.toByteArray();
            pending.reset();
            processListener.onData(chunk, end);
        }
    }
}
