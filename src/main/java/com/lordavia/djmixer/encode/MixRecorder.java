/*
 * Records a live mix of pad sounds into a temporary raw PCM file, then converts that file to WAV,
 * MP3 or AAC. Each playing sound becomes a MixTrack. On first read it decodes its resource to a
 * 44.1 kHz stereo 16-bit PCM cache and then hands out 1024-byte frames. writeLoop runs on the app
 * executor, sums those frames and appends them to the temp file. A Handler tick each second raises
 * frameCounter and wakes the writer, so the file grows with wall-clock time; pause/resume park the
 * writer on pauseLock. seekTo fixes the final frame count, after which the writer flushes, stops
 * and reports through the handler; exportMix reads the resulting outputPath.
 */
package com.lordavia.djmixer.encode;

import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;

import com.ibbhub.mp3recorderlib.utils.LameUtil;
import com.lordavia.djmixer.R;
import com.lordavia.djmixer.application.MyApp;
import com.lordavia.djmixer.decode.AudioDecoder;
import com.lordavia.djmixer.audio.PcmConverter;
import com.lordavia.djmixer.audio.pcm.exception.CodecException;
import com.lordavia.djmixer.audio.wav.WavHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MixRecorder {

    /**
     * Pairs a sample width in bytes with the matching AudioFormat encoding constant; the frame
     * arithmetic and exporters below read only PCM_16BIT.
     */
    public enum PcmFormat {
        PCM_8BIT(Byte.BYTES, AudioFormat.ENCODING_PCM_8BIT),
        PCM_16BIT(Short.BYTES, AudioFormat.ENCODING_PCM_16BIT);

        private int bytesPerSample;
        private int encoding;

        PcmFormat(int bytesPerSample, int encoding) {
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

    /**
     * Per-sound reader for the mixer. Positions are counted in 1024-byte frames from the
     * recorder's start; startFrame is the mix frame where the sound enters, and lateFrames is how
     * far into the sound the mix begins when the sound started before the recorder did.
     */
    private static class MixTrack {

        private ActiveSound source;        // track info

        private ByteBuffer buffer;        // audio data

        private long startTime = 0;        // mix start time, plus the pauses before the track
        private long startFrame = 0;    // track start frame
        /**
         * -1 means no end is known yet; setPlaybackPosition or the first buffer load of a
         * non-looping track sets it.
         */
        private long endFrame = -1;        // track end frame
        private long currentFrame = 0;    // current frame
        /**
         * Frames of the sound's own data to skip on first read, nonzero only for sounds that began
         * before the time given to prepare.
         */
        private long lateFrames = 0;    // late frames

        private long pausedTotal = 0;    // pause duration
        private long pausedAt = 0;        // pause time point

        // 缓存文件
        private File cacheFile;          // decoded pcm cache file

        MixTrack(ActiveSound source) {
            this.source = source;
        }

        /**
         * Converts the gap between the sound's start and the mix start from milliseconds to
         * frames: ms/1000*44100 samples, cast to int, times 2 channels times 2 bytes, divided by
         * 1024. Example: a sound starting 500 ms after startTime gives 22050 samples, 88200 bytes,
         * 86 frames, then 85 after the step below. Only one of startFrame and lateFrames is set by
         * this method; the other stays 0.
         */
        private void prepare(long startTime) {
            this.startTime = startTime;

            if (source.getStartTime() > startTime) {
                startFrame = (int) (((double) source.getStartTime() - startTime) / 1000d * SAMPLE_RATE) * INPUT_CHANNELS * PcmFormat.PCM_16BIT.getBytesPerSample() / FRAME_LENGTH;
            } else {
                lateFrames = (int) (((double) startTime - source.getStartTime()) / 1000d * SAMPLE_RATE) * INPUT_CHANNELS * PcmFormat.PCM_16BIT.getBytesPerSample() / FRAME_LENGTH;
            }
            // Each nonzero offset is pulled back by one frame; a zero offset stays zero, so
            // neither value goes negative.
            startFrame = startFrame > 0 ? startFrame - 1 : startFrame;
            lateFrames = lateFrames > 0 ? lateFrames - 1 : lateFrames;

            // currentFrame starts at startFrame so getLevel maps each served frame back to mix
            // time.
            currentFrame = startFrame;
        }

        int getTrackId() {
            return source.getStreamId();
        }

        long getStartFrame() {
            return startFrame;
        }

        /**
         * Must be called before addPauseTime, which measures the pause from this stamp.
         */
        void markPaused(long timeInMillis) {
            pausedAt = timeInMillis;
        }

        /**
         * Accumulates this track's paused span so setPlaybackPosition can subtract it.
         */
        void addPauseTime(long timeInMillis) {
            pausedTotal += timeInMillis - pausedAt;
        }

        /**
         * endTime is in the same milliseconds as startTime; the pause total is removed and the
         * result is turned into frames as in prepare, plus one. Example: an end 2000 ms after
         * startTime with no pause gives 88200 samples, 352800 bytes, 344 frames, so endFrame is
         * 345 and readChunk stops once currentFrame reaches it.
         */
        void setPlaybackPosition(long endTime) {
            source.setEndTime(endTime);
            endFrame = (int) (((double) source.getEndTime() - pausedTotal - this.startTime) / 1000d * SAMPLE_RATE) * INPUT_CHANNELS * PcmFormat.PCM_16BIT.getBytesPerSample() / FRAME_LENGTH + 1;
        }

        void setVolume(int volumeAdd) {
            this.source.addVolume(volumeAdd);
        }

        /**
         * Each frame holds 256 stereo samples, about 5.8 ms, so frame 172 maps to 44032 samples,
         * which is 998 ms after startTime. The source volume at that moment, divided by 100, is
         * the factor toShortSamples multiplies by.
         */
        float getLevel() {
            long time = startTime + (long) ((double) currentFrame * FRAME_LENGTH / INPUT_CHANNELS / PcmFormat.PCM_16BIT.getBytesPerSample() * 1000d / SAMPLE_RATE);
            return source.volumeAt(time) / 100f;
        }

        /**
         * Returns one 1024-byte frame, or null once the track is finished. The whole cache file is
         * loaded into a heap buffer on the first call. A short tail of a non-looping sound is
         * zero-padded because the frame array starts zeroed; a looping sound wraps to its start to
         * fill the frame.
         */
        public byte[] readChunk() throws IOException {
            // init
            if (cacheFile == null) {
                cacheFile = resolveCacheFile(source.getPadId());
                // file length / 1024 + 1 counts frames, including a partial last one; a
                // non-looping sound whose skipped part already covers them has nothing left to
                // play.
                if (!source.isLooping() && lateFrames >= cacheFile.length() / FRAME_LENGTH + 1) {
                    return null;
                }
            }
            // A null return makes writeLoop remove the track.
            if (endFrame != -1 && currentFrame >= endFrame) {
                return null;
            }

            // read file stream
            if (buffer == null) {
                FileChannel channel = new FileInputStream(cacheFile).getChannel();

                // This replaces any endFrame set earlier, so a non-looping track ends after its
                // file's frame count plus one, counted from startFrame.
                if (!source.isLooping())
                    // cal end frame
                    endFrame = startFrame + channel.size() / FRAME_LENGTH + 1;

                // The channel size is cast to int, so the whole cache must fit one array.
                buffer = ByteBuffer.allocate((int) channel.size());
                // Each pass rewinds, so when the channel is exhausted the buffer's position is
                // back at 0, ready for the gets below.
                while (channel.read(buffer) > 0) {
                    buffer.rewind();
                }
                channel.close();
                // Skips the part of the sound that played before recording began. Because of the
                // check at first init, a non-looping track always takes the first branch. Only a
                // looping one can wrap by modulo: for a 100000-byte file and 120 late frames,
                // 122880 bytes wrap to position 22880.
                if (lateFrames != 0) {
                    long fileSize = cacheFile.length();
                    if ((lateFrames * FRAME_LENGTH) <= fileSize) {
                        buffer.position((int) (lateFrames) * FRAME_LENGTH);
                    } else if (lateFrames * FRAME_LENGTH > fileSize) { // 超出文件长度，应从文件头开始播放
                        buffer.position((int) ((lateFrames * FRAME_LENGTH) % fileSize));
                    }
                }
            }

            // read buffer
            byte[] frame = new byte[FRAME_LENGTH];
            // Bytes already placed in frame; the loop runs until all 1024 are filled or a
            // non-looping buffer runs dry.
            int readSize = 0;
            do {
                // A looping track rewinds and continues the same frame with the sound's beginning;
                // a non-looping one stops and leaves the rest of the frame silent.
                if (!buffer.hasRemaining()) {
                    if (source.isLooping()) {
                        buffer.rewind();
                    } else {
                        break;
                    }
                }

                // 读取一帧数据，不足一帧且循环播放时从头再读
                if (buffer.remaining() > FRAME_LENGTH - readSize) {
                    // More than needed remains, so exactly the missing bytes are taken and the
                    // frame is complete; otherwise everything left is drained and the loop goes
                    // round again.
                    buffer.get(frame, readSize, FRAME_LENGTH - readSize);
                    readSize = frame.length;
                } else {
                    int size = buffer.remaining();
                    buffer.get(frame, readSize, size);
                    readSize += size;
                }
            } while (readSize < frame.length);

            // Advanced for each frame served, including padded ones, which keeps getLevel and the
            // end check in step with mix time.
            currentFrame++;
            if (endFrame != -1 && currentFrame >= endFrame) {
                // Reaching the end frame resets the buffer; the next call returns null from the
                // end check above.
                buffer.clear();
            }

            return frame;
        }

        /**
         * 解码为pcm缓存文件，返回缓存文件
         */
        private File resolveCacheFile(int padId) throws IOException {
            // padId serves both as the key for the cache path and as the raw resource id to
            // decode. Decoding runs only when no cache file exists yet, and targets the same
            // 2-channel, 16-bit, 44.1 kHz layout the frame math assumes. A CodecException is only
            // printed, so the returned File may not exist.
            String recFileName = DirectoryHelper.getPcmPath(padId, MyApp.getAppContext());
            File srcFile = new File(recFileName);
            if (!srcFile.exists()) {
                AudioDecoder converter = new AudioDecoder();
                converter.setTargetChannels(INPUT_CHANNELS);
                converter.setTargetBitWidth(PcmFormat.PCM_16BIT.getBytesPerSample());
                converter.setTargetSampleRate(SAMPLE_RATE);
                AssetFileDescriptor afd = MyApp.getAppContext().getResources().openRawResourceFd(padId);
                try {
                    converter.decode(afd.getFileDescriptor(), recFileName, afd.getStartOffset(), afd.getLength());
                } catch (CodecException e) {
                    e.printStackTrace();
                } finally {
                    afd.close();
                }
            }
            return srcFile;
        }
    }


    /**
     * Passed to LameUtil.init in exportMp3.
     */
    public static final int BITRATE = 128;  // mp3 文件 128k
    public static final int QUALITY = 7;   // mp3 编码质量

    /**
     * computeBufferSize rounds its sample count up to a multiple of this value.
     */
    public static final int FRAME_ALIGN = 160; // 缓冲区按此采样数对齐

    private static final String APP_TAG = "ElectronicMusicPadsRecord";

    /**
     * MIME type used by exportAac for both the encoder lookup and its MediaFormat.
     */
    private static final String ENCODE_MIME = "audio/mp4a-latm";

    // 输出到文件的格式，恒定为 解码后的数据
    private static final int OUTPUT_CHANNELS = 2;
    /**
     * Channel count the caches are decoded to and that every ms-to-frame conversion multiplies by.
     */
    private static final int INPUT_CHANNELS = 2;
    private static final int SAMPLE_RATE = 44100;

    // 帧长度（字节），即每次读取的大小
    private static final int FRAME_LENGTH = 1024;

    // 每秒增长的帧数，44100 * 2(channel) * 2(byte per sample) / 1024（frame length, also read size) ≈ 172
    private static final int TICK_INCREMENT = 172;

    /**
     * Recording start in milliseconds, on the same clock as ActiveSound start times and the
     * System.currentTimeMillis stamps used by pause and resume.
     */
    private long startTime = 0;
    /**
     * Besides marking an export, a nonzero value stops the tick from adding frames and makes
     * writeLoop end once it reaches frameCounter instead of waiting.
     */
    private long seekPosition = 0;        // 导出截止时间，非0表示正在导出

    /**
     * The writer produces frames until its index reaches this target; the tick raises it, and
     * seekTo overwrites it with the final count.
     */
    private AtomicInteger frameCounter = new AtomicInteger();    // 应写入的帧数，每秒增长约172帧

    /**
     * Guarded by tracksLock; the writer works on a snapshot so it never iterates this list while
     * other threads add to it.
     */
    private List<MixTrack> tracks = new ArrayList<>();
    private final Object tracksLock = new Object();        // 声音添加、删除与读取的同步锁

    /**
     * Added to startTime when preparing tracks added later, and subtracted in seekTo, so mix time
     * leaves out paused spans.
     */
    private long totalPausedTime = 0;    // 暂停时长
    private long pauseStart = 0;        // 最后一次暂停开始
    /**
     * Read without a lock by the tick handler and the writer; pause sets it and resume clears it.
     */
    private boolean paused = false;        // 是否暂停

    private final Object pauseLock = new Object();    // pause and resume lock

    // 混音器
    private static final int PCM_MAX = 0x7fff;
    private static final int PCM_MIN = -0x8000;

    /**
     * Persists across samples and frames: clipping lowers it, and each mixing step then moves it
     * back toward 1.0.
     */
    private double gain = 1.0;
    /**
     * scheduleWrite starts a new writer only while this is false; writeLoop sets it true as its
     * first step.
     */
    private AtomicBoolean writing = new AtomicBoolean(false);    // true表示正在写入
    private final Object writeLock = new Object();

    /**
     * Path of the temp PCM file set by writeLoop; a failure clears it, which turns the final
     * report into an error and makes exportMix report null.
     */
    private String outputPath;    // 生成的文件路径
    private RecordCallback callback;
    private ResultListener resultListener;

    private RecordHandler handler;

    /**
     * A Handler created with the no-argument constructor runs on the Looper of the thread that
     * builds it, so the MixRecorder must be constructed on a Looper thread. The WeakReference
     * keeps delayed ticks from holding the recorder alive.
     */
    private static class RecordHandler extends Handler {
        private static final int MSG_TICK = 1;
        private static final int MSG_FINISHED = 2;
        private static final int MSG_RESULT = 3;
        private static final int MSG_ERROR = 4;

        private WeakReference<MixRecorder> owner;

        RecordHandler(MixRecorder owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the recorder has been collected are dropped.
            if (owner == null || owner.get() == null) {
                return;
            }

            MixRecorder recorder = owner.get();
            switch (msg.what) {
                case MSG_TICK:
                    // Returning here also skips the re-post below, so ticking stops once an export
                    // has started.
                    if (recorder.seekPosition != 0) {
                        // 导出时无需同步
                        return;
                    }

                    // While paused the target stays put, so paused wall-clock time adds no frames;
                    // the writer is still woken below.
                    if (!recorder.paused) {
                        // 未暂停时每秒增加应写入的帧数
                        recorder.frameCounter.set(recorder.frameCounter.get() + TICK_INCREMENT);
                    }

                    // 启动写入，如果已经启动了，会被唤醒
                    recorder.scheduleWrite();

                    // Re-posts itself, giving one tick per second until an export begins.
                    sendEmptyMessageDelayed(MSG_TICK, 1000);
                    break;
                // Posted by writeLoop's finally block after the temp file was written without an
                // IOException.
                case MSG_FINISHED:
                    // 回调成功
                    if (recorder.callback != null) {
                        recorder.callback.onSuccess(recorder.outputPath);
                    }

                    break;
                // Posted by exportMix with the exported path, or null when nothing was exported.
                case MSG_RESULT:
                    String path = (String) msg.obj;
                    if (recorder.resultListener != null) {
                        recorder.resultListener.onResult(path);
                    }

                    break;
                case MSG_ERROR:
                    if (recorder.callback != null) {
                        recorder.callback.onFailure();
                    }

                    break;
            }
        }
    }

    /**
     * Tracks present at start are prepared against start. frameCounter begins at 0, so the writer
     * does not start until the first tick one second later.
     */
    MixRecorder(long start, List<ActiveSound> activeSounds) {
        this.startTime = start;

        addTracks(activeSounds);

        frameCounter.set(0);
        handler = new RecordHandler(this);
        handler.sendEmptyMessageDelayed(RecordHandler.MSG_TICK, 1000);
    }


    /**
     * offset is the end time in milliseconds; only the first track with this stream id is updated.
     */
    void setTrackOffset(int streamId, long offset) {
        synchronized (tracksLock) {
            for (MixTrack track : tracks) {
                if (track.getTrackId() == streamId) {
                    track.setPlaybackPosition(offset);
                    break;
                }
            }
        }
    }

    /**
     * Prepared against startTime plus pauses so far, which places it on the paused-free mix
     * timeline. Example: a start of 10000, 3000 ms paused and a sound starting at 15000 give a
     * 2000 ms gap, which is 344 frames, then 343 after prepare's one-frame step back.
     */
    void addTrack(ActiveSound sound) {
        MixTrack track = new MixTrack(sound);
        track.prepare(startTime + totalPausedTime);
        synchronized (tracksLock) {
            tracks.add(track);
        }
    }

    /**
     * The change is a delta added to the sound's volume, applied to the first track with this
     * stream id only.
     */
    void setTrackVolume(int streamId, int volumeAdd) {
        synchronized (tracksLock) {
            for (MixTrack track : tracks) {
                if (track.getTrackId() == streamId) {
                    track.setVolume(volumeAdd);
                    break;
                }
            }
        }
    }

    /**
     * Sets the final frame count for a stop time pos, with pauses removed and one frame added.
     * Example: pos = startTime + 5000 with no pause gives 220500 samples, 882000 bytes, 861
     * frames, so the target is 862. The callback is stored before the writer is woken, since the
     * writer reports through it when it finishes.
     */
    void seekTo(long pos, RecordCallback callback) {
        this.callback = callback;
        long currentFrame = (int) (((double) pos - totalPausedTime - startTime) / 1000d * SAMPLE_RATE) * INPUT_CHANNELS * PcmFormat.PCM_16BIT.getBytesPerSample() / FRAME_LENGTH + 1;
        frameCounter.set((int) currentFrame);

        this.seekPosition = pos;

        scheduleWrite();
    }

    /**
     * Runs on the app executor; the extension of name picks WAV or MP3 encoding of the temp PCM
     * file into the audios directory. needEffect turns on the fade-in and fade-out.
     */
    public void exportMix(ResultListener listener, String name, boolean needEffect) {
        resultListener = listener;
        MyApp.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String recFileName = DirectoryHelper.getAudiosDir(MyApp.getAppContext()) + File.separator + name;
                try {
                    if (outputPath != null) {
                        File outputFile = new File(recFileName);
                        if (name.endsWith(".wav")) {
                            exportWav(outputFile, new File(outputPath), needEffect);
                        } else if (name.endsWith(".mp3")) {
                            exportMp3(outputFile, new File(outputPath), needEffect);
                        }
                    } else {
                        // No temp recording exists, so null is reported.
                        recFileName = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    recFileName = null;
                } finally {
                    // Posted in finally so the listener hears back on success and on IOException
                    // alike, with null on failure.
                    Message message = handler.obtainMessage();
                    message.what = RecordHandler.MSG_RESULT;
                    message.obj = recFileName;
                    message.sendToTarget();
                }
            }
        });
    }

    // 删除最后一次混音的临时文件
    public void deleteTempFile() {
        if (outputPath != null) {
            File file = new File(outputPath);
            file.delete();
        }
    }

    /**
     * 暂停混音
     */
    void pause() {
        // The same timestamp goes to each track so each can add the span on resume.
        pauseStart = System.currentTimeMillis();
        paused = true;

        synchronized (tracksLock) {
            for (MixTrack track : tracks) {
                track.markPaused(pauseStart);
            }
        }
    }

    /**
     * 恢复
     */
    void resume() {
        // Each track measures its own pause from this stamp, while the recorder-wide total is
        // computed from a second clock read.
        long end = System.currentTimeMillis();

        // Adds the length of this pause to the pauses before it.
        totalPausedTime += System.currentTimeMillis() - pauseStart;

        paused = false;
        synchronized (tracksLock) {
            for (MixTrack track : tracks) {
                track.addPauseTime(end);
            }
        }
        // notifyAll needs the monitor. paused is cleared before this block, and the writer
        // re-tests it under the same lock before waiting, so a resume that lands just before the
        // wait is not lost.
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
    }

    /**
     * Used only by the constructor, before any pause, so plain startTime is the reference.
     */
    private void addTracks(List<ActiveSound> activeSounds) {
        // 将声音添加到混音器中
        for (ActiveSound sound : activeSounds) {
            MixTrack track = new MixTrack(sound);
            track.prepare(startTime);
            synchronized (tracksLock) {
                tracks.add(track);
            }
        }
    }

    /**
     * Starts writeLoop on the executor when none is running; otherwise wakes a writer parked on
     * writeLock so it re-checks frameCounter.
     */
    private void scheduleWrite() {
        if (!writing.get()) {
            MyApp.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    writeLoop();
                }
            });
        } else {
            synchronized (writeLock) {
                writeLock.notifyAll();
            }
        }
    }

    /**
     * Produces one frame per loop pass until frameIndex reaches frameCounter. Then it parks until
     * woken, or, once seekPosition is set, flushes and exits. The finally block closes the file
     * and posts MSG_FINISHED, or MSG_ERROR if outputPath was cleared by an IOException.
     */
    private void writeLoop() {
        writing.set(true);
        // 1720 frames of 1024 bytes is 1761280 bytes, about 10 s of 44.1 kHz stereo 16-bit audio,
        // written to the file in one go when full.
        ByteBuffer buffers = ByteBuffer.allocate(FRAME_LENGTH * 1720);

        FileOutputStream outputStream = null;
        FileChannel channel = null;

        try {
            // 临时文件
            String fileName = MyApp.getAppContext().getString(R.string.app_name_common)
                    + "_" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date()) + ".temp";
            String recTempDir = DirectoryHelper.getRecordTempDir(MyApp.getAppContext()).getPath();
            String tempFileName = recTempDir + File.separator + fileName;
            // Set before the file is opened so exports and deleteTempFile see the current
            // recording.
            outputPath = tempFileName;

            outputStream = new FileOutputStream(tempFileName);
            channel = outputStream.getChannel();
            // Frames produced so far on the mix timeline; compared with each track's startFrame
            // and with frameCounter.
            int frameIndex = 0;

            while (true) {
                // 写一个frame（1帧即是1024个字节）
                short[] mixedFrame = new short[FRAME_LENGTH / 2];
                // 读取完毕需移除的track
                List<MixTrack> removeAbles = new ArrayList<>();
                // 读入byte流
                List<Short[]> samples = new ArrayList<>();

                // 读入tracks，避免多线程删除时的异常
                List<MixTrack> readable = new ArrayList<>();
                // Copying under the lock lets readChunk do its file work without holding
                // tracksLock, so adds and volume changes are not blocked.
                synchronized (tracksLock) {
                    readable.addAll(tracks);
                }
                for (MixTrack track : readable) {
                    // 到达轨道起始帧后再进行读取
                    if (frameIndex < track.getStartFrame()) {
                        continue;
                    }

                    // Returns null when the track is finished.
                    byte[] frame = track.readChunk();
                    // 读取完毕
                    if (frame == null) {
                        removeAbles.add(track);
                        continue;
                    }

                    // Bytes are decoded in native order, and shortsToBytes below uses the same
                    // order; each track's level for this moment is applied before mixing.
                    samples.add(toShortSamples(frame, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN, track.getLevel()));
                }

                // 移除已完成读取的
                if (removeAbles.size() > 0) {
                    // Removed only after the pass, so the snapshot is not changed while it is
                    // being read.
                    synchronized (tracksLock) {
                        tracks.removeAll(removeAbles);
                    }
                }

                // 确实读入了bytes，否则写入静音帧
                if (samples.size() > 0) {
                    // 混合
                    mixedFrame = mixFrames(samples);
                }

                byte[] frameBytes;
                // With no track contributing, mixedFrame is still all zeros, so a silent frame
                // keeps the file in step with time.
                frameBytes = PcmConverter.shortsToBytes(mixedFrame, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);

                ByteBuffer writeBuffer = null;
                // When no room is left, the frame is kept in writeBuffer and put after the full
                // buffer has been written and reset.
                if (buffers.remaining() >= frameBytes.length) {    // 缓冲区中还有空间
                    buffers.put(frameBytes);    // put body
                } else { // 当前帧存放不下，此帧记得保存
                    writeBuffer = buffers;
                }

                // 缓冲区已满，那么写入
                if (!buffers.hasRemaining()) {
                    // channel.write drains from position to limit, so the full buffer is rewound
                    // first and rewound again afterwards to be refilled from the start.
                    buffers.rewind();
                    channel.write(buffers);
                    outputStream.flush();
                    buffers.rewind();    // 写入后从头开始放入
                }

                // 防止由于buffer满后未来得及put frame body，导致文件内容中有帧的间隔
                if (writeBuffer != null) {
                    writeBuffer.put(frameBytes);
                }

                // Counted after the frame is stored, so the comparison below uses the number of
                // frames produced.
                frameIndex++;

                // 已写入到应写入的帧数
                if (frameCounter.get() <= frameIndex) {
                    // 导出时写入剩余数据后结束
                    if (seekPosition != 0) {
                        // flip limits the write to the filled part of the buffer; the channel is
                        // closed here and nulled so finally does not close it twice.
                        if (buffers.position() > 0) {
                            buffers.flip();
                            channel.write(buffers);
                            outputStream.flush();
                            buffers.rewind();
                            channel.close();
                            channel = null;
                        }
                        break;
                    }

                    // 休眠，由scheduleWrite() 唤醒
                    synchronized (writeLock) {
                        try {
                            // Checked again while holding writeLock: scheduleWrite's notifyAll
                            // needs the same lock, so a tick that lands between the outer test and
                            // the wait is either seen here or wakes the wait. After waking, the
                            // loop writes frames without waiting again until it catches up.
                            if (frameCounter.get() <= frameIndex && seekPosition == 0) {
                                writeLock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // 暂停，便无需继续了
                if (paused) {
                    synchronized (pauseLock) {
                        try {
                            if (paused) {
                                pauseLock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        } catch (IOException e) {
            // Clearing outputPath makes finally report MSG_ERROR and makes exportMix report null.
            outputPath = null;
            e.printStackTrace();
        } finally {
            buffers.clear();
            try {
                if (outputStream != null) {
                    outputStream.close();
                }

                if (channel != null) {
                    channel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                outputPath = null;
            }

            // The outcome is posted to the handler so the callback runs on the handler's thread.
            Message message = handler.obtainMessage();
            if (outputPath == null) {
                message.what = RecordHandler.MSG_ERROR;
                message.sendToTarget();
            } else {
                message.what = RecordHandler.MSG_FINISHED;
                message.sendToTarget();
            }
        }
    }

    /**
     * Turns each byte pair into a short, scales it by level and truncates toward zero, so 1000 at
     * level 0.5 becomes 500. A null frame yields null.
     */
    private static Short[] toShortSamples(byte[] frame, boolean bigEndian, float level) {
        if (frame == null) return null;
        Short[] samples = new Short[frame.length / 2];

        for (int i = 0; i < samples.length; i++) {
            short sample = PcmConverter.bytesToShort(frame[2 * i], frame[2 * i + 1], bigEndian);
            samples[i] = (short) (sample * level);
        }

        return samples;
    }

    /**
     * 混合多个pcm数据并返回混合结果
     */
    private short[] mixFrames(List<Short[]> samples) {
        short[] sample = new short[FRAME_LENGTH / 2];
        for (int j = 0; j < sample.length; j++) {
            int sum = 0;
            if (samples.size() == 1) {
                sum = samples.get(0)[j];
            } else {
                for (Short[] track : samples) {
                    sum += track[j];

                    sum *= gain;

                    if (sum > PCM_MAX) {
                        gain = (double) PCM_MAX / sum;
                        sum = PCM_MAX;
                    }

                    if (sum < PCM_MIN) {
                        gain = (double) PCM_MIN / sum;
                        sum = PCM_MIN;
                    }

                    if (gain < 1.0) {
                        gain += (1.0 - gain) / 32;
                    }
                }
            }

            sample[j] = (short) sum;
        }

        return sample;
    }

    /**
     * 导出wav格式文件
     */
    public void exportWav(File output, File src, boolean needEffect) throws IOException {
        FileOutputStream outputStream = null;
        FileInputStream wavIn = null;
        FileChannel inChannel = null;
        FileChannel outputChannel = null;

        ByteBuffer buffer = null;
        IOException saveE = null;
        try {
            outputStream = new FileOutputStream(output);
            wavIn = new FileInputStream(src);

            inChannel = wavIn.getChannel();

            outputChannel = outputStream.getChannel();

            long length = inChannel.size();
            // Bytes divided by 4 gives the count of stereo sample pairs, for example 176400 bytes
            // gives 44100.
            int wavLength = (int) (length / (2 * PcmFormat.PCM_16BIT.bytesPerSample));
            // 44100 × 2 × 2 = 176400 bytes, one second of audio; the header must fit in it.
            buffer = ByteBuffer.allocate(SAMPLE_RATE * 2 * PcmFormat.PCM_16BIT.bytesPerSample); // 1 second

            byte[] head = WavHeader.createHeader(SAMPLE_RATE, OUTPUT_CHANNELS, wavLength);
            buffer.put(head); // 写入头
            buffer.flip();  // 将缓存池恢复，接下来都是读出操作
            outputChannel.write(buffer);

            byte[] file = new byte[SAMPLE_RATE * 2 * PcmFormat.PCM_16BIT.bytesPerSample]; // 1 second
            long readLength;
            long totalReadLength = 0;
            // 176400 bytes is one second, so files under 705600 bytes fade over a quarter of their
            // length and longer ones over 352800 bytes. Example: a 2 s file of 352800 bytes fades
            // over 88200 bytes.
            int fadeLength = length < 176400 * 4 ? (int) length / 4 : 176400 * 2; // 音频长度小于4秒时为总长的1/4，否则为2秒
            long fadeStartPosition = length - fadeLength;
            // Sample counters carried from chunk to chunk by applyFade: index 0 counts faded-in
            // samples, index 1 faded-out samples.
            int[] fadeInfo = new int[2];
            fadeInfo[0] = 0;
            fadeInfo[1] = 0;
            while (true) {
                buffer.clear(); // 清空
                readLength = inChannel.read(buffer);  //侦测结束
                if (readLength == -1) {
                    break;
                }
                buffer.flip();  // 切换到读取的模式，position = 0，limit = 最后position的位置

                // The last chunk is usually shorter, so the array is resized to exactly the bytes
                // read; later steps rely on file.length being that size.
                if (buffer.remaining() < file.length) {
                    file = new byte[buffer.remaining()];
                    buffer.get(file);
                } else {
                    buffer.get(file);
                }

                // 淡入淡出
                totalReadLength += file.length;
                if (needEffect) {
                    file = applyFade(totalReadLength - file.length, totalReadLength, fadeStartPosition, fadeInfo, fadeLength, file);
                }

                // 交换左右声道
                swapHalves(file);

                // 写入文件
                buffer.clear();
                // The reused buffer now carries the processed chunk to the output channel.
                buffer.put(file);
                buffer.flip();
                outputChannel.write(buffer);
            }
        } catch (IOException e) {
            saveE = e;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                } catch (IOException e) {
                    saveE = e;
                }

                try {
                    outputStream.close();
                } catch (IOException e) {
                    saveE = e;
                }
            }

            if (wavIn != null) {
                try {
                    wavIn.close();
                } catch (IOException e) {
                    saveE = e;
                }
            }

            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                    saveE = e;
                }
            }

            if (outputChannel != null) {
                try {
                    outputChannel.close();
                } catch (IOException e) {
                    saveE = e;
                }
            }

            if (buffer != null) {
                buffer.clear();
            }

            // The source is only registered for deletion when the VM exits, not removed now.
            src.deleteOnExit();

            // Re-thrown after every resource has been closed, so callers still see the failure.
            if (saveE != null) {
                throw saveE;
            }
        }
    }

    /**
     * 为pcm数据做淡入淡出处理
     */
    private byte[] applyFade(long readLength, long totalReadLength, long fadeStartPosition, int[] fadeInfo, int fadeLength, byte[] file) {
        if (readLength < fadeLength) {
            // 淡入
            byte[] rawData = file;
            if (file.length > fadeLength) {
                rawData = new byte[fadeLength];
                System.arraycopy(file, 0, rawData, 0, fadeLength);
            }
            Short[] track = PcmConverter.bytesToShorts(rawData, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);

            // 淡入，起始音量为0.1
            short[] newTrack = new short[track.length];
            for (int i = 0; i < track.length; i++) {
                // fadeLength / 2 is the fade's length in samples, so the gain climbs from 0.1 and
                // reaches 1 halfway through that count, counted across both channels. Example:
                // with fadeLength 352800 the gain is 0.55 at sample 88200.
                float rate = Math.min(1f, 0.1f + fadeInfo[0] * 0.9f / (fadeLength / 2)); // 使不完全淡入
                newTrack[i] = (short) (track[i] * rate);
                fadeInfo[0]++;
            }
            byte[] newFile = PcmConverter.shortsToBytes(newTrack, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
            // A shorter result is copied back over the start of the chunk, leaving the rest as
            // read.
            if (newFile.length != file.length) { // 长度不同时只填充前部
                System.arraycopy(newFile, 0, file, 0, newFile.length);
            } else {
                file = newFile;
            }
        } else if (readLength >= fadeStartPosition
                || (readLength < fadeStartPosition && totalReadLength > fadeStartPosition)) {
            // 淡出
            byte[] rawData = file;
            // Whole chunk lies inside the fade-out region, so up to fadeLength bytes at its end
            // are faded.
            if (readLength >= fadeStartPosition) { // 已经在最后淡出时长内了
                if (file.length > fadeLength) {
                    rawData = new byte[fadeLength];
                    System.arraycopy(file, file.length - fadeLength, rawData, 0, fadeLength);
                }
            } else { // readLength < fadeStartPosition && totalReadLength > fadeStartPosition，跨越入淡出时长内了
                // Chunk straddles the fade start, so only the bytes past fadeStartPosition, taken
                // from the chunk's end, are faded.
                int endLength = (int) (totalReadLength - fadeStartPosition);
                if (file.length > endLength) {
                    rawData = new byte[endLength];
                    System.arraycopy(file, file.length - endLength, rawData, 0, endLength);
                }
            }

            Short[] track = PcmConverter.bytesToShorts(rawData, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);

            // 淡出，音量最低保持0.1
            short[] newTrack = new short[track.length];
            for (int i = 0; i < track.length; i++) {
                // Gain drops from 1 as fadeInfo[1] grows over fadeLength / 2 samples, and the 0.1
                // floor keeps the tail audible.
                float rate = 1 - fadeInfo[1] / (float) (fadeLength / 2);
                if (rate < 0.1) {
                    rate = 0.1f;
                }
                newTrack[i] = (short) (track[i] * rate);
                fadeInfo[1]++;
            }
            byte[] newFile = PcmConverter.shortsToBytes(newTrack, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
            // A shorter result is written back over the end of the chunk.
            if (newFile.length != file.length) { // 长度不同时只填充后部
                System.arraycopy(newFile, 0, file, file.length - newFile.length, newFile.length);
            } else {
                file = newFile;
            }
        }

        return file;
    }

    /**
     * 交换每帧中左右声道的两个采样
     */
    private void swapHalves(byte[] file) {
        byte[] frontPart = new byte[2];
        byte[] endPart = new byte[2];

        // 交换
        if (file.length % 4 != 0) { // 应刚好为整帧
            return;
        }
        // Works in place on the caller's array.
        for (int i = 0; i < file.length; i += 4) {
            frontPart[0] = file[i];
            frontPart[1] = file[i + 1];
            endPart[0] = file[i + 2];
            endPart[1] = file[i + 3];

            // 交换左右声道
            file[i] = endPart[0];
            file[i + 1] = endPart[1];
            file[i + 2] = frontPart[0];
            file[i + 3] = frontPart[1];
        }
    }

    /**
     * 强制导出为Mp3
     *
     * @param output mp3输出文件
     * @param src    pcm源文件
     * @throws IOException
     */
    private void exportMp3(File output, File src, boolean needEffect) throws IOException {
        FileOutputStream outputStream = null;
        FileInputStream wavIn = null;
        FileChannel inChannel = null;
        FileChannel outputChannel = null;

        ByteBuffer fromSource = null;
        IOException saveE = null;
        try {
            outputStream = new FileOutputStream(output);
            wavIn = new FileInputStream(src);

            inChannel = wavIn.getChannel();

            outputChannel = outputStream.getChannel();

            long wavFileLength = inChannel.size();
            // LameUtil must be initialised with the recorder's rate, channel count, bitrate and
            // quality before any encode or flush call.
            LameUtil.init(SAMPLE_RATE, OUTPUT_CHANNELS, SAMPLE_RATE, BITRATE, QUALITY);

            // 转换编码
            byte[] mp3Buffer = new byte[8480];

            int buffSize = computeBufferSize();
            fromSource = ByteBuffer.allocate(buffSize);
            byte[] buf = new byte[buffSize];

            long readLength = 0;
            long totalReadLength = 0;
            // Same fade sizing as exportWav: a quarter of the length under 4 s, otherwise 2 s.
            int fadeLength = wavFileLength < 176400 * 4 ? (int) wavFileLength / 4 : 176400 * 2; // 音频长度小于4秒时为总长的1/4，否则为2秒
            long fadeStartPosition = wavFileLength - fadeLength;
            int[] fadeInfo = new int[2];
            fadeInfo[0] = 0;
            fadeInfo[1] = 0;
            while (true) {
                fromSource.clear();
                if (inChannel.read(fromSource) == -1) {  //侦测结束
                    // At end of input the encoder's remaining output is flushed into mp3Buffer and
                    // appended before the loop ends.
                    int num = LameUtil.flush(mp3Buffer); //将MP3结尾相关信息写入buffer

                    if (num > 0) { //将MP3结尾相关信息写入MP3文件
                        ByteBuffer endBuffer = ByteBuffer.allocate(num);
                        endBuffer.put(mp3Buffer, 0, num);
                        endBuffer.flip();
                        outputChannel.write(endBuffer);
                    }
                    break;
                }

                fromSource.flip();
                // The last read is usually short; buf is resized so the sample count below matches
                // the bytes actually read.
                if (fromSource.remaining() < buf.length) {
                    buf = new byte[fromSource.remaining()];
                    fromSource.get(buf);
                } else {
                    fromSource.get(buf);
                }

                // 淡入淡出
                readLength = buf.length;
                totalReadLength += readLength;
                if (needEffect) {
                    buf = applyFade(totalReadLength - readLength, totalReadLength, fadeStartPosition, fadeInfo, fadeLength, buf);
                }

                // n is the number of 16-bit samples; even indices go to the left array and odd to
                // the right, n/2 each. Example: an 8960-byte chunk gives 4480 samples, 2240 per
                // channel.
                int n = buf.length / 2;
                short[] frameL = new short[n / 2];
                short[] frameR = new short[n / 2];
                for (int i = 0; i < n; i++) { // 2 bytes
                    short sample = PcmConverter.bytesToShort(buf[2 * i], buf[2 * i + 1], ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
                    if (i % 2 == 0) { // L声道
                        frameL[i / 2] = sample;
                    } else { // R声道
                        frameR[i / 2] = sample;
                    }

                }
                // The returned count is how many bytes of mp3Buffer to append; zero or less
                // appends nothing.
                int num = LameUtil.encode(frameL, frameR, n / 2, mp3Buffer);

                if (num > 0) {
                    ByteBuffer destBuffer = ByteBuffer.allocate(num);
                    destBuffer.put(mp3Buffer, 0, num);
                    destBuffer.flip();
                    outputChannel.write(destBuffer);
                }
            }
        } catch (IOException e) {
            saveE = e;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                } catch (IOException e) {
                    saveE = e;
                }

                try {
                    outputStream.close();
                } catch (IOException e) {
                    saveE = e;
                }
            }

            if (wavIn != null) {
                try {
                    wavIn.close();
                } catch (IOException e) {
                    saveE = e;
                }
            }

            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                    saveE = e;
                }
            }

            if (outputChannel != null) {
                try {
                    outputChannel.close();
                } catch (IOException e) {
                    saveE = e;
                }
            }

            if (fromSource != null) {
                fromSource.clear();
            }

            src.deleteOnExit();

            if (saveE != null) {
                throw saveE;
            }
        }
    }

    /**
     * 计算bufferSize，不能太大， 也不能太小
     */
    private int computeBufferSize() {
        int bufferLen = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, PcmFormat.PCM_16BIT.getEncoding());
        // 0.1秒的数据量
        int base = PcmFormat.PCM_16BIT.getBytesPerSample() * SAMPLE_RATE / 10;

        bufferLen = bufferLen > base ? bufferLen : base;

        // 16bit，所以要成2
        return (bufferLen / PcmFormat.PCM_16BIT.getBytesPerSample()) % FRAME_ALIGN != 0 ?
                (bufferLen / PcmFormat.PCM_16BIT.getBytesPerSample() + (FRAME_ALIGN - (bufferLen
                        / PcmFormat.PCM_16BIT.getBytesPerSample()) % FRAME_ALIGN)) * PcmFormat.PCM_16BIT.getBytesPerSample() : bufferLen;
    }

    /**
     * 使用 MediaCodec 编码为aac，先写入临时文件，再复制到输出文件
     *
     * @param output 输出文件
     * @param src    pcm源文件
     * @throws IOException
     */
    public void exportAac(File output, File src, boolean needEffect) throws IOException {
        // 1.配置编码器
        MediaCodec encoder = MediaCodec.createEncoderByType(ENCODE_MIME);
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(ENCODE_MIME, SAMPLE_RATE, INPUT_CHANNELS);

        // 128000 bits per second.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);

        encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        ByteBuffer[] inputBuffers = encoder.getInputBuffers();//inputBuffers 输入队列
        ByteBuffer[] outputBuffers = encoder.getOutputBuffers();

        FileOutputStream wavStream = null;
        FileInputStream wavIn = null;
        FileChannel wavInChannel = null;
        FileChannel fileChannel = null;
        FileInputStream aacInputStream = null;
        FileChannel aacInChannel = null;
        FileOutputStream aacOutputStream = null;
        FileChannel outputChannel = null;

        ByteBuffer buffer = null;
        IOException saveE = null;
        try {

            // 2.编码，写入临时文件
            String tempFileName = output.getName() + ".temp";
            String recTempDir = DirectoryHelper.getRecordTempDir(MyApp.getAppContext()).getPath();
            String tempRecFileName = recTempDir + File.separator + tempFileName;
            wavStream = new FileOutputStream(tempRecFileName);
            wavIn = new FileInputStream(src);

            // 2.1创建channel
            wavInChannel = wavIn.getChannel();
            fileChannel = wavStream.getChannel();

            long length = wavInChannel.size();
            // Chunks are sized to the first input buffer's capacity so each one can fit in a codec
            // input buffer.
            buffer = ByteBuffer.allocate(inputBuffers[0].capacity()); // one encoder input buffer

            byte[] file = new byte[buffer.capacity()]; // one encoder input buffer
            int inputFrameCount = 0; // 已送入编码器的次数
            long readLength = 0;
            int fadeLength = length < 176400 * 4 ? (int) length / 4 : 176400 * 2; // 音频长度小于4秒时为总长的1/4，否则为2秒
            long fadeStartPosition = length - fadeLength;
            int[] fadeInfo = new int[2];
            fadeInfo[0] = 0;
            fadeInfo[1] = 0;
            do {
                int inputIndex;
                ByteBuffer inputBuffer;
                buffer.clear(); // 清空
                // At end of input an empty buffer flagged end-of-stream is queued if one is free
                // within 100 µs, and the loop exits straight away.
                if (wavInChannel.read(buffer) == -1) {  //侦测结束
                    inputIndex = encoder.dequeueInputBuffer(100);
                    if (inputIndex >= 0) {
                        encoder.queueInputBuffer(inputIndex, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                    break;
                }

                buffer.flip();  // 切换到读取的模式，position = 0，limit = 最后position的位置
                if (buffer.remaining() < file.length) {
                    file = new byte[buffer.remaining()];
                    buffer.get(file);
                } else {
                    buffer.get(file);
                }

                // 淡入淡出
                readLength += file.length;
                if (needEffect) {
                    file = applyFade(readLength - file.length, readLength, fadeStartPosition, fadeInfo, fadeLength, file);
                }

                buffer.clear();
                buffer.put(file);
                buffer.flip();

                // 获取可用的输入buffer，等待100微秒
                inputIndex = encoder.dequeueInputBuffer(100);
                // If no input buffer frees up within 100 µs, this chunk is not queued and reading
                // moves on to the next one.
                if (inputIndex >= 0) {
                    inputBuffer = inputBuffers[inputIndex];
                    inputBuffer.clear();
                    int chunkLength = file.length;
                    if (chunkLength > inputBuffer.remaining()) { // 放不下时丢弃这段数据
                        continue;
                    }
                    inputBuffer.put(file);
                    // Timestamps count 1024 samples per queued chunk, for example 2 × 1024 × 1e6 /
                    // 44100 = 46439 µs for the third.
                    encoder.queueInputBuffer(inputIndex, 0, chunkLength,
                            (long) (inputFrameCount * 1024 * 1E06 / SAMPLE_RATE), 0);
                    inputFrameCount++;
                }

                // One output poll per input step; the output buffer must be released before the
                // encoder can reuse it.
                int outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 100);
                if (outputIndex >= 0 && bufferInfo.size > 0 && bufferInfo.presentationTimeUs >= 0) {
                    // 取出编码后的数据并释放outBuffer，这样才能继续编码
                    byte[] chunkAac = new byte[bufferInfo.size];
                    outputBuffers[outputIndex].get(chunkAac, 0, bufferInfo.size);
                    outputBuffers[outputIndex].clear();
                    encoder.releaseOutputBuffer(outputIndex, false);

                    ByteBuffer encodeByteBuffer = ByteBuffer.allocate(bufferInfo.size);
                    encodeByteBuffer.put(chunkAac);
                    encodeByteBuffer.flip();
                    fileChannel.write(encodeByteBuffer);
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) { // -3
                    outputBuffers = encoder.getOutputBuffers();
                }

                // Stops when the encoder marks its output as finished.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    //读取结束
                    break;
                }
            } while (true);

            // Encoding is finished before the temp file is copied, so the copy reads complete
            // data.
            encoder.stop();
            encoder.release();

            // 3.将临时文件复制到输出文件
            aacOutputStream = new FileOutputStream(output);
            aacInputStream = new FileInputStream(tempRecFileName);
            aacInChannel = aacInputStream.getChannel();
            outputChannel = aacOutputStream.getChannel();

            // The same heap buffer is reused to copy the temp file to output.
            while (true) {
                buffer.clear();
                if (aacInChannel.read(buffer) == -1) {
                    break;
                }
                buffer.flip();
                outputChannel.write(buffer);
            }
        } catch (IOException e) {
            saveE = e;
        } finally {
            if (wavStream != null) {
                try {
                    wavStream.flush();
                } catch (IOException e) {
                    saveE = e;
                }

                try {
                    wavStream.close();
                } catch (IOException e) {
                    saveE = e;
                }
            }

            if (wavIn != null) {
                try {
                    wavIn.close();
                } catch (IOException e) {
                    saveE = e;
                }
            }

            if (wavInChannel != null) {
                try {
                    wavInChannel.close();
                } catch (IOException e) {
                    saveE = e;
                }
            }

            if (fileChannel != null) {
                try {
                    fileChannel.close();
                } catch (IOException e) {
                    saveE = e;
                }
            }

            if (buffer != null) {
                buffer.clear();
            }

            if (aacInputStream != null) {
                try {
                    aacInputStream.close();
                } catch (IOException e) {
                    saveE = e;
                }
            }

            if (aacInChannel != null) {
                try {
                    aacInChannel.close();
                } catch (IOException e) {
                    saveE = e;
                }
            }

            if (aacOutputStream != null) {
                try {
                    aacOutputStream.close();
                } catch (IOException e) {
                    saveE = e;
                }
            }

            if (outputChannel != null) {
                try {
                    outputChannel.close();
                } catch (IOException e) {
                    saveE = e;
                }
            }

            // The PCM source is only scheduled for deletion at VM exit.
            src.deleteOnExit();

            if (saveE != null) {
                throw saveE;
            }
        }
    }

    /**
     * Called on the handler's thread with the exported path, or null when export failed or no
     * recording existed.
     */
    public interface ResultListener {
        void onResult(String path);
    }

    /**
     * Called on the handler's thread when writeLoop ends: onSuccess with the temp PCM path,
     * onFailure if an IOException cleared it.
     */
    public interface RecordCallback {
        void onFailure();

        void onSuccess(String path);
    }

}
