package com.lordavia.djmixer.audio.pcm.exception;

/**
 * Thrown when decoding or converting audio fails.
 */
public class CodecException extends Exception {

    public CodecException(String message) {
        super(message);
    }
}
