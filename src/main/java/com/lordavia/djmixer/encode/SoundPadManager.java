/*
 * Singleton that loads eighteen raw samples into one SoundPool, plays and stops them as pads, and
 * keeps the data a mix recording needs. init must run first: it builds the pool, queues every load
 * and fills pads keyed by view id, while the load callback counts completions and notifies the
 * listener. play and stopPad go through trackSound and stopStream. With no recorder, these keep
 * activeSounds, a list of playing sounds with volume histories. Once startRecording hands that
 * list to a MixRecorder, the same calls feed the recorder instead. copyDemoTracks writes two demo
 * tracks to the record temp dir on a background executor.
 */
package com.lordavia.djmixer.encode;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.lordavia.djmixer.R;
import com.lordavia.djmixer.application.MyApp;
import com.lordavia.djmixer.util.StorageUtil;
import com.lordavia.minionscore.utils.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SoundPadManager {
    // SoundPool是一个用于管理和播放电子音乐声音资源的类，它可以管理多个声音资源，并且提供了播放、停止、暂停、循环播放和设置音量等功能。
    private SoundPool soundPool;
    // map of sound pads in load order
    
    private Map<Integer, SoundPad> pads = new LinkedHashMap<>();
    // 音频监听器
    private SoundPadManager.LoadListener listener;
    /**
     * Incremented by every load callback, whatever its status, and compared with pads.size() to
     * detect the end of loading.
     */
    private int loadedCount = 0;
    private boolean allLoaded = false;

    // 记录当前正在播放的音频流
    private List<ActiveSound> activeSounds = new ArrayList<>();
    // 录音器
    private MixRecorder recorder;
    // 单例
    private static SoundPadManager instance;
    // 私有构造函数
    private SoundPadManager() {
    }

    /**
     * Built only at the end of init; isReady needs both entries, so this list also marks that init
     * finished.
     */
    private List<String> loadedPaths; //两首demo歌的路径
    public List<String> getLoadedPaths() {
        return loadedPaths;
    }

    // 初始化SoundPool 适用于频繁播放短音频片段的场景。它可以同时管理多个音频流，使得音频播放更加灵活和高效。
    public void init(Context context, SoundPadManager.LoadListener listener) {
        // check after init
        if (this.isReady()) {
            return;
        }
        // A repeat call after a completed init has returned above without replacing the listener
        // or reloading. Otherwise any earlier pool is released before a new one is built.
        this.listener = listener;
        if (soundPool != null) {
            soundPool.release();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            // Both branches allow 1000 streams and use STREAM_MUSIC, so playback behaves the same
            // on every SDK level.
            builder.setMaxStreams(1000);
            //当android sdk>= 21时，使用SoundPool的建造者构建
            builder.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build());
            soundPool = builder.build();
        } else {
            soundPool = new SoundPool(1000, AudioManager.STREAM_MUSIC, 0);
        }

        // Reset so the callback counts only this pool's loads against pads.size().
        loadedCount = 0;
        allLoaded = false;

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                loadedCount += 1;

                if (SoundPadManager.this.listener != null) //回调接口
                    SoundPadManager.this.listener.onPadLoaded(sampleId);

                // With the eighteen pads from init, onAllLoaded fires when the eighteenth callback
                // arrives.
                if (pads.size() == loadedCount) { //因为一个资源就是一个音频文件
                    // all sounds are loaded
                    if (SoundPadManager.this.listener != null) SoundPadManager.this.listener.onAllLoaded();
                    allLoaded = true;
                }
            }
        });

        // Each pad is keyed by its view id, and the sample id returned by SoundPool.load is stored
        // as soundId while loading goes on asynchronously. The LinkedHashMap keeps this order for
        // getPads and stopPadsOfType.
        int resId;
        resId = R.raw.drum0;
        pads.put(R.id.drum0, new SoundPad(SoundPad.PadType.TYPE_DRUM, soundPool.load(context, resId, 1), resId, R.id.drum0));
        resId = R.raw.drum1;
        pads.put(R.id.drum1, new SoundPad(SoundPad.PadType.TYPE_DRUM, soundPool.load(context, resId, 1), resId, R.id.drum1));
        resId = R.raw.drum2;
        pads.put(R.id.drum2, new SoundPad(SoundPad.PadType.TYPE_DRUM, soundPool.load(context, resId, 1), resId, R.id.drum2));
        resId = R.raw.bass3;
        pads.put(R.id.bass3, new SoundPad(SoundPad.PadType.TYPE_BASS, soundPool.load(context, resId, 1), resId, R.id.bass3));
        resId = R.raw.bass4;
        pads.put(R.id.bass4, new SoundPad(SoundPad.PadType.TYPE_BASS, soundPool.load(context, resId, 1), resId, R.id.bass4));
        resId = R.raw.bass5;
        pads.put(R.id.bass5, new SoundPad(SoundPad.PadType.TYPE_BASS, soundPool.load(context, resId, 1), resId, R.id.bass5));
        resId = R.raw.loop3;
        pads.put(R.id.loop3, new SoundPad(SoundPad.PadType.TYPE_LOOP, soundPool.load(context, resId, 1), resId, R.id.loop3));
        resId = R.raw.loop4;
        pads.put(R.id.loop4, new SoundPad(SoundPad.PadType.TYPE_LOOP, soundPool.load(context, resId, 1), resId, R.id.loop4));
        resId = R.raw.loop5;
        pads.put(R.id.loop5, new SoundPad(SoundPad.PadType.TYPE_LOOP, soundPool.load(context, resId, 1), resId, R.id.loop5));
        resId = R.raw.synth3;
        pads.put(R.id.synth3, new SoundPad(SoundPad.PadType.TYPE_SYNTH, soundPool.load(context, resId, 1), resId, R.id.synth3));
        resId = R.raw.synth4;
        pads.put(R.id.synth4, new SoundPad(SoundPad.PadType.TYPE_SYNTH, soundPool.load(context, resId, 1), resId, R.id.synth4));
        resId = R.raw.synth5;
        pads.put(R.id.synth5, new SoundPad(SoundPad.PadType.TYPE_SYNTH, soundPool.load(context, resId, 1), resId, R.id.synth5));
        resId = R.raw.lead0;
        pads.put(R.id.lead0, new SoundPad(SoundPad.PadType.TYPE_LEAD, soundPool.load(context, resId, 1), resId, R.id.lead0));
        resId = R.raw.lead1;
        pads.put(R.id.lead1, new SoundPad(SoundPad.PadType.TYPE_LEAD, soundPool.load(context, resId, 1), resId, R.id.lead1));
        resId = R.raw.lead2;
        pads.put(R.id.lead2, new SoundPad(SoundPad.PadType.TYPE_LEAD, soundPool.load(context, resId, 1), resId, R.id.lead2));
        resId = R.raw.vocal0;
        pads.put(R.id.vocal0, new SoundPad(SoundPad.PadType.TYPE_VOCAL, soundPool.load(context, resId, 1), resId, R.id.vocal0));
        resId = R.raw.vocal1;
        pads.put(R.id.vocal1, new SoundPad(SoundPad.PadType.TYPE_VOCAL, soundPool.load(context, resId, 1), resId, R.id.vocal1));
        resId = R.raw.vocal2;
        pads.put(R.id.vocal2, new SoundPad(SoundPad.PadType.TYPE_VOCAL, soundPool.load(context, resId, 1), resId, R.id.vocal2));

        LogUtils.debug("ElectronicMusicPads:init() end");
        // Only the paths are built here; copyDemoTracks writes the files and must use the same
        // names.
        loadedPaths = new ArrayList<>();
        String trackPath1 = DirectoryHelper.getRecordTempDir(context) + File.separator + "hey_now.mp3"; //这里的素材文件文件名 确定不变
        String trackPath2 = DirectoryHelper.getRecordTempDir(context) + File.separator + "four_on_the_dancefloor.mp3"; //这里的素材文件文件名 确定不变
        loadedPaths.add(trackPath1);
        loadedPaths.add(trackPath2);
    }

    /**
     * Both raw streams are opened on the calling thread, then copied on MyApp's executor in 1 KB
     * chunks, so the files may not exist yet when this returns.
     */
    public void copyDemoTracks(Context context){
        String trackPath1 = DirectoryHelper.getRecordTempDir(context) + File.separator + "hey_now.mp3";
        String trackPath2 = DirectoryHelper.getRecordTempDir(context) + File.separator + "four_on_the_dancefloor.mp3";

        // 复制rawId到tempPath
        InputStream heyNowIn = context.getResources().openRawResource(R.raw.hey_now);
        InputStream dancefloorIn = context.getResources().openRawResource(R.raw.four_on_the_dancefloor);

        MyApp.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                //1 防止重复拷贝
                if (!StorageUtil.exists(trackPath1)){
                    // A file already present is left as it is, so repeated calls do not copy it
                    // again.
                    try {
                        FileOutputStream fos = new FileOutputStream(trackPath1);
                        byte[] buffer = new byte[1024];
                        int byteCount;
                        while ((byteCount = heyNowIn.read(buffer)) != -1) {
                            fos.write(buffer, 0, byteCount);
                        }
                        heyNowIn.close();
                        fos.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (!StorageUtil.exists(trackPath2)){
                    try {
                        FileOutputStream fos = new FileOutputStream(trackPath2);
                        byte[] buffer = new byte[1024];
                        int byteCount;
                        while ((byteCount = dancefloorIn.read(buffer)) != -1) {
                            fos.write(buffer, 0, byteCount);
                        }
                        dancefloorIn.close();
                        fos.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * An unknown padId is ignored. A pad of an exclusive type first silences its group. Volume 100
     * becomes 1.0 on both channels, and loop -1 repeats forever. The new stream id replaces the
     * pad's previous one.
     */
    public void play(int padId) {
        SoundPad pad = this.pads.get(padId);
        if (pad != null) {
            // stop all other pads of like type
            if (this.isExclusiveType(pad.getType())) {
                this.stopPadsOfType(pad.getType());
            }

            // play again
            float fVolume = pad.getVolume() / 100.0f;
            pad.setStreamId(this.soundPool.play(pad.getSoundId(), fVolume, fVolume, 0, pad.getLoop(), 1.0f));

            // The ActiveSound takes the raw resource id as its pad id, and it counts as looping
            // only when loop is -1.
            ActiveSound sound = new ActiveSound(pad.getResId(), pad.getStreamId(), System.currentTimeMillis(), pad.getLoop() == -1, pad.getVolume());
            this.trackSound(sound);
        }
    }

    /**
     * Does nothing for an unknown or idle pad. Otherwise it stops the stream, lets stopStream
     * update the active list or recorder, then marks the pad idle.
     */
    public void stopPad(int padId) {
        SoundPad pad = this.pads.get(padId);
        if (pad != null) {
            if (pad.getStreamId() != -1) {
                this.soundPool.stop(pad.getStreamId());
                this.stopStream(pad.getStreamId());
                pad.setStreamId(-1);
            }
        }
    }

    /**
     * onPadLoaded gets the SoundPool sample id of each finished load; onAllLoaded follows when the
     * count equals the number of pads.
     */
    public interface LoadListener {
        void onPadLoaded(int soundId);

        void onAllLoaded();
    }

    /**
     * The new percent is stored even for an idle pad and used by its next play. A live stream gets
     * it at once, and it is also logged. Without a recorder, it becomes a new volume event on the
     * first ActiveSound with that stream id; with one, it goes through setTrackVolume.
     */
    public void setPadVolume(SoundPad pad, int volume) {
        pad.setVolume(volume);
        if (pad.getStreamId() != -1) {
            float fVolume = pad.getVolume() / 100.0f;
            this.soundPool.setVolume(pad.getStreamId(), fVolume, fVolume);
            // update volume entry for recording
            if (this.recorder == null) {
                Iterator<ActiveSound> iterator = this.activeSounds.iterator();

                while (iterator.hasNext()) {
                    ActiveSound sound = iterator.next();
                    if (sound.getStreamId() == pad.getStreamId()) {
                        sound.addVolume(volume);
                        break;
                    }
                }
            } else {
                this.recorder.setTrackVolume(pad.getStreamId(), volume);
            }
        }
    }

    /**
     * autoPause and autoResume act on every stream of the pool, and the recorder, if present,
     * follows.
     */
    public void pause() {
        this.soundPool.autoPause();
        if (this.recorder != null) {
            this.recorder.pause();
        }

    }

    public void resume() {
        this.soundPool.autoResume();
        if (this.recorder != null) {
            this.recorder.resume();
        }
    }

    /**
     * Clearing instance makes the next getInstance build a new manager with empty pads, so init
     * must run again.
     */
    public void release() {
        if (this.soundPool != null) {
            this.soundPool.release();
        }

        instance = null;
    }

    public void startRecording() {
        // Non-looping sounds started more than 8 s ago are dropped first, so the recorder gets
        // only looping sounds and recent one-shots.
        this.pruneOldSounds();
        // From here on, trackSound, stopStream and setPadVolume send their updates to the recorder
        // instead of activeSounds.
        this.recorder = new MixRecorder(System.currentTimeMillis(), this.activeSounds);
    }

    /**
     * Needs a recorder from startRecording, since recorder is dereferenced without a check. Every
     * pad is stopped and marked idle, and the active list is emptied before the recorder seeks to
     * the current time.
     */
    public void startPlayback(MixRecorder.RecordCallback callback) {
        // stop all pads
        for (SoundPad pad : pads.values()) {
             soundPool.stop(pad.getStreamId());
             pad.setStreamId(-1);
        }
        activeSounds.clear();
        long seekTime = System.currentTimeMillis();

        recorder.seekTo(seekTime, callback);
    }

    public void finishRecording(MixRecorder.ResultListener resultListener, String trackpath, boolean overdub) {
        this.recorder.exportMix(resultListener, trackpath, overdub);
        // Dropping the recorder sends later plays back to activeSounds.
        this.recorder = null;
    }

    public void stopPlayback() {
        if (this.recorder != null) {
            // With no recorder this only leaves recorder null.
            this.recorder.deleteTempFile();
        }

        this.recorder = null;
    }

    public void clearRecorder() {
        this.recorder = null;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized SoundPadManager getInstance() {
        if (instance == null) {
            instance = new SoundPadManager();
        }

        return instance;
    }

    public List<SoundPad> getPads() {
        // A fresh list in load order; adding or removing entries leaves the map untouched, though
        // the SoundPad objects are shared.
        List<SoundPad> lst = new ArrayList();
        lst.addAll(this.pads.values());
        return lst;
    }

    public SoundPad getPad(int padId) {
        return this.pads.get(padId);
    }

    // 录制、播放时使用
    private void stopStream(int streamId) {
        // Without a recorder, only the first ActiveSound with this stream id is removed, along
        // with its volume history. With a recorder, the stop time is passed as that track's
        // offset.
        if (this.recorder == null) {
            List<ActiveSound> toRemove = new ArrayList();
            Iterator<ActiveSound> iterator = this.activeSounds.iterator();

            while (iterator.hasNext()) {
                ActiveSound sound = iterator.next();
                if (sound.getStreamId() == streamId) {
                    toRemove.add(sound);
                    break;
                }
            }

            this.activeSounds.removeAll(toRemove);
        } else {
            this.recorder.setTrackOffset(streamId, System.currentTimeMillis());
        }

    }

    private void trackSound(ActiveSound sound) {
        // Each non-looping sound added also prunes old ones, which keeps finished one-shots from
        // piling up; looping sounds stay until stopped.
        if (this.recorder == null) {
            this.activeSounds.add(sound);
            if (!sound.isLooping()) {
                this.pruneOldSounds();
            }
        } else {
            this.recorder.addTrack(sound);
        }

    }

    // 移除开始超过8秒的非循环音频
    private void pruneOldSounds() {
        // The nested loops skip looping sounds and those started 8000 ms ago or less. The rest are
        // collected and removed after iteration, because removing from the list mid-iteration
        // would break the iterator. Example: a one-shot started 9000 ms ago is removed, and one
        // started exactly 8000 ms ago stays.
        List<ActiveSound> toRemove = new ArrayList<>();
        Iterator<ActiveSound> iterator = this.activeSounds.iterator();

        while (true) {
            ActiveSound sound;
            do {
                do {
                    if (!iterator.hasNext()) {
                        this.activeSounds.removeAll(toRemove);
                        return;
                    }

                    sound = iterator.next();
                } while (sound.isLooping());
            } while (System.currentTimeMillis() - sound.getStartTime() <= 8000L);

            toRemove.add(sound);
        }
    }

    private void stopPadsOfType(SoundPad.PadType type) {
        // counter counts every pad of the type, playing or not, and the loop stops after the
        // sixth. init gives each type three pads, so all of them are reached.
        int counter = 0;
        Iterator<SoundPad> iterator = this.pads.values().iterator();

        while (iterator.hasNext()) {
            SoundPad pad = iterator.next();
            if (pad.getType() == type) {
                if (pad.getStreamId() != -1) {
                    this.soundPool.stop(pad.getStreamId());
                    this.stopStream(pad.getStreamId());
                    pad.setStreamId(-1);
                }

                ++counter;
                if (counter > 5) {
                    break;
                }
            }
        }

    }

    private boolean isExclusiveType(SoundPad.PadType type) {
        // Every type except synth and vocal, so pads of those two one-shot types may overlap.
        return type == SoundPad.PadType.TYPE_BASS || type == SoundPad.PadType.TYPE_DRUM || type == SoundPad.PadType.TYPE_LOOP || type == SoundPad.PadType.TYPE_LEAD || type == SoundPad.PadType.TYPE_MELODIC || type == SoundPad.PadType.TYPE_PERCISSION;
    }

    /**
     * True once init has run to its end, whether or not the samples have finished loading;
     * allLoaded is not consulted.
     */
    public boolean isReady() {
        // The pads check comes first, so loadedPaths is not read before init has filled pads.
        return this.pads != null && this.pads.size() > 0 && loadedPaths.size() == 2;
    }
}
