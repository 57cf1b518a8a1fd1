/*
 * Produces lowercase hex MD5 digests, either of a string's UTF-8 bytes or of a file's contents
 * streamed in 2048-byte chunks.
 */
package com.lordavia.djmixer.audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    public static String md5(String s) {
        byte[] bytes;
        try {
            // Failures of getInstance or getBytes are rethrown unchecked, so callers need no
            // checked handling.
            bytes = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 should be supported?", e);
        }

        StringBuilder md5 = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            // %02x prints a byte as its unsigned two-digit value, so -1 becomes "ff"; the 16-byte
            // digest always yields 32 characters.
            md5.append(String.format("%02x", b));
        }
        return md5.toString();
    }

    /**
     * 计算文件MD5
     */
    public static String md5File(File file) throws NoSuchAlgorithmException, IOException {

        // The stream is closed in finally even when reading or hashing throws.
        FileInputStream in = null;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);

            byte buffer[] = new byte[2048];

            int size = 0;
            System.currentTimeMillis();
            while ((size = in.read(buffer)) != -1) {
                digest.update(buffer, 0, size);
            }

            return toHex(digest.digest());
        } finally {
            if (in != null) {
                in.close();
                in = null;
            }
        }

    }

    static char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private static String toHex(byte[] bytes) {
        // Assumes a 16-byte input, the MD5 digest length. Each byte yields its high nibble and
        // then its low nibble, so 0xA7 becomes "a7".
        char[] chars = new char[32];
        int charIndex = 0;
        for (int i = 0; i < 16; ++i) {
            byte b = bytes[i];
            int bi = 0xff & b;
            int c = bi >>> 4;
            chars[charIndex++] = HEX_DIGITS[c & 0xf];
            c = bi & 0xf;
            chars[charIndex++] = HEX_DIGITS[c & 0xf];
        }
        return new String(chars);
    }
}
