/*
 * Converts 16-bit PCM samples to and from byte pairs in either byte order and mixes two samples
 * given as byte pairs.
 */
package com.lordavia.djmixer.audio;

public class PcmConverter {
    /**
     * For 0x1234, big-endian gives {0x12, 0x34} and little-endian gives {0x34, 0x12}.
     */
    public static byte[] shortToBytes(short s, boolean bigEndian) {
        byte[] dst = new byte[2];
        if(bigEndian){
            dst[1] = (byte) (s & 0xff);
            dst[0] = (byte) ((s>>8) & 0xff);
        }else{
            dst[0] = (byte) (s & 0xff);
            dst[1] = (byte) ((s>>8) & 0xff);
        }
        return dst;
    }

    public static byte[] shortsToBytes(short[] s, boolean bigEndian) {
        return shortsToBytes(s,s.length,bigEndian);
    }

    /**
     * Always little-endian.
     */
    public static byte[] shortsToBytes(short[] s) {
        byte[] dst = new byte[2*s.length];

        for(int i=0,j=0;i<s.length;i++,j+=2) {
            byte[] b = shortToBytes(s[i],false);
            dst[j] = b[0];
            dst[j+1] = b[1];
        }
        return dst;
    }

    public static byte[] shortsToBytes(short[] s, int len, boolean bigEndian) {
        // len is clamped to the array length, so only the first len samples are converted.
        if(len>s.length){
            len = s.length;
        }
        byte[] dst = new byte[2*len];

        for(int i=0;i<len;i++) {
            short v = s[i];
            if(bigEndian){
                dst[i*2+1] = (byte) (v & 0xff);
                dst[i*2+0] = (byte) ((v>>8) & 0xff);
            }else{
                dst[i*2+0] = (byte) (v & 0xff);
                dst[i*2+1] = (byte) ((v>>8) & 0xff);
            }
        }
        return dst;
    }

    /**
     * Returns boxed Shorts; an odd trailing byte is ignored and null input returns null.
     */
    public static Short[] bytesToShorts(byte[] b,boolean bigEndian) {
        if (b == null) {
            return null;
        }
        Short[] s = new Short[b.length/2];
        for (int i = 0; i < s.length; i++) {
            s[i] = bytesToShort(b[i*2+0],b[i*2+1], bigEndian);
        }
        return s;
    }

    public static short[] bytesToShorts(byte[] b) {
        if (b == null) {
            return null;
        }
        short[] s = new short[b.length/2];
        for (int i = 0; i < s.length; i++) {
            s[i] = bytesToShort(b[i*2+0],b[i*2+1], false);
        }
        return s;
    }

    /**
     * The float sum is cast to short through int, so out-of-range sums wrap: 30000 and 30000 with
     * weights of 1 give -5536.
     */
    public static short mixWeighted(byte sample1Byte1,byte sample1Byte2,byte sample2Byte1,byte sample2Byte2,float weight1,float weight2,boolean bigEndian) {
        return (short) (bytesToShort(sample1Byte1,sample1Byte2,bigEndian)*weight1 + bytesToShort(sample2Byte1,sample2Byte2,bigEndian)*weight2);
    }

    public static byte[] mixBytes(byte sample1Byte1,byte sample1Byte2,byte sample2Byte1,byte sample2Byte2,boolean bigEndian) {

        short s1 = bytesToShort(sample1Byte1,sample1Byte2,bigEndian);
        short s2 = bytesToShort(sample2Byte1,sample2Byte2,bigEndian);

        // Each sample is halved before adding so the sum stays in range; integer division
        // truncates, so 3 and 5 mix to 1 + 2 = 3.
        short mix = (short) (s1/2+s2/2);
        return shortToBytes(mix, bigEndian);
    }
    /**
     * 字节转16bit short
     */
    public static short bytesToShort(byte b1,byte b2,boolean bigEndian)
    {
        // Masking with 0xFF stops negative bytes from sign-extending. In big-endian mode b1 is the
        // high byte, so 0x12 and 0x34 give 0x1234.
        short iRet;
        if(bigEndian){
            iRet = 0;
            iRet |= b1 & 0xFF;
            iRet <<= 8;
            iRet |= b2 & 0xFF;
        }else{
            iRet = 0;
            iRet |= b2 & 0xFF;
            iRet <<= 8;
            iRet |= b1 & 0xFF;
        }
        return iRet;
    }
}
