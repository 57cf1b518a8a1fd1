/*
 * Builds the 44-byte header as a new array, writing every number little-endian.
 */
package com.lordavia.djmixer.audio.wav;

/**
 * The 44-byte RIFF header of a 16-bit PCM WAV file.
 */
public class WavHeader {

    private static final int BITS_PER_SAMPLE = 16;

    /**
     * @param frames number of sample frames (one sample per channel) that follow the header
     */
    public static byte[] createHeader(int sampleRate, int channels, int frames) {
        int blockAlign = channels * BITS_PER_SAMPLE / 8;
        int byteRate = sampleRate * blockAlign;
        // Example: 44100 Hz stereo gives blockAlign 4 and byteRate 176400; 1000 frames give
        // dataSize 4000.
        int dataSize = frames * blockAlign;
        byte[] header = new byte[44];
        putAscii(header, 0, "RIFF");
        // The RIFF size counts the file minus its first 8 bytes: the 36 remaining header bytes
        // plus the data, 4036 in the example above.
        putInt(header, 4, 36 + dataSize);
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        putInt(header, 16, 16);             // fmt chunk size
        putShort(header, 20, 1);            // PCM
        putShort(header, 22, channels);
        putInt(header, 24, sampleRate);
        putInt(header, 28, byteRate);
        putShort(header, 32, blockAlign);
        putShort(header, 34, BITS_PER_SAMPLE);
        putAscii(header, 36, "data");
        putInt(header, 40, dataSize);
        return header;
    }

    private static void putAscii(byte[] b, int pos, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[pos + i] = (byte) s.charAt(i);
        }
    }

    private static void putShort(byte[] b, int pos, int v) {
        b[pos] = (byte) (v & 0xff);
        b[pos + 1] = (byte) ((v >> 8) & 0xff);
    }

    private static void putInt(byte[] b, int pos, int v) {
        putShort(b, pos, v);
        // Writes the low 16 bits first, then v >> 16 supplies the high 16 bits.
        putShort(b, pos + 2, v >> 16);
    }
}
