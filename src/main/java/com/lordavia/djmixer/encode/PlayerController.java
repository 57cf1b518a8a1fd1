/*
 * Drives two playback sides, Left and Right, each either a MediaPlayer for audio or a VideoView
 * whose internal MediaPlayer is captured when it is prepared. The leftIsAudio and rightIsAudio
 * flags choose which object play, pause, isPlaying, setVolume and startRecording use for a side.
 * Every play opens a segment in RecordController and every pause or completion closes one, so the
 * recording follows what was heard. A single volume value works as a crossfader: the right side
 * gets it and the left side gets its complement.
 */
package com.lordavia.djmixer.encode;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.lordavia.djmixer.R;
import com.lordavia.djmixer.activity.PlayActivity;
import com.lordavia.minionscore.utils.LogUtils;

/**
 *  PlayerController 同时操作两个播放器即MediaPlayer、VideoView 进行播放、录制
 */
public class PlayerController {
    private VideoView leftVideoView;
    private VideoView rightVideoView;

    private PlayerListener listener;
    private String leftPath;
    private String rightPath;
    private MediaPlayer leftVideoPlayer;
    private MediaPlayer rightVideoPlayer;
    private MediaPlayer rightAudioPlayer;
    private MediaPlayer leftAudioPlayer;
    /**
     * True while the side is in audio mode; each prepared callback sets it again, so it reflects
     * the media most recently prepared for that side.
     */
    private boolean rightIsAudio = true;
    private boolean leftIsAudio = true;
    /**
     * Crossfader position from 0 to 1; only this one value is kept, and the left side's level is
     * derived as 1 minus it.
     */
    private float volume = 0.5f;
    private static PlayerController instance;
    /**
     * Static and overwritten by every getInstance call, so the Context from the latest caller is
     * the one used by MediaPlayer.create, MediaMetadataRetriever and Toast.
     */
    private static Context context;

    /**
     * Set when a video is loaded and cleared by its first prepared callback, so only that first
     * prepare may auto-start playback.
     */
    boolean leftVideoPending;
    boolean rightVideoPending;

    /**
     * Hands RecordController the player of each side's current mode and that side's current path;
     * those players give the start positions of the first two segments.
     */
    public void startRecording(RecordController.RecordListener recordListener) {
        RecordController.getInstance().startRecording(leftIsAudio ? leftAudioPlayer : leftVideoPlayer,
                rightIsAudio ? rightAudioPlayer : rightVideoPlayer, leftPath, rightPath, recordListener);
    }

    /**
     * Pauses both sides before ending the recording because pauseRecord returns early once
     * recording is false; in the opposite order the open segments would never be closed and mixed.
     */
    public void stop() {
        pause(PlayActivity.Side.Right);
        pause(PlayActivity.Side.Left);
        RecordController.getInstance().stopRecording();
    }

    /**
     * Same pauses as stop, but recording stays active, so later play calls open new segments.
     */
    public void pauseAll() {
        pause(PlayActivity.Side.Right);
        pause(PlayActivity.Side.Left);
    }

    public void setVolume(int value, boolean isSeekbar, PlayActivity.Side side) {
        // Percentage to fraction, e.g. value 30 gives 0.3, so the right side plays at 0.3 and the
        // left at 0.7; isSeekbar does not affect the result.
        volume = value / 100f;
        switch (side) {
            case Right:
                if (rightIsAudio) {
                    try {
                        if (rightAudioPlayer != null) {
                            rightAudioPlayer.setVolume(volume, volume);
                        }
                    } catch (Exception e) {
                        LogUtils.error("ControlVolume AudioPlayer_Right ", e);
                    }
                } else {
                    try {
                        if (rightVideoPlayer != null) {
                            LogUtils.debug("setVolume right");
                            rightVideoPlayer.setVolume(volume, volume);
                        }
                    } catch (Exception e) {
                        LogUtils.error("ControlVolume VideoPlayer_Right ", e);
                    }
                }
                break;
            case Left:
                // The left side always gets the complement, so a value of 50 plays both sides
                // equally and 0 or 100 silences one of them.
                if (leftIsAudio) {
                    try {
                        if (leftAudioPlayer != null) {
                            leftAudioPlayer.setVolume(1 - volume, 1 - volume);
                        }
                    } catch (Exception e) {
                        LogUtils.error("ControlVolume AudioPlayer_Left ", e);
                    }
                } else {
                    try {
                        if (leftVideoPlayer != null) {
                            LogUtils.debug("setVolume left");
                            leftVideoPlayer.setVolume(1 - volume, 1 - volume);
                        }
                    } catch (Exception e) {
                        LogUtils.error("ControlVolume VideoPlayer_Left ", e);
                    }
                }
                break;
        }
    }


    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Lazily creates the shared instance and stores the given Context on every call, even when the
     * instance already exists.
     */
    public static PlayerController getInstance(Context con) {
        if (instance == null) {
            instance = new PlayerController();
        }
        context = con;
        return instance;
    }

