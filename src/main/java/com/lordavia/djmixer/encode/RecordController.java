/*
 * Tracks which stretches of each side's media were heard during a recording and passes them on for
 * mixing. startRecording stamps the start time, opens a segment for both sides and empties the
 * list. startRecordElement opens a segment holding its offset from that start and the player's
 * current position. pauseRecord or completeRecord closes it with an end position, appends it to
 * the shared list and calls AudioMixer.combineAsync with the whole list, the new segment and a
 * flag that is true for the left side. At most one open segment per side is held at a time.
 */
package com.lordavia.djmixer.encode;

import android.media.MediaPlayer;

import com.lordavia.djmixer.activity.PlayActivity;
import com.lordavia.djmixer.audio.AudioMixer;
import com.lordavia.minionscore.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *  RecordController 类用于记录、合并两侧播放的视频、音频
 */
public class RecordController {


    public static RecordController instance;
    private List<RecordElement> elements;
    /**
     * While false, pause and completion events are ignored, so segments opened during plain
     * playback are never stored.
     */
    private boolean recording;
    /**
     * Wall-clock milliseconds when recording began; segment insert times are measured from it.
     */
    private long startTime = 0;
    private String leftPath;
    private String rightPath;
    private RecordElement leftElement;
    private RecordElement rightElement;
    private RecordListener listener;

    public static RecordController getInstance() {
        if (instance == null) {
            instance = new RecordController();
        }
        return instance;
    }

    public void startRecording(MediaPlayer audioPlayer_left, MediaPlayer audioPlayer_right, String leftpath, String rightpath, RecordListener recordListener) {
        recording = true;
        this.listener = recordListener;

        LogUtils.debug("MediaPlayerpads MediaStartRecord leftpath == " + leftpath);

        // The start time is set before the two segments are opened, so their insert times come out
        // at or near 0.
        startTime = System.currentTimeMillis();

        startRecordElement(PlayActivity.Side.Left, audioPlayer_left, leftpath);
        startRecordElement(PlayActivity.Side.Right, audioPlayer_right, rightpath);

        // Emptying the list after opening the segments loses nothing, because open segments join
        // the list only when closed.
        if (elements == null) {
            elements = new ArrayList<>();
        } else {
            elements.clear();
        }
    }

    /**
     * Only clears the flag; a segment still open is not closed here, which is why
     * PlayerController.stop pauses both sides first.
     */
    public void stopRecording() {
        recording = false;
    }

    /**
     * 使用pause方法停止录制的片段进行正常处理
     * @param audioPlayer  被暂停的播放器
     */
    public void pauseRecord(PlayActivity.Side side, MediaPlayer audioPlayer) {
        if (!recording) return;

        switch (side) {
            case Left:
                if (leftElement == null) return;
                // The end is the player's position at pause, in milliseconds; e.g. a segment
                // opened 2000 ms into the recording that played from 5000 to 9000 ms is stored as
                // insert 2000, start 5000, end 9000.
                leftElement.setEndTime(audioPlayer.getCurrentPosition());
                LogUtils.debug("MediaPlayerRecord PauseRecord normal recordElement_left=" + leftElement.toString());
                // The segment joins the shared list before mixing, so combineAsync sees every
                // segment closed so far, including this one.
                elements.add(leftElement);
                AudioMixer.getInstance().combineAsync(elements, leftElement, true, new AudioMixer.DecodeFailListener(){

                    @Override
                    public void onDecodeFailed(String savepath) {
                        // Every closed segment forwards the path that failed to decode to the
                        // listener given to startRecording.
                        listener.onRecordSaved(savepath);
                    }
                });
                // Clearing the open segment makes a second pause or a completion for this side
                // return early instead of adding it twice.
                leftElement = null;
                break;
            case Right:
                if (rightElement == null) return;
                rightElement.setEndTime(audioPlayer.getCurrentPosition());
                elements.add(rightElement);
                LogUtils.debug("MediaPlayerRecord PauseRecord normal recordElement_right=" + rightElement.toString());
                AudioMixer.getInstance().combineAsync(elements, rightElement, false, new AudioMixer.DecodeFailListener() {
                    @Override
                    public void onDecodeFailed(String savepath) {
                        listener.onRecordSaved(savepath);
                    }
                });
                rightElement = null;
                break;
        }
    }

    /**
     * 播放器播放完时使用该方法进行处理音频
     *
     * @param side     侧
     * @param duration 播放完成的最后时间
     */
    public void completeRecord(PlayActivity.Side side, int duration) {
        if (!recording) return;

        switch (side) {
            case Left:
                if (leftElement == null) return;
                // At completion the end is the media duration, since the player has run to the
                // end.
                leftElement.setEndTime(duration);

                LogUtils.debug("MediaPlayerRecord PauseRecord complete recordElement_left=" + leftElement.toString());
                elements.add(leftElement);
                AudioMixer.getInstance().combineAsync(elements, leftElement, true, new AudioMixer.DecodeFailListener() {
                    @Override
                    public void onDecodeFailed(String savepath) {
                        listener.onRecordSaved(savepath);
                    }
                });
                leftElement = null;
                break;
            case Right:
                if (rightElement == null) return;
                rightElement.setEndTime(duration);

                LogUtils.debug("MediaPlayerRecord PauseRecord complete recordElement_right=" + rightElement.toString());
                elements.add(rightElement);
                AudioMixer.getInstance().combineAsync(elements, rightElement, false, new AudioMixer.DecodeFailListener() {
                    @Override
                    public void onDecodeFailed(String savepath) {
                        listener.onRecordSaved(savepath);
                    }
                });
                rightElement = null;
                break;
        }
    }

    /**
     * 播放片段的开始时间
     */
    public void startRecordElement(PlayActivity.Side side, MediaPlayer audioPlayer, String path) {
        // Any segment already open for the side is replaced without being closed; the insert time
        // is the milliseconds since startRecording, cast to int.
        long currentTime = System.currentTimeMillis();
        switch (side) {
            case Left:
                leftPath = path;
                leftElement = new RecordElement(leftPath, 0, 0, 0);

                leftElement.setPath(leftPath);
                leftElement.setInsertTime((int) (currentTime - startTime));
                // getCurrentPosition throws IllegalStateException in some player states; the
                // segment then starts at 0.
                try {
                    leftElement.setStartTime(audioPlayer.getCurrentPosition());
                } catch (IllegalStateException e) {
                    LogUtils.error("MediaPlayerRecord IllegalStateException left StartRecord " + e.toString());
                    leftElement.setStartTime(0);
                }
                LogUtils.debug("MediaPlayerRecord StartRecord element left == " + leftElement.toString());
                break;
            case Right:
                rightPath = path;
                rightElement = new RecordElement(rightPath, 0, 0, 0);

                rightElement.setPath(rightPath);
                rightElement.setInsertTime((int) (currentTime - startTime));
                try {
                    rightElement.setStartTime(audioPlayer.getCurrentPosition());
                } catch (IllegalStateException e) {
                    rightElement.setStartTime(0);
                    LogUtils.error("MediaPlayerRecord IllegalStateException right StartRecord " + e.toString());
                }
                LogUtils.debug("MediaPlayerRecord StartRecord element right == " + rightElement.toString());
                break;
        }
    }

    /**
     * The listener is set by startRecording and used by every segment closed afterwards.
     */
    public interface RecordListener {
        void onRecordSaved(String savepath); //片段解码失败时回调，参数为该片段的路径
    }
}
