package com.lordavia.djmixer.audio.process;

/**
 * Callback handed (as null so far) through AudioDecoder's decode steps together with a Handler; AudioDecoder
 * calls nothing on it.
 */
public interface DecodeCallback {
}
