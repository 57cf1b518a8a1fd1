/*
 * Test screen that records microphone PCM on a worker thread into a temp file on external storage,
 * lowering the volume of each sample, and on play encodes that file to MP3 with LameUtil and plays
 * it with MediaPlayer. The UI thread and the recording thread share the volatile recording flag,
 * and tempFile is set by recordToFile and then read by playRecording. computeBufferSize gives the
 * chunk size both for recording reads and for encoder reads. On create it also shows a progress
 * dialog, and a second button logs whether a wired headset is plugged in.
 */
package com.lordavia.djmixer.activity;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ibbhub.mp3recorderlib.utils.LameUtil;
import com.lordavia.djmixer.R;
import com.lordavia.djmixer.audio.PcmConverter;
import com.lordavia.djmixer.fragment.CombineProgressDialog;
import com.lordavia.djmixer.view.NumberProgressBar;
import com.lordavia.minionscore.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class SoundTestActivity extends AppCompatActivity {
    /** 每帧 Lame Buffer 大小 */
    public static final int FRAME_SIZE = 160;
    /** 采样率 */
    public static final int SAMPLE_RATE = 44100;
    /** PCM位深 */
    public static final int BIT_DEPTH = 16;
    /** 编码MP3 BPS */
    public static final int ENCODER_BITRATE = 128;
    /** 单声道编码质量 */
    public static final int CHANNELS_MONO_ENCODER_QUALITY = 7;
    private static final int MSG_PROGRESS = 0x3e8;
    private static final int MSG_DONE = 0x3e9;
    private static final String TAG = "SoundTestActivity";
    private static final int CHANNEL_MONO = 1;
    private static final int DEFAULT_SAMPLE_RATE = 44100;
    /**
     * Sets both the AudioRecord encoding and the bytes per sample that computeBufferSize uses.
     */
    public static final PcmFormat format = PcmFormat.PCM_16BIT;
    /**
     * Volatile because the UI thread clears it while the recording thread reads it in its loop.
     */
    private volatile boolean recording;
    private Button recordButton;
    NumberProgressBar progressBar;
    private TextView musicNameText;
    private File tempFile;
    private MediaPlayer player;
    /**
     * Bound to the looper of the thread that creates the activity; a message with what 0 sets the
     * progress bar to arg1.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            LogUtils.debug("test" +msg.what);
            switch (msg.what) {
                case 0:
                  progressBar.setProgress(msg.arg1);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_test);
        recordButton = findViewById(R.id.record);
        musicNameText = findViewById(R.id.tv_firstmusicname);
        progressBar = findViewById(R.id.number_progress_bar);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping only clears the flag. The worker thread's loop sees it, then stops and
                // releases the recorder and closes the file.
                if (!recording) {
                    // recording becomes true only inside recordToFile, after startRecording, not
                    // at this point.
                    recordButton.setText("停止录制");
                    musicNameText.setText("录制中……");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            recordToFile();
                        }
                    }).start();
                } else {
                    recordButton.setText("开始录制");
                    musicNameText.setText("");
                    recording = false;
                }
            }
        });
        findViewById(R.id.btn_testnum).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only logs the result of isWiredHeadsetOn; the call on the line before discards
                // its result.
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                am.isWiredHeadsetOn();
                LogUtils.debug("耳机是否插入 == "+am.isWiredHeadsetOn());
            }
        });

        // A new dialog is shown under the tag "adpro" each time onCreate runs.
        CombineProgressDialog progressDialog = new CombineProgressDialog();
        progressDialog.show(getFragmentManager(),"adpro");
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    /**
     * Takes a View so it fits the android:onClick handler signature; it starts the same worker as
     * the record button.
     */
    public void startrecorder(View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                recordToFile();
            }
        }).start();
    }

    private void recordToFile() {
        //tempFile 作为 base对象 代表文件存储 地址
        tempFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/reverseme.temp");
        // Any earlier recording is deleted so each session starts from an empty file.
        if (tempFile.exists())
            tempFile.delete();

        try {
            tempFile.createNewFile();
            Log.i(TAG, "创建文件");

        } catch (IOException e) {
            Log.i(TAG, "未能创建");
            // Thrown outside the try below, so it leaves the worker thread's run method.
            throw new IllegalStateException("未能创建" + tempFile.toString());
        }

        try {
            //输出流
            OutputStream os = new FileOutputStream(tempFile);
            //缓存输出流
            BufferedOutputStream bos = new BufferedOutputStream(os);

            int channelConfig = AudioFormat.CHANNEL_IN_MONO;
            int audioSource = MediaRecorder.AudioSource.MIC;

            // The same value is the AudioRecord buffer size, the length of the short array and the
            // count asked for in each read.
            int bufferSize = computeBufferSize();

            AudioRecord record = new AudioRecord(audioSource,
                    DEFAULT_SAMPLE_RATE,
                    channelConfig,
                    format.getEncoding(),
                    computeBufferSize());

            short[] data = new short[bufferSize];

            int len = 0;
            record.startRecording();
            Log.i(TAG, "开始录音");
            recording = true;
            while (recording) {
                // read returns the number of shorts filled, or a negative error code; only
                // positive counts are written.
                len = record.read(data, 0, bufferSize);
                if (len > 0) {
                    attenuate(data, 0, bufferSize);

                    if (bos != null) {
                        try {
                            // Only the first len samples are converted, in the platform's native
                            // byte order, which encodeToMp3 later reads back the same way.
                            bos.write(PcmConverter.shortsToBytes(data, len,ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed write ends the loop, so the recorder is stopped and the
                            // file closed as if the user had pressed stop.
                            recording = false;
                        }
                    }
                }
            }
            // Reached once recording goes false; the recorder is released and bos.close() flushes
            // the last buffered bytes to the file.
            record.stop();
            record.release();
            bos.close();
        } catch (Throwable t) {
            LogUtils.debug("录音失败 ",t);
        }
    }

    // 每个采样右移两位，音量降为四分之一
    void attenuate(short[] data, int start, int len) {
        // >>= on a short is an arithmetic shift, so the sign is kept: 1000 becomes 250 and -8
        // becomes -2.
        for (int i = 0; i < len; i++)
            data[start + i] >>= 2;
    }

    public void endrecorder(View view) {
        recording = false;
    }

    public void play(View view) {
        playRecording();
    }

    private void playRecording() {
        // Returns with nothing to do if nothing has been recorded since the activity started.
        if (tempFile == null)
            return;
        File mp3File = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "DJ mixer palyer test.mp3");
        try {
            encodeToMp3(mp3File, tempFile,true);
            Toast.makeText(this, mp3File.getAbsolutePath(),Toast.LENGTH_SHORT).show();
            // The previous player is released before it is replaced, so only one player is held
            // and onDestroy releases the last one.
            if (player != null) {
                player.release();
            }
            player = new MediaPlayer();
            player.setDataSource(mp3File.getAbsolutePath());
            player.prepare();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    LogUtils.warn("player onPrepared");
                    player.start();
                }
            });
            recordButton.setText(mp3File.getAbsolutePath()+"   播放中……");
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                  recordButton.setText("");
                }
            });

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    LogUtils.warn("player onError: i= " + what + " i1=" + extra);
                  return false;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void playTempPcm(){
        //分配内存
        int audioLenth = (int) (tempFile.length()/2);
        short[] audio = new short[audioLenth];
        //将文件读入流
        try {
            InputStream is = new FileInputStream(tempFile);
            BufferedInputStream bis = new BufferedInputStream(is);
            DataInputStream dis = new DataInputStream(bis);

            int i = 0;
            while (dis.available()>0){
                // DataInputStream.readShort reads big-endian, whatever the native order used when
                // recording.
                audio[i] = dis.readShort();
                i++;
            }
            dis.close();
            //根据流播放
            AudioTrack track = null;

            // The track buffer holds the whole clip in bytes; write blocks in stream mode until
            // all samples are queued, then stop lets the queued audio finish.
            track = new AudioTrack(AudioManager.STREAM_MUSIC, DEFAULT_SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                   audioLenth *2, AudioTrack.MODE_STREAM);
                    track.play();
            track.write(audio,0,audioLenth);
            track.stop();

        } catch (Throwable t) {
            Log.e(TAG, "播放失败"+ t.toString());
        }
    }

    private int computeBufferSize() {
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, format.getEncoding());
        // One tenth of a second of audio in bytes: 44100 * 2 / 10 = 8820.
        int oneBuffer = (SAMPLE_RATE * format.getBytesPerSample() / 10) ;

        int bufferSize = oneBuffer;
        if (minBufferSize > oneBuffer)
            bufferSize = minBufferSize;


        //checkBufferSize
        int sampleCount = bufferSize / format.getBytesPerSample();
        // Rounds the sample count up to a multiple of FRAME_SIZE; for 8820 bytes that is 4410
        // samples, remainder 90, padding 70, giving 4480 samples or 8960 bytes.
        int remainder = sampleCount % FRAME_SIZE;
        if (remainder != 0) {
            int padding = FRAME_SIZE - remainder;
            bufferSize = (sampleCount + padding) * format.getBytesPerSample();
        }
        return bufferSize;
    }

    /**
     * Pairs each PCM width with its AudioFormat encoding constant.
     */
    public enum PcmFormat {
        PCM_8BIT(1, AudioFormat.ENCODING_PCM_8BIT),
        PCM_16BIT(2, AudioFormat.ENCODING_PCM_16BIT);
        private int bytesPerSample, encoding;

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
     * Reads raw PCM from fromFile and writes MP3 bytes into toFile.
     */
    private void encodeToMp3(File toFile, File fromFile, boolean delsrc) throws IOException {

        FileOutputStream outputStream = null;
        FileInputStream inputStream=null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        ByteBuffer buffer = null;
        try {
            outputStream = new FileOutputStream(toFile);
            inputStream = new FileInputStream(fromFile);
            inChannel = inputStream.getChannel();
            outChannel = outputStream.getChannel();
            final long fileSize = inChannel.size();
            // The encoder is set up from the class's sample-rate, channel, bitrate and quality
            // constants before any samples are passed in.
            LameUtil.init(SAMPLE_RATE, CHANNEL_MONO, SAMPLE_RATE, ENCODER_BITRATE, CHANNELS_MONO_ENCODER_QUALITY);
            // MP3 输出缓冲区
            byte mp3_buffer[] = new byte[8480];

            long rawTotalSize = fileSize / 2;
            int bufferSize = this.computeBufferSize();
            // Each pass reads at most computeBufferSize bytes, for example 8960, from the PCM
            // file.
            buffer = ByteBuffer.allocate(bufferSize);
            byte[] pcmBytes = new byte[bufferSize];
            int[] streamResult = new int[]{0, 0};
            //持续写入 Buffer 中读写
            while (true) {
                buffer.clear();
                // At end of input, the encoder's remaining buffered output is flushed to the MP3
                // file before the loop ends.
                if (inChannel.read(buffer) == -1) {
                    int flushResult = LameUtil.flush(mp3_buffer);
                    if (flushResult > 0) {
                        ByteBuffer temp = ByteBuffer.allocate(flushResult);
                        temp.put(mp3_buffer, 0, flushResult);
                        temp.flip();
                        outChannel.write(temp);
                    }
                    break;
                }

                buffer.flip();

                //将ByteBuffer的读写移动到byte
                if (buffer.remaining() < pcmBytes.length) {
                    pcmBytes = new byte[buffer.remaining()];
                    buffer.get(pcmBytes);
                } else {
                    buffer.get(pcmBytes);
                }


                int encodeSize = pcmBytes.length;
                int sampleCount = pcmBytes.length / 2;
                short monoSamples[] = new short[sampleCount];  //[length/2]
                short notRight[] = new short[sampleCount / 2]; //[length/4]
                short leftRawData[] = new short[sampleCount / 2]; //[length/4]

                //将 byte数组转 short
                for (int i = 0; i < sampleCount; i++) {
                    int byteIndex = i * 2;
                    // Each pair of bytes becomes one sample in native order, matching how
                    // recordToFile wrote them.
                    monoSamples[i] = PcmConverter.bytesToShort(pcmBytes[byteIndex], pcmBytes[byteIndex + 1], ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
                }

                // The same mono samples go in as both channels; the result is the number of MP3
                // bytes placed in mp3_buffer, written only when positive.
                int encodeResult = LameUtil.encode(monoSamples, monoSamples, sampleCount, mp3_buffer);
                if (encodeResult > 0) {
                    ByteBuffer temp = ByteBuffer.allocate(encodeResult);
                    temp.put(mp3_buffer, 0, encodeResult);
                    temp.flip();
                    outChannel.write(temp);
                }
            }

        } finally {
            // Every close is attempted even if an earlier one fails; only the last IOException is
            // kept, and rethrowing it from finally replaces any exception thrown in the try body.
            IOException ex = null;
            if (outputStream != null) {
                try {
                    outputStream.flush();
                } catch (IOException e) {
                    ex = e;
                }

                try {
                    outputStream.close();
                } catch (IOException e) {
                    ex = e;
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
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
            if (buffer != null) {
                buffer.clear();
            }
            // The PCM source is only marked for deletion when the VM exits, so it stays on disk
            // for now and tempFile still points to it.
            fromFile.deleteOnExit();

            if (ex != null) {
                throw ex;
            }
        }


    }

}
