package com.lordavia.djmixer.audio.pcm.resample;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;

/**
 * Converts interleaved little-endian 16-bit PCM from one sample rate to another with a Blackman-windowed sinc
 * filter (cut off below the lower of the two Nyquist frequencies), reading from the stream and writing to the
 * stream as it goes. The constructor does the whole conversion; the streams are left open.
 */
public class Resampler {
    private static final int ZERO_CROSSINGS = 16;   // filter half-width, in zero crossings of the sinc
    private static final int TABLE_STEPS = 128;     // filter table points per zero crossing
    private static final int CHUNK_FRAMES = 4096;

    private final double scale;
    private final double[] table;
    private final OutputStream out;
    private final boolean dither;
    private final Random random = new Random();
    private final byte[] outBuf = new byte[8192];
    private int outFill;
    private DataOutputStream firstPass;    // two-pass: the unclipped samples, as floats
    private double peak;

    /**
     * @param srcBytes    bytes per input sample; only 2 (16-bit) is handled
     * @param dstBytes    bytes per output sample; only 2 (16-bit) is handled
     * @param length      most bytes read from in
     * @param attenuation level change in dB (0 keeps the level)
     * @param dither      0 rounds; any other value adds triangular dither of one step
     * @param twoPass     resample into a temp file first and then write it scaled down if it would clip
     */
    public Resampler(InputStream in, OutputStream out, int srcRate, int dstRate, int srcBytes, int dstBytes,
                     int channels, int length, double attenuation, int dither, boolean twoPass) throws IOException {
        if (srcBytes != 2 || dstBytes != 2) {
            throw new IllegalArgumentException("only 16-bit PCM is resampled");
        }
        this.out = out;
        this.dither = dither != 0;
        scale = Math.min(1.0, (double) dstRate / srcRate);
        table = new double[ZERO_CROSSINGS * TABLE_STEPS + 2];
        for (int i = 0; i <= ZERO_CROSSINGS * TABLE_STEPS; i++) {
            double x = (double) i / TABLE_STEPS;
            double u = x / ZERO_CROSSINGS;
            double sinc = i == 0 ? 1 : Math.sin(Math.PI * x) / (Math.PI * x);
            table[i] = scale * sinc * (0.42 + 0.5 * Math.cos(Math.PI * u) + 0.08 * Math.cos(2 * Math.PI * u));
        }
        double gain = Math.pow(10, -attenuation / 20);
        File temp = null;
        try {
            if (twoPass) {
                temp = File.createTempFile("resample", ".tmp");
                firstPass = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            }
            resample(in, srcRate, dstRate, channels, length, gain);
            if (twoPass) {
                firstPass.close();
                firstPass = null;
                double norm = peak > Short.MAX_VALUE ? Short.MAX_VALUE / peak : 1;
                DataInputStream samples = new DataInputStream(new BufferedInputStream(new FileInputStream(temp)));
                try {
                    for (long i = temp.length() / 4; i > 0; i--) {
                        emit(samples.readFloat() * norm);
                    }
                } finally {
                    samples.close();
                }
            }
            out.write(outBuf, 0, outFill);
            outFill = 0;
        } finally {
            if (firstPass != null) {
                firstPass.close();
            }
            if (temp != null) {
                temp.delete();
            }
        }
    }

    private void resample(InputStream in, int srcRate, int dstRate, int channels, long length, double gain) throws IOException {
        int frameBytes = 2 * channels;
        int half = (int) Math.ceil(ZERO_CROSSINGS / scale);    // input frames used on each side
        double step = (double) srcRate / dstRate;
        byte[] raw = new byte[CHUNK_FRAMES * frameBytes];
        short[] buf = new short[0];     // input frames base .. base + count
        double[] acc = new double[channels];
        int rawFill = 0;
        int count = 0;
        long base = 0;
        long remaining = length;
        long outIndex = 0;
        boolean eof = false;
        while (!eof) {
            int want = (int) Math.min(raw.length - rawFill, remaining);
            int n = want > 0 ? in.read(raw, rawFill, want) : -1;
            if (n < 0) {
                eof = true;
            } else {
                rawFill += n;
                remaining -= n;
            }
            // drop the frames no later output reaches, then append the whole frames read
            long keep = Math.min(base + count, Math.max(base, (long) (outIndex * step) - half + 1));
            int drop = (int) (keep - base);
            System.arraycopy(buf, drop * channels, buf, 0, (count - drop) * channels);
            count -= drop;
            base = keep;
            int frames = rawFill / frameBytes;
            if (buf.length < (count + frames) * channels) {
                buf = Arrays.copyOf(buf, (count + frames) * channels);
            }
            for (int i = 0; i < frames * channels; i++) {
                buf[count * channels + i] = (short) ((raw[2 * i] & 0xff) | (raw[2 * i + 1] << 8));
            }
            count += frames;
            System.arraycopy(raw, frames * frameBytes, raw, 0, rawFill - frames * frameBytes);
            rawFill -= frames * frameBytes;

            long end = base + count;
            while (true) {
                double pos = outIndex * step;
                long center = (long) pos;
                // before the end of input, wait until all taps of this output are read
                if (eof ? pos >= end : center + half >= end) {
                    break;
                }
                Arrays.fill(acc, 0);
                for (long k = Math.max(base, center - half + 1); k <= center + half && k < end; k++) {
                    double w = kernel(pos - k);
                    int idx = (int) (k - base) * channels;
                    for (int c = 0; c < channels; c++) {
                        acc[c] += buf[idx + c] * w;
                    }
                }
                for (int c = 0; c < channels; c++) {
                    emit(acc[c] * gain);
                }
                outIndex++;
            }
        }
    }

    private double kernel(double distance) {
        double a = Math.abs(distance) * scale * TABLE_STEPS;
        int i = (int) a;
        if (i >= table.length - 1) {
            return 0;
        }
        return table[i] + (a - i) * (table[i + 1] - table[i]);
    }

    private void emit(double value) throws IOException {
        if (firstPass != null) {
            peak = Math.max(peak, Math.abs(value));
            firstPass.writeFloat((float) value);
            return;
        }
        if (dither) {
            value += random.nextDouble() - random.nextDouble();
        }
        long s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
        outBuf[outFill++] = (byte) s;
        outBuf[outFill++] = (byte) (s >> 8);
        if (outFill == outBuf.length) {
            out.write(outBuf);
            outFill = 0;
        }
    }
}