    /**
     * 加载音频
     * @param isplay   控制是否在加载完成后就播放
     */
    public void loadAudio(Uri uri, final boolean isplay, PlayActivity.Side side) {
        switch (side) {
            case Right:
                // Switching this side to audio: any video on it is paused, which closes its
                // segment while the side is still in video mode, and then hidden.
                if (rightVideoView!=null) {
                    pause(PlayActivity.Side.Right);
                    rightVideoView.setVisibility(View.GONE);
                }
                // A playing audio player is paused, closing its recording segment, before it is
                // reset and released below.
                if (rightAudioPlayer!=null&&rightAudioPlayer.isPlaying()) {
                    pause(PlayActivity.Side.Right);
                    rightAudioPlayer.reset();
                }
                if (rightAudioPlayer != null) {
                    rightAudioPlayer.release();
                    rightAudioPlayer = null;
                }
                //尝试根据路径创建播放器
                if (uri != null) {
                    // MediaPlayer.create returns null when the source cannot be opened; the path
                    // is stored first and replaced below if the fallback clip is used.
                    rightAudioPlayer = MediaPlayer.create(context, uri);
                    rightPath = uri.getPath();
                    if (rightAudioPlayer == null) { //如果创建播放器失败，提示出错
                        Toast.makeText(context, R.string.play_error, Toast.LENGTH_LONG).show();
                    }
                }
                // Fallback when no uri was given or creation failed: the bundled hey_now clip,
                // with its path taken from entry 0 of SoundPadManager's loaded paths.
                if (rightAudioPlayer == null) {
                    rightAudioPlayer = MediaPlayer.create(context, R.raw.hey_now);
                    rightPath = SoundPadManager.getInstance().getLoadedPaths().get(0);
                }

                // When prepared, the side is marked as audio, the stored volume is re-applied
                // through setVolume, and playback starts if isplay was requested.
                rightAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        rightAudioPlayer = mediaPlayer;
                        rightIsAudio = true;

                        // volume is kept as a fraction, so it is turned back into a percentage for
                        // setVolume, e.g. 0.3 becomes 30.
                        setVolume(Math.round(volume * 100), true, PlayActivity.Side.Right);

                        if (isplay) {
                            play(PlayActivity.Side.Right);
                        }
                    }
                });
                rightAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // On natural end the segment is closed at the media duration rather than a
                        // read position, and only then is the listener told.
                        RecordController.getInstance().completeRecord(PlayActivity.Side.Right, mediaPlayer.getDuration());
                        if (listener != null) {
                            listener.onRightFinished();
                        }
                    }
                });
                break;
            case Left:
                if (leftVideoView!=null) {
                    pause(PlayActivity.Side.Left);
                    leftVideoView.setVisibility(View.GONE);
                }
                if (leftAudioPlayer!=null&&leftAudioPlayer.isPlaying()) {
                    pause(PlayActivity.Side.Left);
                    leftAudioPlayer.reset();
                }
                if (leftAudioPlayer != null) {
                    leftAudioPlayer.release();
                    leftAudioPlayer = null;
                }
                if (uri != null) {
                    leftAudioPlayer = MediaPlayer.create(context, uri);
                    leftPath = uri.getPath();
                    if (leftAudioPlayer == null) { //如果创建播放器失败，提示出错
                        Toast.makeText(context, R.string.play_error, Toast.LENGTH_LONG).show();
                    }
                }
                // The left fallback uses the four_on_the_dancefloor clip and entry 1 of the loaded
                // paths.
                if (leftAudioPlayer == null) {
                    leftAudioPlayer = MediaPlayer.create(context, R.raw.four_on_the_dancefloor);
                    leftPath = SoundPadManager.getInstance().getLoadedPaths().get(1);
                    LogUtils.debug("MediaPlayerpads initplayer leftpath == " + leftPath);
                }

                leftAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        leftAudioPlayer = mediaPlayer;
                        leftIsAudio = true;

                        setVolume(Math.round(volume * 100), true, PlayActivity.Side.Left);

                        if (isplay) {
                            play(PlayActivity.Side.Left);
                        }
                    }
                });

                leftAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        RecordController.getInstance().completeRecord(PlayActivity.Side.Left, mediaPlayer.getDuration());
                        if (listener != null) {
                            listener.onLeftFinished();
                        }
                    }
                });
                break;
        }
    }

    /**
     * 加载视频
     * @param videoView 用于显示视频的控件
     */
    public void loadVideo(PlayActivity.Side side, VideoView videoView, Uri uri, final boolean isplay) {
        switch (side) {
            case Right:
                // The given view becomes this side's view and is shown; the side switches to video
                // mode only in the prepared callback below.
                rightVideoView = videoView;
                rightVideoView.setVisibility(View.VISIBLE);
                // Stops any audio on this side; pause acts on the mode set by rightIsAudio, so the
                // audio segment is closed only while the side is still in audio mode.
                if (rightAudioPlayer!=null&&rightAudioPlayer.isPlaying()) {
                    pause(PlayActivity.Side.Right);
                    rightAudioPlayer.reset();
                }
                // If the view is already playing an earlier video, it is paused and the previously
                // captured player reset before the new uri is set.
                if (rightVideoView!=null&&rightVideoView.isPlaying()) {
                    pause(PlayActivity.Side.Right);
                    rightVideoPlayer.reset();
                }
                // setVideoURI starts asynchronous preparation; the path is read from the uri right
                // after, so uri must not be null here.
                rightVideoView.setVideoURI(uri);
                rightPath = uri.getPath();

                centerVideo(rightVideoView, uri);
                rightVideoPending = true;
                rightVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        // The VideoView's internal MediaPlayer is kept so volume and recording
                        // positions can be read from it.
                        rightVideoPlayer = player;
                        rightIsAudio = false;

                        setVolume(Math.round(volume * 100), true, PlayActivity.Side.Right);
                        LogUtils.debug("MediaPlayerPads videoprepare isplay ==" + isplay);
                        // Auto-start happens only on the first prepare after this load; clearing
                        // the flag afterwards keeps later prepared callbacks on the same view from
                        // restarting playback.
                        if (isplay&&rightVideoPending) {
                            play(PlayActivity.Side.Right);
                        }
                        rightVideoPending = false;
                    }
                });
                rightVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        LogUtils.debug("complete right");
                        // Closes the open right segment at the full duration before notifying the
                        // listener.
                        RecordController.getInstance().completeRecord(PlayActivity.Side.Right, mediaPlayer.getDuration());
                        listener.onRightFinished();
                    }
                });
                break;

            case Left:
                // The left branch mirrors the right one, using the left fields and the left
                // completion callback.
                leftVideoView = videoView;
                leftVideoView.setVisibility(View.VISIBLE);
                if (leftAudioPlayer!=null&&leftAudioPlayer.isPlaying()) {
                    pause(PlayActivity.Side.Left);
                    leftAudioPlayer.reset();
                }
                if (leftVideoView!=null&&leftVideoView.isPlaying()) {
                    pause(PlayActivity.Side.Left);
                    leftVideoPlayer.reset();
                }
                leftVideoView.setVideoURI(uri);
                leftPath = uri.getPath();
                centerVideo(leftVideoView, uri);
                leftVideoPending=true;

                leftVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        leftVideoPlayer = player;
                        leftIsAudio = false;
                        LogUtils.debug("MediaPlayerPads videoprepare isplay ==" + isplay);
                        setVolume(Math.round(volume * 100), true, PlayActivity.Side.Left);
                        if (isplay&&leftVideoPending) {
                            play(PlayActivity.Side.Left);
                        }
                        leftVideoPending=false;
                    }
                });

                leftVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        LogUtils.debug("complete right");
                        RecordController.getInstance().completeRecord(PlayActivity.Side.Left, mediaPlayer.getDuration());
                        listener.onLeftFinished();
                    }
                });
                break;
        }
    }

    /**
     * 根据视频的长宽对类型进行处理，以便较好显示视频
     */
    private void centerVideo(VideoView videoView, Uri uri) {
        try {
            // Reads width and height metadata and, for a landscape video (width greater than
            // height, e.g. 1920 by 1080), makes the view fill its parent and centre in it; a
            // portrait video such as 720 by 1280 keeps its existing layout.
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(context, uri);
            String rotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            mmr.release();
            // Missing metadata makes Integer.valueOf throw, and that or any other exception lands
            // in the catch and leaves the layout unchanged.
            if (Integer.valueOf(width) > Integer.valueOf(height)) {
                // These are RelativeLayout params, so the view is expected to sit inside a
                // RelativeLayout.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                videoView.setLayoutParams(layoutParams);
            }
        } catch (Exception e) {
            // 无法读取视频信息时保持原有布局
        }
    }

    /**
     * Asks the object for the side's current mode: the audio MediaPlayer, or the VideoView itself
     * in video mode; a missing player or view counts as not playing.
     */
    public boolean isPlaying(PlayActivity.Side side) {
        switch (side) {
            case Right:
                if (rightIsAudio) {
                    if (rightAudioPlayer != null && rightAudioPlayer.isPlaying()) {
                        return true;
                    }
                } else {
                    if (rightVideoView != null && rightVideoView.isPlaying()) {
                        return true;
                    }
                }
                break;
            case Left:
                if (leftIsAudio) {
                    if (leftAudioPlayer != null && leftAudioPlayer.isPlaying()) {
                        return true;
                    }
                } else {
                    if (leftVideoView != null && leftVideoView.isPlaying()) {
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    /**
     * 播放指定侧
     */
    public void play(PlayActivity.Side side) {
        switch (side) {
            case Right:
                if (rightIsAudio) {
                    // The audio player is used without a null check, so loadAudio must have run
                    // for this side before play.
                    if (!rightAudioPlayer.isPlaying()) {
                        // Playback starts before the segment is opened, so the recorded start
                        // position is the player's position at the moment it starts.
                        rightAudioPlayer.start();
                        LogUtils.debug("MediaPlayerPads start audio right");
                        RecordController.getInstance().startRecordElement(side, rightAudioPlayer, rightPath);
                    }
                } else {
                    // In video mode the view's play state decides whether to start, and the
                    // segment reads its position from the MediaPlayer captured in the prepared
                    // callback.
                    if (rightVideoView!=null&&!rightVideoView.isPlaying()) {
                        rightVideoView.start();
                        LogUtils.debug("MediaPlayerPads start video right");
                        RecordController.getInstance().startRecordElement(side, rightVideoPlayer, rightPath);
                    }
                }
                break;
            case Left:
                if (leftIsAudio) {
                    if (!leftAudioPlayer.isPlaying()) {
                        leftAudioPlayer.start();
                        LogUtils.debug("MediaPlayerPads start audio Left");
                        RecordController.getInstance().startRecordElement(side, leftAudioPlayer, leftPath);
                    }
                } else {
                    if (leftVideoView!=null&&!leftVideoView.isPlaying()) {
                        leftVideoView.start();
                        LogUtils.debug("MediaPlayerPads start video Left");
                        RecordController.getInstance().startRecordElement(side, leftVideoPlayer, leftPath);
                    }
                }
                break;
        }
    }

    /**
     * 暂停指定侧
     */
    public void pause(PlayActivity.Side side) {
        // Only a side that is actually playing is paused and reported, so repeated pause calls
        // close each segment once; pauseRecord reads the position after the pause.
        switch (side) {
            case Right:
                if (rightIsAudio) {
                    if (rightAudioPlayer != null && rightAudioPlayer.isPlaying()) {
                        rightAudioPlayer.pause();
                        LogUtils.debug("MediaPlayerPads  pause audioright");
                        RecordController.getInstance().pauseRecord(side, rightAudioPlayer);
                    }
                } else {
                    if (rightVideoView != null && rightVideoView.isPlaying()) {
                        rightVideoView.pause();
                        LogUtils.debug("MediaPlayerPads  pause videoright");
                        RecordController.getInstance().pauseRecord(side, rightVideoPlayer);
                    }
                }
                break;
            case Left:
                if (leftIsAudio) {
                    if (leftAudioPlayer != null && leftAudioPlayer.isPlaying()) {
                        leftAudioPlayer.pause();
                        LogUtils.debug("MediaPlayerPads  pause audioleft");
                        RecordController.getInstance().pauseRecord(side, leftAudioPlayer);
                    }
                } else {
                    if (leftVideoView != null && leftVideoView.isPlaying()) {
                        leftVideoView.pause();
                        LogUtils.debug("MediaPlayerPads  pause videoleft");
                        RecordController.getInstance().pauseRecord(side, leftVideoPlayer);
                    }
                }
                break;
        }
    }


    /**
     * Receives end-of-media events for each side after that side's recording segment has been
     * closed.
     */
    public interface PlayerListener {
        void onLeftFinished();  //左侧播放器播放完成回调
        void onRightFinished(); //右侧播放器播放完成回调
    }
}
