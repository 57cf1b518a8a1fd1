/*
 * Stand-in for the native LAME wrapper of the mp3recorderlib library, which cannot be had here: the same static
 * init/encode/flush calls, handed on to the pure-Java LAME port de.sciss:jump3r, so real MP3 frames come out.
 */
package com.ibbhub.mp3recorderlib.utils;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

public class LameUtil {
    private static Lame lame;
    private static LameGlobalFlags flags;

    /**
     * Starts a new encoder (any earlier one is dropped): outChannel is the channel count of the PCM handed to
     * encode, outBitrate in kbit/s (constant bit rate), quality 0 (best) to 9.
     */
    public static synchronized void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate, int quality) {
        Lame l = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets p = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        l.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        p.setModules(l);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, l.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(l, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        LameGlobalFlags gf = l.lame_init();
        gf.num_channels = outChannel;
        gf.in_samplerate = inSampleRate;
        gf.out_samplerate = outSampleRate;
        gf.brate = outBitrate;
        gf.quality = quality;
        // The stream is written as it comes, so no Xing/Info frame that would need rewriting at the end.
        gf.bWriteVbrTag = false;
        id3.id3tag_init(gf);
        gf.write_id3tag_automatic = false;
        if (l.lame_init_params(gf) < 0) {
            throw new IllegalArgumentException("LAME cannot encode " + outChannel + " ch " + inSampleRate + " Hz at " + outBitrate + " kbit/s");
        }
        lame = l;
        flags = gf;
    }

    /**
     * Encodes samples 16-bit samples per channel (right is ignored for mono) into mp3buf; returns the bytes written.
     */
    public static synchronized int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        int[] left = new int[samples];
        int[] right = new int[samples];
        for (int i = 0; i < samples; i++) {
            left[i] = bufferLeft[i] << 16;
            right[i] = bufferRight[i] << 16;
        }
        return lame.lame_encode_buffer_int(flags, left, right, samples, mp3buf, 0, mp3buf.length);
    }

    /**
     * Writes the frames still buffered in the encoder into mp3buf; returns the bytes written.
     */
    public static synchronized int flush(byte[] mp3buf) {
        return lame.lame_encode_flush(flags, mp3buf, 0, mp3buf.length);
    }
}
