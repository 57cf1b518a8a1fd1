/*
 * Records mono 16-bit microphone audio at 44100 Hz into a temporary raw PCM file, then encodes
 * that file to MP3 through LameUtil. startRecording builds fresh paths, sets the volatile flag and
 * runs recordLoop on a new thread, which writes quarter-volume samples in native byte order until
 * stopRecording clears the flag. encodeMp3 reads the pcmFile that recordLoop set and writes LAME
 * output to mp3Path. It falls back to the PCM path if encoding throws an IOException.
 */
package com.lordavia.djmixer.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.ibbhub.mp3recorderlib.utils.LameUtil;
import com.lordavia.djmixer.R;
import com.lordavia.djmixer.activity.SoundTestActivity;
import com.lordavia.djmixer.application.MyApp;
import com.lordavia.djmixer.encode.DirectoryHelper;
import com.lordavia.minionscore.utils.LogUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class Mp3Recorder {

    /**
     * Paths combine the app's record temp directory, the app name and the current time in
     * milliseconds; startRecording replaces both with fresh values for each session.
     */
    private String tempPath = DirectoryHelper.getRecordTempDir(MyApp.getAppContext()).getPath() + File.separator
            + MyApp.getAppContext().getResources().getString(R.string.app_name_common) + System.currentTimeMillis() + ".temp";
    private String mp3Path = DirectoryHelper.getRecordTempDir(MyApp.getAppContext()).getPath() + File.separator
            + MyApp.getAppContext().getResources().getString(R.string.app_name_common) + System.currentTimeMillis() + ".mp3";
    /**
     * Written by the caller's thread and read by the recording thread's loop, so it must stay
     * volatile for the loop to see stopRecording.
     */
    private volatile boolean recording = false;
    private File pcmFile;
    private File mp3File;
    private static final String TAG = "c";
    public static Mp3Recorder instance ;
    private static int sampleRate = 44100;    // 采样率
    private static int channels = 1;           // 声道数
    @SuppressWarnings("FieldCanBeLocal")
    // 单声道
    public static final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    public static final int bitRate = 128;

    public static final PcmFormat format = PcmFormat.PCM_16BIT;

    public static final int quality = 7; // LAME 编码质量
    public static final int frameSamples = 160;    // 每帧采样数

    /**
     * Creates the instance lazily on first call and returns the same one afterwards.
     */
    public static Mp3Recorder getInstance() {
        if(instance==null){
            instance = new Mp3Recorder();
        }
        return instance;
    }

    /**
     * Needs recordLoop to have set pcmFile, so it belongs after startRecording and stopRecording.
     * On success it returns mp3Path, otherwise the PCM temp path.
     */
    public String encodeMp3() {
        // PCM 转码为 MP3，失败时返回 PCM 文件路径
        try {
            encodeFile(new File(mp3Path), pcmFile, false);
            return mp3Path;
        } catch (IOException e) {
            e.printStackTrace();
            return tempPath;
        }
    }

    /**
     * Only clears the flag; the recording thread finishes its current read, then stops the
     * recorder and flushes the file on its own.
     */
    public String stopRecording() {
        recording = false;
        return tempPath;
    }

    public void startRecording() {

        tempPath = DirectoryHelper.getRecordTempDir(MyApp.getAppContext()).getPath() + File.separator
                + MyApp.getAppContext().getResources().getString(R.string.app_name_common) + System.currentTimeMillis() + ".temp";
        mp3Path = DirectoryHelper.getRecordTempDir(MyApp.getAppContext()).getPath() + File.separator
                + MyApp.getAppContext().getResources().getString(R.string.app_name_common) + System.currentTimeMillis() + ".mp3";
        // The flag is set before the thread starts so the loop's first check already sees true.
        recording = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                recordLoop();
            }
        }).start();
    }

    private void recordLoop() {
        pcmFile=new File(tempPath);
        mp3File=new File(mp3Path);
        // Leftover files with the same names are removed so the recording starts from an empty PCM
        // file; if that file cannot be created, recording ends silently.
        if(pcmFile.exists())
            pcmFile.delete();
        if(mp3File.exists())
            mp3File.delete();
        LogUtils.debug(TAG + "删除文件");
        try {
            pcmFile.createNewFile();
            Log.i(TAG,"创建文件");
        } catch (IOException e) {
            Log.i(TAG,"未能创建");
            return;
        }
        // Any Throwable from opening the stream, the recorder or closing is caught and logged,
        // ending the thread.
        try{
            FileOutputStream os = new FileOutputStream(pcmFile);
            BufferedOutputStream bos = new BufferedOutputStream(os);
            int bufferReadResult;
            int bufferSize = getRecordBufferSize();
            // Mono 16-bit microphone capture, with the frame-aligned size from getRecordBufferSize
            // as its internal buffer.
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate, channelConfig, format.getEncoding(),
                    getRecordBufferSize());

            short[] buffer = new short[bufferSize];
            audioRecord.startRecording();
            Log.i(TAG, "开始录音");
            while (recording) {
                bufferReadResult = audioRecord.read(buffer,0,bufferSize);
                // Zero or negative read results carry no samples and are skipped.
                if(bufferReadResult>0) {
                    reduceVolume(buffer,0,bufferSize);
                    if (bos != null) {
                        try {

                            // Only the bufferReadResult samples actually read are written, two
                            // bytes each in native order, the same order encodeFile uses to decode
                            // them.
                            bos.write(PcmConverter.shortsToBytes(buffer, bufferReadResult, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            audioRecord.stop();
            audioRecord.release();
            bos.flush();
            bos.close();
        }catch (Throwable t){
            LogUtils.debug("录音失败 ",t);
        }
    }

    /**
     * An arithmetic shift by 2 divides by 4, rounding toward negative infinity, so 1000 becomes
     * 250 and -1001 becomes -251; results stay within short range.
     */
    void reduceVolume(short[] samples,int start,int len){
        for(int i=start;i<start+len;i++){
            samples[i] = (short)(samples[i]>>2);
        }
    }
    /**
     * 录音缓冲区大小
     */
    private int getRecordBufferSize() {

        // Same computation as AudioConfig.getBufferSize, using 16-bit settings from
        // SoundTestActivity.PcmFormat: the larger of 0.1 seconds of audio and the platform
        // minimum, rounded up to whole 160-sample frames.
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                SoundTestActivity.PcmFormat.PCM_16BIT.getEncoding());
        int bufferSize = sampleRate * SoundTestActivity.PcmFormat.PCM_16BIT.getBytesPerSample() / 10;    // 0.1秒
        if (minBufferSize > bufferSize) {
            bufferSize = minBufferSize;
        }

        // 对齐到整帧
        int bytesPerSample = SoundTestActivity.PcmFormat.PCM_16BIT.getBytesPerSample();
        int samples = bufferSize / bytesPerSample;
        if (samples % frameSamples != 0) {
            samples += (frameSamples - samples % frameSamples);
            bufferSize = samples * bytesPerSample;
        }
        return bufferSize;
    }

    /**
     * 编码
     * Raw PCM to MP3
     *
     * @param mp3File  生成的MP3文件
     * @param pcmFile  需要被编码的PCM文件
     */
    private void encodeFile(File mp3File, File pcmFile, boolean endianDiff) throws IOException {
        // Reads the PCM file in chunks of getRecordBufferSize bytes, turns each byte pair into a
        // sample, feeds the samples to LAME and appends whatever MP3 bytes it returns. At end of
        // file the remaining LAME output is flushed.
        FileOutputStream fos = null;
        FileInputStream fis = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        ByteBuffer byteBuffer=null;

        try {
            fos = new FileOutputStream(mp3File);
            fis = new FileInputStream(pcmFile);
            inChannel = fis.getChannel();
            outChannel = fos.getChannel();
            long bytesLeft = inChannel.size(); // in bytes;
            // Input and output rates are both sampleRate and the channel count is one, matching
            // how recordLoop captured.
            LameUtil.init(sampleRate, channels, sampleRate, bitRate, quality);
            byte[] mp3buf = new byte[8480];
            long samplesLeft = bytesLeft / (channels * 2);
            int bufferSize = getRecordBufferSize();
            byteBuffer = ByteBuffer.allocate(bufferSize);
            byte[] buffer = new byte[bufferSize];
            while (true) {
                byteBuffer.clear();
                // A read result of -1 means end of file; only then is LAME flushed and the loop
                // left.
                if (inChannel.read(byteBuffer) == -1) {
                    int outputBufferBytes = LameUtil.flush(mp3buf);
                    if (outputBufferBytes > 0) {
                        ByteBuffer byteBufferFlush = ByteBuffer.allocate(outputBufferBytes);
                        byteBufferFlush.put(mp3buf, 0, outputBufferBytes);
                        byteBufferFlush.flip();
                        outChannel.write(byteBufferFlush);
                    }
                    break;
                }
                byteBuffer.flip();
                // A shorter read gets a smaller array so no stale bytes from an earlier chunk are
                // decoded; later chunks use that smaller size.
                if (byteBuffer.remaining() < buffer.length) {
                    buffer = new byte[byteBuffer.remaining()];
                    byteBuffer.get(buffer);
                } else {
                    byteBuffer.get(buffer);
                }
                // An odd trailing byte is dropped; for example, 8960 bytes give 4480 samples.
                int sampleCount = buffer.length / 2; // 单声道采样数
                short[] samples = new short[sampleCount];
                for (int i = 0; i < sampleCount; i++) {
                    // Decoded in native order, matching how recordLoop wrote the bytes.
                    samples[i] = PcmConverter.bytesToShort(buffer[2 * i], buffer[2 * i + 1],
                            ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
                }
                // The mono samples are passed as both left and right input.
                int encodeSize = LameUtil.encode(samples, samples, sampleCount, mp3buf);
                // LAME may buffer input and return no bytes; only positive counts are written.
                if (encodeSize > 0) {
                    ByteBuffer byteBufferEncode = ByteBuffer.allocate(encodeSize);
                    byteBufferEncode.put(mp3buf, 0, encodeSize);
                    byteBufferEncode.flip();
                    outChannel.write(byteBufferEncode);
                }
            }
        }
        finally {
            // Each resource is closed on its own so one failure does not skip the rest. The last
            // IOException is kept and rethrown, replacing any exception from the try block.
            IOException ex = null;
            if (fos != null) {
                try {
                    fos.flush();
                } catch (IOException e) {
                    ex = e;
                }
                try {
                    fos.close();
                } catch (IOException e) {
                    ex = e;
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    ex = e;
                }
            }
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                    ex = e;
                }
            }
            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException e) {
                    ex = e;
                }
            }
            if (byteBuffer != null) {
                byteBuffer.clear();
            }
            // The PCM file is only marked for deletion when the JVM exits, so the tempPath that
            // encodeMp3 may return still points to it.
            pcmFile.deleteOnExit();
            if (ex != null) {
                throw ex;
            }
        }
    }

    public enum PcmFormat {
        PCM_8BIT(1, AudioFormat.ENCODING_PCM_8BIT),
        PCM_16BIT(2, AudioFormat.ENCODING_PCM_16BIT);

        private int bytesPerSample;
        private int encoding;

        private PcmFormat(int bytesPerSample, int encoding) {
            this.bytesPerSample = bytesPerSample;
            this.encoding = encoding;
        }
        public int getBytesPerSample() {
            return bytesPerSample;
        }
        public int getEncoding() {
            return encoding;
        }
    }
}
