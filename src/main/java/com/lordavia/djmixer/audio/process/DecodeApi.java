package com.lordavia.djmixer.audio.process;

import com.lordavia.djmixer.audio.pcm.exception.CodecException;

import java.io.FileDescriptor;

/**
 * Decodes an audio source (a file, or a part of an open file such as a raw resource) into a PCM file.
 * start and end are milliseconds into the source; end -1 means to its end.
 */
public interface DecodeApi {

    void decode(String audioFilePath, String saveFilePath) throws CodecException;

    void decode(String audioFilePath, String saveFilePath, int start, int end) throws CodecException;

    void decode(FileDescriptor fileDescriptor, String saveFilePath, long offset, long length) throws CodecException;

    void decode(FileDescriptor fileDescriptor, String saveFilePath, int start, int end, long offset, long length) throws CodecException;
}
