/*
 * Decodes an audio source, given as a file path or a byte range of a file descriptor, into raw PCM
 * written to a file. MediaExtractor finds and selects the first track whose MIME type starts with
 * "audio/", and MediaCodec decodes it. Every public decode overload ends in decodeTrack, which
 * reads the track format and configures the codec, then in runDecodeLoop, which feeds input
 * buffers and drains output buffers. Each output chunk may be converted to 16-bit samples and a
 * new channel count, then written to the file and passed to dispatchData. The sampleRate,
 * channelCount, durationUs and bytesPerSample fields are overwritten by each decode, and the
 * target settings are read during the loop, so they must be set before decode is called. When the
 * stream ends, the whole file is resampled in place if a different target sample rate was set.
 */
package com.lordavia.djmixer.decode;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.lordavia.djmixer.application.MyApp;
import com.lordavia.djmixer.audio.AudioConfig;
import com.lordavia.djmixer.audio.Md5Util;
import com.lordavia.djmixer.audio.PcmConverter;
import com.lordavia.djmixer.audio.pcm.exception.CodecException;
import com.lordavia.djmixer.audio.pcm.resample.Resampler;
import com.lordavia.djmixer.audio.process.AudioProcessor;
import com.lordavia.djmixer.audio.process.DecodeApi;
import com.lordavia.djmixer.audio.process.DecodeCallback;
import com.lordavia.djmixer.util.StorageDirs;
import com.lordavia.minionscore.utils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

/**
 * Audio Decoder that actually converts different audio formats into PCM
 */

public class AudioDecoder extends AudioProcessor implements DecodeApi {
    /**
     * 音频采样率
     */
    private int sampleRate = 0;
    /**
     * 音频声道数
     */
    private int channelCount = 0;
    /**
     * 音频时长
     */
    private long durationUs = 0;
    /**
     * 音频样本位宽byte
     */
    private int bytesPerSample = 0;
    /**
     * 转换的目标采样率
     */
    private int targetSampleRate = -1;
    /**
     * 转换的目标位宽
     */
    private int targetBitWidth = -1;

    /**
     * 转换的目标声道数
     */
    private int targetChannels = -1;



    /**
     * Passes a null listener and a buffer size of 0 to AudioProcessor.
     */
    public AudioDecoder(){
       super(null, 0);
    }

    public AudioDecoder(ProcessListener processListener, int bufferSize){
        super(processListener, bufferSize);
    }
    /**
     * @param targetSampleRate -1 表示不重采样
     */
    public void setTargetSampleRate(int targetSampleRate) {
        // Resampling runs only when this value is greater than 0 and differs from the decoded
        // sample rate, so -1 or 0 turns it off.
        this.targetSampleRate = targetSampleRate;
    }

    public void setTargetBitWidth(int targetBitWidth) {
        // Only the sign matters: any positive value converts each chunk from bytesPerSample to 2
        // bytes per sample, whatever number is given.
        this.targetBitWidth = targetBitWidth;
    }

    public void setTargetChannels(int targetChannels) {
        // A positive value is the channel count for conversion, and it is also the channel count
        // the resampler is given. Only 2-to-1 and 1-to-2 conversions change the data.
        this.targetChannels = targetChannels;
    }

    /**
     * 缓存解析,避免重复解析
     */
    public void decodeCached(String sourcePath) throws CodecException, IOException, NoSuchAlgorithmException {
        // The output file is named after the MD5 of the source file's content, so sources with
        // identical content map to the same path in the decoded-cache directory. decode still runs
        // and writes that path on every call.
        String md5 = Md5Util.md5File(new File(sourcePath));
        decode(sourcePath, new File(StorageDirs.getAudioDecodedCacheDir(MyApp.getAppContext()), md5 + ".parsed").getAbsolutePath());
    }
    /**
     * 解码函数
     * @param audioFilePath:源文件名
     * @param saveFilePath:目标文件名，若解码成功写入PCM至此文件
     * @throws CodecException:解码过程出错
     */
    @Override
    public void decode(String audioFilePath, String saveFilePath) throws CodecException {
        // A start of 0 and an end of -1 decode the whole stream, because runDecodeLoop treats an
        // end of 0 or less as "no end limit".
        decode(audioFilePath, saveFilePath, 0, -1);
    }

    @Override
    public void decode(String audioFilePath, String saveFilePath, int start, int end) throws CodecException {
        // The boolean result is dropped here, so a source that cannot be opened or configured
        // returns quietly. tryDecode exposes the same result instead.
        decodeFromPath(audioFilePath, saveFilePath, start, end, null, null);
    }

    public boolean tryDecode(String audioFilePath, String saveFilePath, int start, int end) throws CodecException {
        // Returns false when the source cannot be opened, has no audio track, has a non-audio MIME
        // type, or the codec cannot be configured. Returns true once the decode loop finishes.
        // Errors inside the loop throw CodecException.
        return decodeFromPath(audioFilePath, saveFilePath, start, end, null, null);
    }
    /**
     * 带偏移量的解码
     */
    @Override
    public void decode(FileDescriptor fileDescriptor, String saveFilePath, long offset, long length) throws CodecException {
        // offset and length give the byte range inside the descriptor that holds the media data.
        decode(fileDescriptor, saveFilePath, 0, -1, offset, length);
    }

    @Override
    public void decode(FileDescriptor fileDescriptor, String saveFilePath, int start, int end, long offset, long length) throws CodecException {
        decodeFromDescriptor(fileDescriptor, saveFilePath, start, end, null, null, offset, length);
    }

    /**
     * On a setDataSource failure the extractor is released here. Otherwise decodeTrack takes
     * ownership of it. The handler and callback parameters are not forwarded; null is passed in
     * their place.
     */
    private boolean decodeFromPath(String audioFilePath, String saveFilePath, int startMs, int endMs, Handler handler, DecodeCallback decodeCallback) throws CodecException {
        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            mediaExtractor.setDataSource(audioFilePath);
        } catch (Exception e) {
            Log.w("AudioDecoder", "设置解码音频文件路径错误", e);
            mediaExtractor.release();
            return false;
        }
        return decodeTrack(mediaExtractor, saveFilePath, startMs, endMs, null, null);
    }

    /**
     * Same flow as decodeFromPath, but the extractor reads only length bytes starting at offset in
     * the descriptor.
     */
    private boolean decodeFromDescriptor(FileDescriptor fileDescriptor, String saveFilePath, int startMs, int endMs, Handler handler, DecodeCallback decodeCallback, long offset, long length) throws CodecException {
        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            mediaExtractor.setDataSource(fileDescriptor, offset, length);
        } catch (Exception e) {
            Log.w("AudioDecoder", "设置解码音频文件路径错误", e);
            mediaExtractor.release();
            return false;
        }
        return decodeTrack(mediaExtractor, saveFilePath, startMs, endMs, null, null);
    }

    /**
     * Every early false return releases the extractor. Once the codec is configured, runDecodeLoop
     * becomes responsible for releasing both the codec and the extractor.
     */
    private boolean decodeTrack(MediaExtractor mediaExtractor, String saveFilePath, int startMs, int endMs, Handler handler, DecodeCallback decodeCallback) throws CodecException {
       //选择音频磁道
        int musicTrackIndex = selectAudioTrack(mediaExtractor);
        // -1 means no track's MIME type starts with "audio/".
        if (musicTrackIndex == -1) {
            mediaExtractor.release();
            return false;
        }
        //得到解码参数
        MediaFormat mediaFormat = mediaExtractor.getTrackFormat(musicTrackIndex);
        // Missing keys fall back to 44100 Hz, 1 channel, a duration of 0 and an empty MIME type.
        // The empty type is rejected just below.
        sampleRate = mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
        channelCount = mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
        durationUs = mediaFormat.containsKey(MediaFormat.KEY_DURATION) ? mediaFormat.getLong(MediaFormat.KEY_DURATION) : 0;
        String mime = mediaFormat.containsKey(MediaFormat.KEY_MIME) ? mediaFormat.getString(MediaFormat.KEY_MIME) : "";

        Log.d("AudioDecoder", "歌曲信息 Track info: mime:" + mime + " 采样率sampleRate:" + sampleRate + " channels:" + channelCount + " duration:" + durationUs);

        if (TextUtils.isEmpty(mime) || !mime.startsWith("audio/")){
            Log.w("AudioDecoder", "解码文件不是音频文件 mime:"+mime);
            mediaExtractor.release();
            return false;
        }

        MediaCodec mediaCodec = null;
        // Both the local string and the format are rewritten, so the decoder type and the
        // configured format agree.
        if (mime.equals("audio/ffmpeg")){//audio/ffmpeg 按 audio/mpeg 解码
            mime = MediaFormat.MIMETYPE_AUDIO_MPEG;
            mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
        }
        try{//创建并配置解码器
            mediaCodec = MediaCodec.createDecoderByType(mime);
            mediaCodec.configure(mediaFormat, null, null, 0);
        }catch (Exception e){
            Log.w("AudioDecoder", "解码器configure出错", e);
            // createDecoderByType can throw before anything is assigned, which leaves mediaCodec
            // null.
            if (mediaCodec != null) {
                mediaCodec.release();
            }
            mediaExtractor.release();
            return false;
        }

        // 解码
        runDecodeLoop(mediaExtractor, mediaCodec, saveFilePath, startMs, endMs, handler, decodeCallback);
        // A true result means the loop completed, because runDecodeLoop throws CodecException on
        // failure.
        return true;
    }

    /**
     * The millisecond bounds become microseconds, so a startMs of 1500 gives a startUs of
     * 1,500,000. An endMs of 0 or less sets endUs to -1, which disables the end check.
     */
    private void runDecodeLoop(MediaExtractor mediaExtractor, MediaCodec mediaCodec, String saveFilePath, int startMs, int endMs, Handler handler, DecodeCallback decodeCallback) throws CodecException {
        boolean codeEnd = false;
        long lastDecodeTime = System.currentTimeMillis();
        long startUs = startMs * 1000L;
        long endUs = endMs > 0 ? (endMs * 1000L) : -1;

        // When this stream is null, decoded chunks are neither written nor dispatched.
        BufferedOutputStream bufferedOutputStream = FileUtils.createBufferedOutputStream(saveFilePath);
        try{
            MediaFormat outputFormat = mediaCodec.getOutputFormat();
            // The "bit-width" key is read before start. If it is missing, bytesPerSample becomes
            // 0, for example 16 bits gives 2 bytes. An exception is ignored, which leaves the
            // value from any earlier decode. An output format change can update it later.
            int bitWidth = outputFormat.containsKey("bit-width") ? outputFormat.getInteger("bit-width") : 0;
            bytesPerSample = bitWidth / 8;
        }catch (Exception e){
        }

        try {
            // The codec must be started before its legacy input and output buffer arrays are
            // fetched.
            mediaCodec.start();
            ByteBuffer[] codecInputBuffers = mediaCodec.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = mediaCodec.getOutputBuffers();
            // Selects the same first audio track that decodeTrack already found, so the index
            // cannot be -1 here.
            mediaExtractor.selectTrack(selectAudioTrack(mediaExtractor));
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            //解码数据
            long presentationTimeUs = 0;
            boolean sawInputEOS = false;
            boolean audioEOS = false;
            // presentationTimeUs holds the timestamp of the most recent sample read from the
            // extractor, on the input side, not info.presentationTimeUs. The start and end
            // trimming below compare against this value.
            while (true) {
                long curTime=System.currentTimeMillis();
                lastDecodeTime=curTime-lastDecodeTime>1000?curTime:lastDecodeTime;


                // The timeout is 100 microseconds. A negative index means no input buffer is free
                // yet, so the loop goes on to drain output.
                int inputBufferIndex = mediaCodec.dequeueInputBuffer(100);
                if (inputBufferIndex < 0) {
                    Log.w("SoundProcessTask", "inputBufferIndex" + inputBufferIndex);
                } else {
                    ByteBuffer dstBuf = codecInputBuffers[inputBufferIndex];
                    int sampleSize = mediaExtractor.readSampleData(dstBuf, 0);
                    // A negative size means the extractor is exhausted. An empty buffer is then
                    // queued with the end-of-stream flag and the last timestamp.
                    if (sampleSize < 0) {
                        sawInputEOS = true;
                        sampleSize = 0;
                    } else {
                        presentationTimeUs = mediaExtractor.getSampleTime();
                    }
                    mediaCodec.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    if (!sawInputEOS) {
                        mediaExtractor.advance();
                    }
                }

                int outputBufferIndex = mediaCodec.dequeueOutputBuffer(info, 100);
                byte pcm[] = null;
                switch (outputBufferIndex) {
                    // The legacy buffer array is refreshed so that later output indices map to the
                    // current buffers.
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        codecOutputBuffers = mediaCodec.getOutputBuffers();
                        Log.w("SoundProcessTask", "MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED [AudioDecoder]output buffers have changed.");
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        // Updates the rate and channel count, keeping the old values when keys are
                        // missing, and recomputes bytesPerSample (0 if "bit-width" is absent). The
                        // new values are reported through notifyFormatChanged.
                        MediaFormat outputFormat = mediaCodec.getOutputFormat();
                        sampleRate = outputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) : sampleRate;
                        channelCount = outputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : channelCount;
                        int bitWidth = outputFormat.containsKey("bit-width") ? outputFormat.getInteger("bit-width") : 0;
                        bytesPerSample = bitWidth / 8;
                        notifyFormatChanged(sampleRate, channelCount, bytesPerSample, durationUs);
                        Log.w("SoundProcessTask", "MediaCodec.INFO_OUTPUT_FORMAT_CHANGED [AudioDecoder]output format has changed to " + mediaCodec.getOutputFormat());
                        break;
                    default://ByteBuffer
                        // Other negative codes, such as a dequeue timeout, are logged and the loop
                        // continues.
                        if (outputBufferIndex < 0) {
                            Log.w("SoundProcessTask", "error:[AudioDecoder] dequeueOutputBuffer returned " + outputBufferIndex);
                            break;
                        }
                        ByteBuffer buf = codecOutputBuffers[outputBufferIndex];
                        // Copies info.size bytes out of the buffer, then releases it back to the
                        // codec before any conversion, so the codec can reuse it at once.
                        pcm = new byte[info.size];
                        buf.get(pcm);
                        buf.clear();
                        mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                        // The buffer flagged end-of-stream is the last one. Its data is still
                        // processed below.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            audioEOS = true;
                        }
                        if (pcm.length > 0 && bufferedOutputStream != null){
                            // Chunks before the start time leave the switch unwritten. This also
                            // skips the end check, but an end-of-stream flag set above still stops
                            // the loop at the bottom.
                            if(presentationTimeUs < startUs){
                               break;
                            }
                            if (targetBitWidth > 0){
                               // For example, with 8-bit source (bytesPerSample 1), each signed
                               // byte b becomes the short b*256, so 4,000 bytes become 8,000. A
                               // bytesPerSample of 0 or 4 leaves the data unchanged.
                               pcm = convertBitWidth(bytesPerSample, 2, pcm);//保证写入的码率均为先变为16bit,再转换采样率/声道数,很多带有量化的算法中要求传入参数位宽为16bit
                            }
                            if (targetChannels > 0){//合并声道数,转换
                               // Assumes 2-byte samples. For example, stereo to mono turns 4,096
                               // bytes into 2,048.
                               pcm = convertChannelsWithWidth(channelCount, targetChannels, 2, pcm);
                            }

                            bufferedOutputStream.write(pcm);
                            dispatchData(pcm, false);

                        }
                        // The chunk that crosses the end time has already been written. The null,
                        // final dispatch is sent only on this end limit, not on a natural end of
                        // stream.
                        if (endUs > 0 && presentationTimeUs > endUs){//如果结束时间有限制
                           dispatchData(null, true);//通知结束
                           codeEnd = true;
                           break;
                        }
                        break;
                }
                if (codeEnd || audioEOS){
                    // The stream is flushed first because resampleFile reads the saved file from
                    // disk while this stream is still open. The channel count is the target if one
                    // was set, otherwise the decoded count.
                    if (targetSampleRate > 0 && sampleRate != targetSampleRate){
                       bufferedOutputStream.flush();
                       resampleFile(sampleRate, targetSampleRate, targetChannels > 0 ? targetChannels : channelCount, saveFilePath);
                    }
                    Log.d("SoundProcessTask","文件解码成功");
                    break;
                }
            }
        } catch (Exception e) {
            // Every failure, including a resampling IOException, surfaces as a CodecException. The
            // original exception is only logged.
            Log.w("SoundProcessTask", "getDecodeData异常", e);
            throw new CodecException("解码出错");
        }finally {
            Log.d("SoundProcessTask","文件解码成功XXX");
            // On every exit the output stream is closed, the codec is stopped and released, and
            // the extractor is released.
            if (bufferedOutputStream != null){
                try{
                    bufferedOutputStream.close();
                }catch (IOException e){
                    Log.w("SoundProcessTask", "关闭bufferedOutputStream异常", e);
                }
            }
            if (mediaCodec != null){
                mediaCodec.stop();
                mediaCodec.release();
            }
            if (mediaExtractor != null){
                mediaExtractor.release();
            }
        }

    }

    /**
     * Widths are in bytes per sample, and only 1-to-2 and 2-to-1 are converted; other pairs return
     * the input array itself. Byte order follows AudioConfig.bigEndian.
     */
    public static byte[] convertBitWidth(int srcBitWidth, int targetBitWidth, byte[] oldData) {
        if (srcBitWidth == targetBitWidth) return oldData;
        int length = oldData.length;
        byte[] newData = null;
        switch (srcBitWidth) {
            case 1:
                switch (targetBitWidth) {
                    case 2://1 to 2
                        newData = new byte[length * 2];
                        for (int i = 0; i < length; i++) {
                            byte[] bufferByte = PcmConverter.shortToBytes((short) (oldData[i] * 256), AudioConfig.bigEndian);
                            int fillIndex = i * 2;
                            newData[fillIndex] = bufferByte[0];
                            newData[fillIndex + 1] = bufferByte[1];
                        }
                        break;
                    default:
                        return oldData;
                }
                break;
            case 2:
                switch (targetBitWidth) {
                    case 1://2 to 1
                        // An odd trailing byte is dropped by the halving. Each short is divided by
                        // 256, truncating toward zero, so 1000 becomes 3 and -1000 becomes -3.
                        newData = new byte[length / 2];
                        for (int i = 0; i < newData.length; i++) {
                            short data = PcmConverter.bytesToShort(oldData[i * 2], oldData[i * 2 + 1], AudioConfig.bigEndian);
                            newData[i] = (byte) (data / 256);
                        }
                        break;
                    default:
                        return oldData;
                }
                break;
            default:
                return oldData;
        }
        return newData;
    }
    /**
     * @param bitWidth:支持16,8位
     */
    public static byte[] convertChannelsWithWidth(int srcChannels, int targetChannels, int bitWidth, byte[] oldData) {
        // bitWidth is in bytes (1 or 2), not bits. Only 2-to-1 and 1-to-2 channel changes are
        // done, and every other combination returns the input array unchanged.
        if (srcChannels == targetChannels) return oldData;
        int length = oldData.length;
        byte[] newData = null;
        switch (bitWidth) {
            case 1:
            case 2:
                    switch (srcChannels) {
                        case 2:
                            switch (targetChannels) {
                                case 1://向下合并
                                    newData = new byte[length / 2];
                                    switch (bitWidth){
                                        case 2:
                                            // index steps through the output 2 bytes at a time,
                                            // and each output sample comes from the 4 input bytes
                                            // of one left/right pair. For example, output index 2
                                            // reads input bytes 4 to 7 through mixBytes.
                                            for (int index = 0; index < newData.length; index += bitWidth) {//混合后声道数据保存在第一个声道位置
                                                int dataIndex = index * 2;
                                                byte[] mixed = PcmConverter.mixBytes(oldData[dataIndex], oldData[dataIndex + 1], oldData[dataIndex + 2], oldData[dataIndex + 3], AudioConfig.bigEndian);//合并左右声道
                                                newData[index] = mixed[0];//填入数据
                                                newData[index + 1] = mixed[1];
                                            }
                                            break;
                                        case 1:
                                            for (int index = 0; index < newData.length; index += bitWidth) {//混合后声道数据保存在第一个声道位置
                                               int dataIndex = index * 2;
                                               // Averages the two signed 8-bit samples with an
                                               // arithmetic shift, so left 10 and right -4 give 6
                                               // >> 1 = 3.
                                               newData[index] = (byte) ((oldData[dataIndex] + oldData[dataIndex + 1]) >> 1);
                                            }
                                            break;
                                    }
                                    break;
                                default:
                                    return oldData;
                            }
                            break;
                        case 1:
                            switch (targetChannels) {
                                case 2:
                                    newData = new byte[length * 2];
                                    switch (bitWidth) {
                                        case 2:
                                            // Each 2-byte sample is copied into both channels, so
                                            // input index 2 fills output bytes 4 to 7.
                                            for (int index = 0; index < length; index += bitWidth) {
                                                byte firstByte = oldData[index];//注:原始序列存放的不是有符号short,而是由2个byte代表一个short,且当大字节在前为大端
                                                byte secondByte = oldData[index + 1];
                                                int dataIndex = index * 2;
                                                newData[dataIndex] = firstByte;//填入左声道
                                                newData[dataIndex + 1] = secondByte;
                                                newData[dataIndex + 2] = firstByte;//填入右声道
                                                newData[dataIndex + 3] = secondByte;
                                            }
                                            break;
                                        case 1:
                                            // Each 8-bit sample is written twice, so input index 3
                                            // fills output bytes 6 and 7.
                                            for (int index = 0; index < length; index += bitWidth) {
                                                int dataIndex = index * 2;
                                                newData[dataIndex] = oldData[index];//填入左声道
                                                newData[dataIndex + 1] = oldData[index];//填入右声道
                                            }
                                            break;
                                    }
                                    break;
                                default:
                                    return oldData;
                            }
                        break;
                        default:
                            return oldData;
                    }
                break;
            default:
                return oldData;
        }
        return newData;
    }

    /**
     * 根据原始采样率重采样,结果覆盖原文件
     */
    private static void resampleFile(int sampleRate, int targetSampleRate, int channels, String audioFilePath) throws IOException {
        // Writes to a sibling file ending in "new", then moves it over the original. Both streams
        // close even if resampling throws, and a failed move raises IOException. The resampler is
        // given 2 bytes per sample for both input and output.
        String tempFileName = audioFilePath + "new";
        FileInputStream is = new FileInputStream(new File(audioFilePath));
        FileOutputStream os = new FileOutputStream(new File(tempFileName));
        try {
            new Resampler(is, os, sampleRate, targetSampleRate, 2, 2, channels, Integer.MAX_VALUE, 0.0, 0, true);
        } finally {
            is.close();
            os.close();
        }
        if (!FileUtils.moveFile(tempFileName, audioFilePath)) {
            throw new IOException("未能移动" + tempFileName);
        }
    }

    private static boolean isAudioFormat(MediaFormat format) {
        return getMime(format).startsWith("audio/");
    }

    private static String getMime(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

    /**
     * Selects and returns the first audio track on the extractor, or -1 when none exists. It is
     * called twice per decode, once in decodeTrack and again in runDecodeLoop.
     */
    private int selectAudioTrack(MediaExtractor mediaExtractor) {//查找含有音频数据的音轨
        int trackCount = mediaExtractor.getTrackCount();
        for (int i = 0; i < trackCount; ++i) {
            MediaFormat trackFormat = mediaExtractor.getTrackFormat(i);
            if (isAudioFormat(trackFormat)) {
                mediaExtractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

}
