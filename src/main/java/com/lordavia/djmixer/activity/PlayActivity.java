/*
 * Runs the two-deck mixing screen: each deck (Left or Right) takes a single audio file, a video,
 * or an ordered group of items picked in AudiosAct, while the shared PlayerController does the
 * playing and this class keeps buttons, spinning discs and panels in step. Pads on a two-page
 * pager and on the main layout trigger SoundPadManager sounds, with at most one selected pad per
 * group. Recording is a two-tap toggle: the first tap arms SoundPadManager, AudioMixer and
 * PlayerController and starts a 50 ms volume poll through PlayHandler; the second mixes everything
 * on a worker thread and hands the temp file back through PlayHandler to the save dialog on the UI
 * thread. A broadcast receiver reloads a deck's group when that group changes in the database.
 */
package com.lordavia.djmixer.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.lordavia.djmixer.R;
import com.lordavia.djmixer.adapter.AudioListAdapter;
import com.lordavia.djmixer.adapter.ViewPagerAdapter;
import com.lordavia.djmixer.application.MyApp;
import com.lordavia.djmixer.audio.AudioMixer;
import com.lordavia.djmixer.db.AudioGroupDao;
import com.lordavia.djmixer.db.DatabaseHelper;
import com.lordavia.djmixer.encode.DirectoryHelper;
import com.lordavia.djmixer.encode.MixRecorder;
import com.lordavia.djmixer.encode.PlayerController;
import com.lordavia.djmixer.encode.RecordController;
import com.lordavia.djmixer.encode.SoundPadManager;
import com.lordavia.djmixer.entiy.Audio;
import com.lordavia.djmixer.entiy.AudioGroup;
import com.lordavia.djmixer.entiy.VideoInfo;
import com.lordavia.djmixer.fragment.BottomExitDialogFragment;
import com.lordavia.djmixer.fragment.CombineProgressDialog;
import com.lordavia.djmixer.util.AppBroadcast;
import com.lordavia.djmixer.util.MediaQuery;
import com.lordavia.djmixer.util.StorageDirs;
import com.lordavia.djmixer.widget.AudioPickerDialog;
import com.lordavia.djmixer.widget.CirclePageIndicator;
import com.lordavia.djmixer.widget.ConfirmDeleteDialog;
import com.lordavia.djmixer.widget.PermissionDialog;
import com.lordavia.djmixer.widget.WrapContentLinearLayoutManager;
import com.lordavia.minionscore.utils.LogUtils;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every deck control, the record button and the settings and record-list buttons route through
 * onClick; the pads use padClickListener and the volume bar has its own listener.
 */
public class PlayActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read and cleared in onCreate: once something sets it to true, the next instance created
     * finishes at once without building its UI, and later instances start normally.
     */
    public static boolean exitRequested = false;

    /**
     * PlayHandler what codes; MSG_SAVE_COMPLETE carries the mixed temp file path in obj,
     * MSG_SAVE_FAILED carries nothing.
     */
    private static final int MSG_SAVE_COMPLETE = 3;
    /**
     * Request codes passed to AudiosAct; onActivityResult uses them alone to tell which deck the
     * picked item is for.
     */
    private static final int REQUEST_LEFT_AUDIO = 2001;
    private static final int REQUEST_RIGHT_AUDIO = 2002;
    /**
     * Posted once when recording starts, then re-posted by PlayHandler every 50 ms while recording
     * stays true.
     */
    private static final int MSG_VOLUME_POLL = 4;
    private static final int MSG_SAVE_FAILED = 5;

    /**
     * List moves to the next item of the deck's group when a track ends, wrapping to the first;
     * Single replays the same item. applyPanelPreset resets a deck to Single.
     */
    public enum PlayMode {
        List, Single
    }

    /**
     * Names a deck; every per-deck method switches on it to pick the left or right set of views,
     * adapter, group and mode.
     */
    public enum Side {
        Right, Left
    }

    // 右边

    private ImageView rightPlayPause;//直接播放
    private ImageView rightDisc;//正在播放的图片
    private ImageButton rightAddMusic;//加一首音乐
    private View rightPanel; // music effect layout
    private ImageButton rightModeButton;//播放模式 List/Single
    private RecyclerView rightRecycler;//音频列表组
    private VideoView rightVideo;
    private ImageButton rightEqButton;
    private View rightMovieScroll; // videolist panel
    private ImageButton rightShowMovieButton; // showmovie button to show
    // videolist scroll
    private boolean rightMovieHidden; // whether videolist scroll panel is hidden
    /**
     * Overlay icon on the video view, shown while the deck is stopped and hidden while its disc
     * spins.
     */
    private ImageView rightPlayOverlay;

    // 左边

    private ImageView leftPlayPause;
    private ImageView leftDisc;
    private ImageButton leftAddMusic;
    private View leftPanel; // music effect layout
    private ImageButton leftModeButton;
    private RecyclerView leftRecycler;
    private VideoView leftVideo;
    private ImageButton leftEqButton;
    private View leftMovieScroll; // videolist panel
    private boolean leftMovieHidden; // whether videolist scroll panel is hidden
    private ImageButton leftShowMovieButton; // showmovie button to show
    // videolist scroll
    private ImageView leftPlayOverlay;

    private ImageButton recordButton;//录制按钮
    /**
     * Its progress sets both deck volumes, and PlayHandler samples it every 50 ms while recording.
     */
    private SeekBar volumeSeekBar;
    private ImageButton settingButton;
    private ImageButton recordListButton;

    /**
     * Both decks start in Single mode, which matches the icon applyPanelPreset(…, 0) sets in
     * onCreate.
     */
    private PlayMode rightMode = PlayMode.Single;
    private PlayMode leftMode = PlayMode.Single;
    /**
     * Replaced in loadGroupList each time a non-empty group is loaded, and null before that, which
     * is why toggleEqPanel checks it for null.
     */
    private AudioListAdapter leftAdapter;
    private AudioListAdapter rightAdapter;
    /**
     * True between the start and stop taps of the record button; the volume poll stops re-posting
     * once it turns false.
     */
    private boolean recording;
    /**
     * Non-cancelable dialog shown while the recording is mixed; closed by PlayHandler on either
     * save message, or directly in onFailure.
     */
    private CombineProgressDialog savingDialog;
    /**
     * Set first thing in onDestroy so PlayHandler drops messages that arrive after teardown.
     */
    private boolean destroyed;

    private PlayHandler uiHandler;
    /**
     * On that path onDestroy leaves SoundPadManager unreleased.
     */
    private boolean finishing = false; // set when handing over to SplashActivity
    /**
     * The group each deck shows, or null once the deck holds a single file or video;
     * GroupUpdateReceiver only reloads decks whose group is non-null.
     */
    private AudioGroup leftGroup;
    private AudioGroup rightGroup;
    private GroupUpdateReceiver groupReceiver;

    /**
     * Looks up all deck views in activity_play, so it must run after setContentView; it also
     * builds the pad pages and registers the group receiver that onDestroy unregisters.
     */
    private void initViews() {
        //	右边
        //		播放\暂停
        rightPlayPause = this.findViewById(R.id.right_play_or_pause);
        rightDisc = this.findViewById(R.id.play2);
        //		添加音频（列表）
        rightAddMusic = this.findViewById(R.id.addMusic2);
        // 		music effect layout
        rightPanel = this.findViewById(R.id.eqScrollView2);
        //		播放模式（list/single）
        rightModeButton = this.findViewById(R.id.mbtn_musiclist_rightmode);
        //		音频列表
        rightRecycler = this.findViewById(R.id.recycle_list_right);
        // 		右面的电影窗口
        rightVideo = this.findViewById(R.id.surfaceview_right);
        //		均衡效果开关
        rightEqButton = this.findViewById(R.id.eq2);
        //		videolist panel
        rightMovieScroll = this.findViewById(R.id.Movie_ScrollView2);
        //		showmovie button to show videolist scroll
        rightShowMovieButton = this.findViewById(R.id.mbtn_showmovie_right);

        //		左边
        //		播放\暂停
        leftPlayPause = this.findViewById(R.id.left_play_or_pause);
        leftDisc = this.findViewById(R.id.play1);
        //		添加音频
        leftAddMusic = this.findViewById(R.id.addMusic1);
        //		music effect layout
        leftPanel = this.findViewById(R.id.eqScrollView1);
        //		播放模式（list/single）
        leftModeButton = this.findViewById(R.id.mbtn_musiclist_leftmode);
        //		音频列表
        leftRecycler = this.findViewById(R.id.recycle_list_left);
        //		均衡效果开
        leftEqButton = this.findViewById(R.id.eq1);
        //		videolist panel
        leftMovieScroll = this.findViewById(R.id.Movie_ScrollView1);
        //		showmovie button to show videolist scroll
        leftShowMovieButton = this.findViewById(R.id.mbtn_showmovie_left);
        leftVideo = this.findViewById(R.id.surfaceview_left);
        //surfaceview覆盖的发光图标
        leftPlayOverlay = this.findViewById(R.id.iv_videoplay_left);
        rightPlayOverlay = this.findViewById(R.id.iv_videoplay_right);

        //录制按钮
        recordButton = findViewById(R.id.mbtn_record);
        volumeSeekBar = findViewById(R.id.sbPlayerVolume);
        settingButton = findViewById(R.id.ivSetting);
        recordListButton = findViewById(R.id.record_list);

        // Pad setup needs the inflated activity layout too, because the synth and vocal pads are
        // looked up on it rather than on the pager pages.
        setupPadPages();
        registerGroupReceiver();

        // The video helper button is hidden when MyApp reports a non-Google channel.
        if (MyApp.isNotGoogleChannel()) {
            View videoHelperButton = findViewById(R.id.mbtn_videohelper);
            videoHelperButton.setVisibility(View.GONE);
        }
    }

    /**
     * Must follow initViews, since it uses the view fields that method fills.
     */
    private void bindClickListeners() {
        rightPlayPause.setOnClickListener(this);
        rightAddMusic.setOnClickListener(this);
        rightEqButton.setOnClickListener(this);
        rightModeButton.setOnClickListener(this);
        rightShowMovieButton.setOnClickListener(this);
        rightMovieScroll.setOnClickListener(this);

        leftPlayPause.setOnClickListener(this);
        leftAddMusic.setOnClickListener(this);
        leftEqButton.setOnClickListener(this);
        leftModeButton.setOnClickListener(this);
        leftShowMovieButton.setOnClickListener(this);
        leftMovieScroll.setOnClickListener(this);
        //录制按钮
        recordButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        recordListButton.setOnClickListener(this);
        // One bar sets both decks to the same progress and passes on whether the change came from
        // the user; no tracking-touch events are used.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                PlayerController.getInstance(PlayActivity.this).setVolume(progress, fromUser, Side.Right);
                PlayerController.getInstance(PlayActivity.this).setVolume(progress, fromUser, Side.Left);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


    }


    @Override
    protected void onDestroy() {
        // destroyed is raised before any teardown so a handler message racing with it is ignored.
        LogUtils.debug("onDestroy");
        destroyed = true;
        // When onCreate handed over to SplashActivity, SoundPadManager is not released here; in
        // every other case it is.
        if (!finishing) {
            SoundPadManager.getInstance().release();
        }
        // Both decks are paused through the shared controller so playback does not go on after the
        // screen is gone.
        PlayerController.getInstance(this).pauseAll();
        // groupReceiver is still null if onCreate returned before initViews, so it is only
        // unregistered when it was registered.
        if (groupReceiver != null) {
            AppBroadcast.unregister(groupReceiver);
        }
        super.onDestroy();
    }

    /**
     * Called once from initViews; listens for ACTION_GROUP_UPDATE through AppBroadcast's register
     * helper.
     */
    private void registerGroupReceiver() {
        groupReceiver = new GroupUpdateReceiver();
        AppBroadcast.register(groupReceiver, new IntentFilter(AppBroadcast.ACTION_GROUP_UPDATE));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A pending exit request is consumed here: clearing the flag means only this one launch is
        // cancelled.
        if (exitRequested) {
            exitRequested = false;
            finish();
            return;
        }

        // Without a ready pad engine this instance finishes, starts SplashActivity and skips all
        // setup; finishing tells onDestroy not to release SoundPadManager.
        if (!SoundPadManager.getInstance().isReady()) {
            finishing = true;
            finish();
            startActivity(new Intent(this, SplashActivity.class));
            LogUtils.debug("ElectronicMusicPads not init,start SplashActivity");
            return;
        }

        // Order matters: the layout must exist before initViews, and initViews must run before
        // bindClickListeners.
        setContentView(R.layout.activity_play);
        initViews();
        bindClickListeners();
        adContainer = findViewById(R.id.floatAd);
        showFloatAd(adContainer);

        //创建两个播放器
        PlayerController.getInstance(this).loadAudio(null, false, Side.Left);
        // Like the left deck above, the right one is loaded with a null source and no autoplay so
        // both players exist before any file is picked; the completion listener is then set once
        // for both.
        PlayerController.getInstance(this).loadAudio(null, false, Side.Right);
        //audio文件播放完成时的回调函数
        PlayerController.getInstance(this).setListener(playCompleteListener);
        // Both decks start in the empty preset, in Single mode, at volume 50.
        applyPanelPreset(PlayActivity.Side.Left, 0);
        applyPanelPreset(PlayActivity.Side.Right, 0);
        //修改声音
        PlayerController.getInstance(this).setVolume(50, true, Side.Left);
        PlayerController.getInstance(this).setVolume(50, true, Side.Right);

        // Created last; toggleRecording and combineAndSaveRecording post to it, and neither can
        // run before onCreate returns.
        uiHandler = new PlayHandler(this);
    }

    @Override
    protected void onPause() {
        // A deck is paused here only when its VideoView reports playing, so a deck holding plain
        // audio is not paused by this method.
        if (rightVideo.isPlaying()) {
            stopSpinAnimation(Side.Right);
            PlayerController.getInstance(PlayActivity.this).pause(Side.Right);
        }
        if (leftVideo.isPlaying()) {
            stopSpinAnimation(Side.Left);
            PlayerController.getInstance(PlayActivity.this).pause(Side.Left);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Any video still playing is paused on the VideoView itself and its disc stopped, so the
        // deck returns to the foreground idle.
        if (leftVideo.isPlaying()) {
            leftVideo.pause();
            LogUtils.debug("onResume left pause");
            stopSpinAnimation(Side.Left);
        }
        if (rightVideo.isPlaying()) {
            stopSpinAnimation(Side.Right);
            LogUtils.debug("onResume right pause");
            rightVideo.pause();
        }
        // If the storage hint is still open and the permission has since been granted (API 23 and
        // up), the hint is closed.
        if (permissionDialog != null && permissionDialog.isShowing() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                permissionDialog.dismiss();
            }
        }
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled only on the first key-down (repeat count 0): it closes the left EQ panel
        // if open, else the right one, else shows the exit dialog; the event is always consumed,
        // so Back never finishes the activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (leftPanel.getVisibility() == View.VISIBLE) {
                toggleEqPanel(Side.Left);
                return true;
            }
            if (rightPanel.getVisibility() == View.VISIBLE) {
                toggleEqPanel(Side.Right);
                return true;
            }
            showExitDialog();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shown through the platform FragmentManager under a fixed tag.
     */
    private void showExitDialog() {
        BottomExitDialogFragment exitDialog = new BottomExitDialogFragment();
        exitDialog.show(getFragmentManager(), "BottomExitDialogFragment");
    }

    @Override
    public void onClick(View v) {
        // Each case maps one view id to a deck action; the add-music, record and record-list
        // buttons first ask AndPermission for WRITE_EXTERNAL_STORAGE and show
        // showStoragePermissionHint when it is denied.
        switch (v.getId()) {
            case R.id.left_play_or_pause:
                togglePlayPause(Side.Left);
                break;
            case R.id.right_play_or_pause:
                togglePlayPause(Side.Right);
                break;

            case R.id.mbtn_musiclist_rightmode:
                //播放方式设置
                toggleListMode(Side.Right);
                break;
            case R.id.mbtn_musiclist_leftmode:
                toggleListMode(Side.Left);
                break;

            // The request code, not the picker activity, tells onActivityResult that this pick is
            // for the left deck.
            case R.id.addMusic1:
                //添加多个audio/video文件
                AndPermission.with(this)
                        .permission(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE         // 读写存储卡。
                        )
                        .callback(new PermissionListener() {
                            @Override
                            public void onSucceed(int requestCode, @NonNull List<String> grantedPermissions) {
                                // Successfully.
                                Intent i = new Intent(PlayActivity.this, AudiosAct.class);
                                startActivityForResult(i, REQUEST_LEFT_AUDIO);
                            }

                            @Override
                            public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                                // Failure.
                                showStoragePermissionHint();
                            }
                        }).start();
                break;
            case R.id.addMusic2:
                AndPermission.with(this)
                        .permission(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE         // 读写存储卡。
                        )
                        .callback(new PermissionListener() {
                            @Override
                            public void onSucceed(int requestCode, @NonNull List<String> grantedPermissions) {
                                // Successfully.
                                Intent i = new Intent(PlayActivity.this, AudiosAct.class);
                                startActivityForResult(i, REQUEST_RIGHT_AUDIO);
                            }

                            @Override
                            public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                                // Failure.
                                showStoragePermissionHint();
                            }
                        }).start();
                break;

            //均衡效果
            case R.id.eq2:
                toggleEqPanel(Side.Right);
                break;
            case R.id.eq1:
                toggleEqPanel(Side.Left);
                break;

            // The current hidden flag is passed by value; animateMoviePanel updates the field
            // itself.
            case R.id.mbtn_showmovie_left:
                animateMoviePanel(Side.Left, leftMovieHidden, leftMovieScroll);
                break;
            case R.id.mbtn_showmovie_right:
                animateMoviePanel(Side.Right, rightMovieHidden, rightMovieScroll);

            default:
                break;
            // Tapping the video panel toggles the deck the same way its play button does.
            case R.id.Movie_ScrollView1:
                togglePlayPause(Side.Left);
                break;
            case R.id.Movie_ScrollView2:
                togglePlayPause(Side.Right);
                break;
            // Demo tracks are copied on every granted tap, when starting and when stopping;
            // toggleRecording decides which of the two happens.
            case R.id.mbtn_record:
                AndPermission.with(this)
                        .permission(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE         // 读写存储卡。
                        )
                        .callback(new PermissionListener() {
                            @Override
                            public void onSucceed(int requestCode, @NonNull List<String> grantedPermissions) {
                                // Successfully.
                                SoundPadManager.getInstance().copyDemoTracks(PlayActivity.this);
                                toggleRecording();
                            }

                            @Override
                            public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                                // Failure.
                                showStoragePermissionHint();
                            }
                        }).start();
                break;
            case R.id.record_list:
                AndPermission.with(this)
                        .permission(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE         // 读写存储卡。
                        )
                        .callback(new PermissionListener() {
                            @Override
                            public void onSucceed(int requestCode, @NonNull List<String> grantedPermissions) {
                                // Successfully.
                                Intent i = new Intent(PlayActivity.this, RecordListActivity.class);
                                startActivity(i);
                            }

                            @Override
                            public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                                // Failure.
                                showStoragePermissionHint();
                            }
                        }).start();
                break;
            // Settings open without a permission check.
            case R.id.ivSetting:
                startActivity(new Intent(PlayActivity.this, SettingActivity.class));
                break;
        }
    }

    /**
     * Chooses stop or start from recording alone, so two taps always pair up as one recording.
     */
    private void toggleRecording() {
        if (recording) {
            // busy is raised first so the end-of-track callbacks ignore the decks being paused and
            // stopped below; it drops only after mixing ends on the worker thread, or in
            // onFailure.
            busy = true;
            showRecordIcon();
            clearAllPadSelection();
            PlayerController.getInstance(this).pause(Side.Right);
            PlayerController.getInstance(this).pause(Side.Left);
            stopSpinAnimation(PlayActivity.Side.Right);
            stopSpinAnimation(PlayActivity.Side.Left);

            AudioMixer.getInstance().logElapsedTime();

            // The decks are paused and their discs stopped before the controller is stopped, then
            // mixing starts; recording turns false last, which ends the volume poll at its next
            // tick.
            PlayerController.getInstance(this).stop();

            combineAndSaveRecording();

            recording = false;
        } else {
            // Start order: demo tracks copied, icon animated, pad recording started, AudioMixer
            // reset, deck recorder started, and only then the first volume sample posted, so
            // sampling begins after the mixer reset.
            SoundPadManager.getInstance().copyDemoTracks(this);
            showRecordingIcon();
            SoundPadManager.getInstance().startRecording();
            AudioMixer.getInstance().reset();

            // The deck recorder's listener only logs the path it reports.
            PlayerController.getInstance(this).startRecording(new RecordController.RecordListener() {
                @Override
                public void onRecordSaved(String filepath) {
                    LogUtils.debug("MediaPlayerPads error filepath == " + filepath);
                }
            });

            // A single message starts the loop, which then runs every 50 ms; a 10 second recording
            // gives about 200 samples, each progress/100, such as 0.5 for progress 50.
            Message msg = new Message();
            msg.what = MSG_VOLUME_POLL;
            uiHandler.sendMessage(msg);

            recording = true;
        }
    }

    /**
     * Shows a non-cancelable progress dialog, asks SoundPadManager for its recording, then on a
     * worker thread queues that file into AudioMixer and mixes all queued items with the sampled
     * volumes into a temp file. Results return to the UI thread only through uiHandler, because
     * the dialog and save picker are touched there.
     */
    private void combineAndSaveRecording() {
        LogUtils.debug("AudioCombineUtil 刚停止录音的时候的数据 size==" + AudioMixer.getInstance().getItems().size() + "===");
        savingDialog = new CombineProgressDialog();
        savingDialog.setCancelable(false);
        savingDialog.show(getFragmentManager(), "addialog");
        SoundPadManager.getInstance().startPlayback(new MixRecorder.RecordCallback() {
            @Override
            public void onSuccess(final String filepath) {
                LogUtils.debug("AudioCombineUtil filepath == " + filepath);
                MyApp.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {

                        AudioMixer.getInstance().queueFile(filepath);
                        LogUtils.debug("AudioCombineUtil.getinstance().getPcms()==" + AudioMixer.getInstance().getItems().toString());
                        // The path is the temp directory string with an underscore, the current
                        // time in milliseconds and .temp appended directly, with no separator: a
                        // directory /a/tmp at time 12345 gives /a/tmp_12345.temp.
                        String tmppath = StorageDirs.getTempDir(MyApp.getAppContext()) + "_" + System.currentTimeMillis() + ".temp";

                        try {
                            // Items and volumes come from the same AudioMixer instance, so they
                            // include the file queued just above and every sample the poll added.
                            AudioMixer.getInstance().mixToFile(AudioMixer.getInstance().getItems(), AudioMixer.getInstance().getVolumes(), tmppath);
                            Message msg = new Message();
                            msg.what = MSG_SAVE_COMPLETE;
                            msg.obj = tmppath;
                            uiHandler.sendMessage(msg);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The handler dismisses savingDialog and reports the failure.
                            uiHandler.sendEmptyMessage(MSG_SAVE_FAILED);
                        }
                        // busy is cleared on the worker thread whether the mix succeeded or
                        // failed, so end-of-track handling resumes either way.
                        busy = false;
                    }
                });

            }

            @Override
            public void onFailure() {
                // On failure, savingDialog is dismissed, busy is cleared and a toast is shown.
                savingDialog.dismissAllowingStateLoss();
                busy = false;
                Toast.makeText(PlayActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs on the UI thread after a successful mix; the picker ignores Back and outside taps, so
     * the user must either save or cancel.
     */
    private void saveRecordingAs(final String tmppath) {
        AudioPickerDialog picker = new AudioPickerDialog(this, getResources());
        picker.setCancelable(false);
        picker.setCanceledOnTouchOutside(false);
        // clearRecorder runs before the picker is shown, whichever choice the user makes.
        SoundPadManager.getInstance().clearRecorder();

        picker.setSaveNameListener(new AudioPickerDialog.SaveNameListener() {
            @Override
            public void onSave(String fileId, boolean isExists) {
                // The chosen id is joined to the save directory with the platform separator;
                // isExists is not consulted.
                String fullpath = (DirectoryHelper.getSaveAudiosPath(PlayActivity.this) + File.separator + fileId);
                try {
                    // transcodeFile returns the path actually written, and that path is the one
                    // registered in the media store and offered for deletion.
                    String mp3path = AudioMixer.getInstance().transcodeFile(fullpath, tmppath, false);
                    // The media store entry gets the mixer's start time and is marked as MP3.
                    MediaQuery.insertAudioFile(new File(mp3path), AudioMixer.getInstance().getStartTime(), MediaQuery.AudioFormat.MP3);
                    // After saving, a confirm dialog offers to delete the new file straight away;
                    // the success toast appears only when File.delete returns true.
                    ConfirmDeleteDialog confirmDelete = new ConfirmDeleteDialog(PlayActivity.this, 1, mp3path, new ConfirmDeleteDialog.ConfirmDeleteListener() {
                        @Override
                        public void onConfirm(String fileName) {
                            File file = new File(fileName);
                            if (file.delete()) {
                                String message = getResources().getString(R.string.delete_succeed, file.getName());
                                Toast.makeText(PlayActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    confirmDelete.setCanceledOnTouchOutside(false);
                    confirmDelete.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    confirmDelete.show();
                } catch (IOException e) {
                    // A transcoding or media-store failure ends with the save-failed toast and no
                    // delete dialog.
                    e.printStackTrace();
                    Toast.makeText(PlayActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancel() {
                // Cancelling the picker calls stopPlayback, pairing with the startPlayback call
                // made when mixing began.
                SoundPadManager.getInstance().stopPlayback();
            }
        });

        picker.show();

    }

    /**
     * The controller's playing state for the deck decides the branch, so the button image and disc
     * follow the player rather than a local flag.
     */
    private void togglePlayPause(Side side) {
        if (PlayerController.getInstance(this).isPlaying(side)) {
            LogUtils.debug("PlayOrPause  MediaPlayerPads.getInstance(this).isPlaying(positon)=="
                    + PlayerController.getInstance(this).isPlaying(side));
            PlayerController.getInstance(this).pause(side);
            if (side == Side.Left) {
                stopSpinAnimation(Side.Left);
            } else {
                stopSpinAnimation(Side.Right);
            }
        } else {
            PlayerController.getInstance(this).play(side);
            if (side == Side.Left) {
                startSpinAnimation(Side.Left);
            } else {
                startSpinAnimation(Side.Right);
            }
        }
    }

    /**
     * Opening or closing also tells the deck's adapter when one exists, shows the play-mode button
     * only while open, and marks the EQ button selected. The slide animation starts before the
     * visibility change, and an opened panel is brought to the front so it draws over the other
     * views.
     */
    private void toggleEqPanel(Side side) {
        switch (side) {
            case Left:
                if (leftPanel.getVisibility() == View.VISIBLE) {
                    if (leftAdapter != null) {
                        leftAdapter.setPanelOpen(false);
                    }
                    leftModeButton.setVisibility(View.GONE);
                    leftPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.left_out));
                    leftPanel.setVisibility(View.GONE);
                    findViewById(R.id.eq1).setSelected(false);
                } else {
                    if (leftAdapter != null) {
                        leftAdapter.setPanelOpen(true);
                    }
                    leftPanel.startAnimation(AnimationUtils.loadAnimation(PlayActivity.this, R.anim.left_in));
                    leftPanel.setVisibility(View.VISIBLE);
                    findViewById(R.id.eq1).setSelected(true);
                    leftModeButton.setVisibility(View.VISIBLE);
                    leftPanel.bringToFront();
                }
                break;
            case Right:
                if (rightPanel.getVisibility() == View.VISIBLE) {
                    if (rightAdapter != null) {
                        rightAdapter.setPanelOpen(false);
                    }
                    rightPanel.startAnimation(AnimationUtils.loadAnimation(PlayActivity.this, R.anim.right_out));
                    rightPanel.setVisibility(View.GONE);
                    findViewById(R.id.eq2).setSelected(false);
                    rightModeButton.setVisibility(View.GONE);
                } else {
                    if (rightAdapter != null) {
                        rightAdapter.setPanelOpen(true);
                    }
                    rightPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.right_in));
                    rightPanel.setVisibility(View.VISIBLE);
                    findViewById(R.id.eq2).setSelected(true);
                    rightModeButton.setVisibility(View.VISIBLE);
                    rightPanel.bringToFront();
                }
            default:
                break;
        }
    }

    /**
     * Only RESULT_OK is handled; a missing URI returns before super is called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_LEFT_AUDIO: {
                    // Defaults to 0 when the extra is absent, so such a result is taken as a
                    // single audio file; 1 means a group sent as JSON, 2 a video URI.
                    switch (data.getIntExtra("intent_audioorvideo", 0)) {
                        case 0:// not group ,only audio
                        {
                            Uri uri = data.getData();
                            if (uri != null) {
                                stopSpinAnimation(Side.Left);
                                applyPanelPreset(Side.Left, 0);
                                PlayerController.getInstance(this).loadAudio(uri, false, Side.Left);
                                // Clearing the group keeps GroupUpdateReceiver from reloading a
                                // deck that now holds a single file.
                                leftGroup = null;
                            } else {
                                return;
                            }
                            break;
                        }
                        case 1: {
                            applyPanelPreset(Side.Left, 1);
                            String groupJson = data.getStringExtra("intent_group");
                            // The group arrives as JSON parsed with fastjson; its item list is
                            // reversed in place before display, the same reversal
                            // GroupUpdateReceiver applies, so both paths show the same order.
                            AudioGroup audiogroup = JSON.parseObject(groupJson, AudioGroup.class);
                            Collections.reverse(audiogroup.getAudiolists());
                            loadGroupList(Side.Left, audiogroup);
                            leftGroup = audiogroup;
                            break;
                        }
                        case 2: {
                            Uri uri = data.getData();
                            if (uri != null) {
                                applyPanelPreset(Side.Left, 2);
                                //绑定资源数据
                                PlayerController.getInstance(this).loadVideo(Side.Left, leftVideo, uri, false);
                                leftGroup = null;
                            } else {
                                return;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case REQUEST_RIGHT_AUDIO: {
                    switch (data.getIntExtra("intent_audioorvideo", 0)) {
                        case 0://not group ,only audio
                        {
                            Uri uri = data.getData();
                            if (uri != null) {
                                stopSpinAnimation(PlayActivity.Side.Right);
                                applyPanelPreset(Side.Right, 0);
                                PlayerController.getInstance(this).loadAudio(uri, false, Side.Right);
                                rightGroup = null;
                            } else {
                                return;
                            }
                            break;
                        }
                        case 1: {
                            applyPanelPreset(PlayActivity.Side.Right, 1);
                            String groupJson = data.getStringExtra("intent_group");
                            AudioGroup audiogroup = JSON.parseObject(groupJson, AudioGroup.class);
                            Collections.reverse(audiogroup.getAudiolists());
                            loadGroupList(PlayActivity.Side.Right, audiogroup);
                            LogUtils.debug("MainActivity  " + audiogroup.toString());
                            rightGroup = audiogroup;
                            break;
                        }
                        case 2: {
                            Uri uri = data.getData();
                            if (uri != null) {
                                applyPanelPreset(PlayActivity.Side.Right, 2);
                                PlayerController.getInstance(this).loadVideo(Side.Right, rightVideo, uri,
                                        false);
                                rightGroup = null;
                            } else {
                                return;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
            }
        }
        // Reached for every result except the early returns on a missing URI.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null or empty list leaves the deck's adapter and RecyclerView as they were. Otherwise a
     * new adapter replaces the old one, the first item is loaded without autoplay and selected,
     * and tapping an item loads it with autoplay and starts the disc. The click listener keeps
     * this list, so each reload builds a new adapter rather than changing the old one.
     */
    private void loadGroupList(final PlayActivity.Side side, AudioGroup audiogroup) {
        final List<Object> audios = audiogroup.getAudiolists();
        switch (side) {
            case Left:
                if (audios != null && audios.size() > 0) {
                    leftAdapter = new AudioListAdapter(PlayActivity.this);
                    leftAdapter.setData(audios);
                    leftAdapter.setOnItemClickListener(new AudioListAdapter.OnItemClickListener() {

                        @Override
                        public void onItemClick(int position) {
                            playItem(audios.get(position), true, side);
                            startSpinAnimation(PlayActivity.Side.Left);
                        }
                    });
                    WrapContentLinearLayoutManager manager = new WrapContentLinearLayoutManager(PlayActivity.this);
                    manager.setOrientation(LinearLayoutManager.VERTICAL);
                    leftRecycler.setLayoutManager(manager);
                    leftRecycler.setAdapter(leftAdapter);
                    playItem(audios.get(0), false, side);
                    leftAdapter.setSelectedPosition(0);
                }
                break;
            case Right:
                if (audios != null && audios.size() > 0) {
                    rightAdapter = new AudioListAdapter(PlayActivity.this);
                    rightAdapter.setData(audios);
                    rightAdapter.setOnItemClickListener(new AudioListAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            playItem(audios.get(position), true, side);
                            startSpinAnimation(PlayActivity.Side.Right);
                        }
                    });
                    WrapContentLinearLayoutManager manager = new WrapContentLinearLayoutManager(PlayActivity.this);
                    manager.setOrientation(LinearLayoutManager.VERTICAL);
                    rightRecycler.setLayoutManager(manager);
                    rightRecycler.setAdapter(rightAdapter);
                    playItem(audios.get(0), false, side);
                    rightAdapter.setSelectedPosition(0);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Audio items hide the deck's video button and panel and go through loadAudio; any other
     * object is cast to VideoInfo and loaded into the deck's VideoView. autoPlay is passed
     * straight to the controller.
     */
    private void playItem(Object o, boolean autoPlay, Side side) {
        switch (side) {
            case Left:
                if (o instanceof Audio) {
                    Audio audio = (Audio) o;
                    leftShowMovieButton.setVisibility(View.GONE);
                    leftMovieScroll.setVisibility(View.GONE);
                    PlayerController.getInstance(this).loadAudio(Uri.parse(audio.getPath()), autoPlay, side);
                } else {
                    leftShowMovieButton.setVisibility(View.VISIBLE);
                    leftMovieScroll.setVisibility(View.VISIBLE);
                    VideoInfo vi = (VideoInfo) o;
                    PlayerController.getInstance(this).loadVideo(Side.Left, leftVideo, Uri.parse(vi.getFilepath()),
                            autoPlay);
                }
                break;
            case Right:
                if (o instanceof Audio) {
                    Audio audio = (Audio) o;
                    rightShowMovieButton.setVisibility(View.GONE);
                    rightMovieScroll.setVisibility(View.GONE);
                    PlayerController.getInstance(this).loadAudio(Uri.parse(audio.getPath()), autoPlay, side);
                } else {
                    rightShowMovieButton.setVisibility(View.VISIBLE);
                    rightMovieScroll.setVisibility(View.VISIBLE);
                    VideoInfo vi = (VideoInfo) o;
                    PlayerController.getInstance(this).loadVideo(Side.Right, rightVideo, Uri.parse(vi.getFilepath()),
                            autoPlay);
                }
                break;
            default:
                break;
        }

    }

    /**
     * isHidden is the deck's "hidden" flag. When it is true, the panel slides in from off-screen and
     * the flag becomes false. Otherwise the panel slides out and the flag becomes true.
     */
    private void animateMoviePanel(Side side, boolean isHidden, View view) {
        LogUtils.debug("animation  chuli");
        if (isHidden) {
            ObjectAnimator animator;
            if (side == Side.Right) {
                rightShowMovieButton.setSelected(true);
                // Panels slide from opposite edges: a 300 px wide right panel moves from
                // translationX 300 to 0, the left one from -300 to 0, each over 500 ms.
                animator = ObjectAnimator.ofFloat(view, "translationX", view.getWidth(), 0);
                rightMovieHidden = false;
                // Only a panel sliding in is brought to the front, so it draws above the deck
                // views.
                rightMovieScroll.bringToFront();
            } else {
                leftShowMovieButton.setSelected(true);
                animator = ObjectAnimator.ofFloat(view, "translationX", -view.getWidth(), 0);
                leftMovieHidden = false;
                leftMovieScroll.bringToFront();
            }
            animator.setDuration(500);
            animator.start();
        } else {
            ObjectAnimator anim;
            if (side == Side.Left) {
                leftShowMovieButton.setSelected(false);
                anim = ObjectAnimator.ofFloat(view, "translationX", 0, -view.getWidth());
                leftMovieHidden = true;
            } else {
                rightShowMovieButton.setSelected(false);
                LogUtils.debug("animation  goneright");
                anim = ObjectAnimator.ofFloat(view, "translationX", 0, view.getWidth());
                rightMovieHidden = true;
            }
            anim.setDuration(500);
            anim.start();
        }
    }

    /**
     * The rotation is loaded anew on each call and given a linear interpolator so the disc turns
     * at constant speed; the deck button switches to the pause image and the video overlay is
     * hidden.
     */
    private void startSpinAnimation(Side side) {
        Animation discRotate = AnimationUtils.loadAnimation(this, R.anim.cd_rotate);
        switch (side) {
            case Left:
                leftPlayPause.setImageResource(R.drawable.pause);
                discRotate.setInterpolator(new LinearInterpolator());
                leftDisc.startAnimation(discRotate);
                leftPlayOverlay.setVisibility(View.GONE);
                break;
            case Right:
                rightPlayPause.setImageResource(R.drawable.pause);
                discRotate.setInterpolator(new LinearInterpolator());
                rightDisc.startAnimation(discRotate);
                rightPlayOverlay.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Reverses startSpinAnimation: play image, disc animation cleared, overlay shown; on a deck
     * that is not spinning it just sets the same views again.
     */
    private void stopSpinAnimation(Side side) {
        switch (side) {
            case Left:
                leftPlayPause.setImageResource(R.drawable.play);
                leftDisc.clearAnimation();
                leftPlayOverlay.setVisibility(View.VISIBLE);
                break;
            case Right:
                rightPlayPause.setImageResource(R.drawable.play);
                rightDisc.clearAnimation();
                rightPlayOverlay.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Flips the deck between Single and List, updating the mode icon and showing a short toast
     * naming the new mode.
     */
    private void toggleListMode(Side side) {
        switch (side) {
            case Left:
                if (leftMode == PlayMode.Single) {
                    leftMode = PlayMode.List;
                    leftModeButton.setImageResource(R.drawable.icon_list_recycle);
                    Toast.makeText(this, R.string.listrecycle, Toast.LENGTH_SHORT).show();
                } else {
                    leftMode = PlayMode.Single;
                    leftModeButton.setImageResource(R.drawable.icon_single_recycle);
                    Toast.makeText(this, R.string.singglerecycle, Toast.LENGTH_SHORT).show();
                }
                break;
            case Right:
                if (rightMode == PlayMode.Single) {
                    rightMode = PlayMode.List;
                    rightModeButton.setImageResource(R.drawable.icon_list_recycle);
                    Toast.makeText(this, R.string.listrecycle, Toast.LENGTH_SHORT).show();
                } else {
                    rightMode = PlayMode.Single;
                    rightModeButton.setImageResource(R.drawable.icon_single_recycle);
                    Toast.makeText(this, R.string.singglerecycle, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets which deck controls show for the kind of source loaded: 0 for a single audio file or
     * nothing, 1 for a group with EQ panel and play-mode button, 2 for a video. Presets 0, 1 and 2
     * each reset the deck to Single mode and its icon; other values change nothing.
     */
    public void applyPanelPreset(Side side, int preset) {
        if (side == Side.Right) {
            switch (preset) {
                case 0: // empty
                    rightShowMovieButton.setVisibility(View.GONE);
                    rightMovieScroll.setVisibility(View.GONE);
                    rightEqButton.setVisibility(View.GONE);
                    rightPanel.setVisibility(View.GONE);
                    rightMode = PlayMode.Single;
                    rightModeButton.setImageResource(R.drawable.icon_single_recycle);
                    rightModeButton.setVisibility(View.GONE);
                    break;
                case 1: // eq and listview only
                    rightShowMovieButton.setVisibility(View.GONE);
                    rightEqButton.setVisibility(View.VISIBLE);
                    rightMovieScroll.setVisibility(View.GONE);
                    rightPanel.setVisibility(View.VISIBLE);
                    rightMode = PlayMode.Single;
                    rightModeButton.setImageResource(R.drawable.icon_single_recycle);
                    rightModeButton.setVisibility(View.VISIBLE);
                    break;
                case 2: // videolist only
                    rightMovieScroll.setVisibility(View.VISIBLE);
                    rightModeButton.setVisibility(View.GONE);
                    rightShowMovieButton.setVisibility(View.VISIBLE);
                    rightEqButton.setVisibility(View.GONE);
                    rightPanel.setVisibility(View.GONE);
                    rightMode = PlayMode.Single;
                    rightModeButton.setImageResource(R.drawable.icon_single_recycle);
                    rightModeButton.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        } else {
            switch (preset) {
                case 0: // empty
                    leftShowMovieButton.setVisibility(View.GONE);
                    leftMovieScroll.setVisibility(View.GONE);
                    leftEqButton.setVisibility(View.GONE);
                    leftPanel.setVisibility(View.GONE);
                    leftMode = PlayMode.Single;
                    leftModeButton.setImageResource(R.drawable.icon_single_recycle);
                    leftModeButton.setVisibility(View.GONE);
                    break;
                case 1: // eq and listview only
                    leftShowMovieButton.setVisibility(View.GONE);
                    leftMovieScroll.setVisibility(View.GONE);
                    leftEqButton.setVisibility(View.VISIBLE);
                    leftPanel.setVisibility(View.VISIBLE);
                    leftMode = PlayMode.Single;
                    leftModeButton.setImageResource(R.drawable.icon_single_recycle);
                    leftModeButton.setVisibility(View.VISIBLE);
                    break;
                case 2: // videolist only
                    leftMovieScroll.setVisibility(View.VISIBLE);
                    leftShowMovieButton.setVisibility(View.VISIBLE);
                    leftEqButton.setVisibility(View.GONE);
                    leftPanel.setVisibility(View.GONE);
                    leftMode = PlayMode.Single;
                    leftModeButton.setImageResource(R.drawable.icon_single_recycle);
                    leftModeButton.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Filled in onCreate and handed to showFloatAd.
     */
    ViewGroup adContainer;
    /**
     * Kept so showStoragePermissionHint does not stack dialogs and onResume can close the hint
     * once permission is granted.
     */
    PermissionDialog permissionDialog;

    // When a deck finishes, plays the next list item in list mode or repeats the current one in single mode
    private PlayerController.PlayerListener playCompleteListener = new PlayerController.PlayerListener() {

        // Only List mode reads rightAdapter here; it is the group mode that applyPanelPreset 1 and
        // loadGroupList set up.
        @Override
        public void onRightFinished() {
            // While a recording is being stopped and mixed, finished tracks are ignored so no deck
            // restarts.
            if (busy) {
                return;
            }
            LogUtils.debug("OnCompleteListener RightComplete");
            switch (rightMode) {
                case List:
                    // List mode wraps: with three items, position 2 moves to 0 and position 0 to
                    // 1; the adapter's selection moves before the next item autoplays.
                    int pos = rightAdapter.getSelectedPosition();
                    int nextpos;
                    if (pos == rightAdapter.getData().size() - 1) {
                        nextpos = 0;
                    } else {
                        nextpos = pos + 1;
                    }
                    rightAdapter.setSelectedPosition(nextpos);
                    playItem(rightAdapter.getData().get(nextpos), true, Side.Right); // autoplay next
                    break;
                case Single:
                    // Single mode plays the item already loaded on the deck again.
                    PlayerController.getInstance(PlayActivity.this).play(Side.Right);
                default:
                    break;
            }
        }

        // Same rules as onRightFinished, using the left deck's mode and adapter.
        @Override
        public void onLeftFinished() {
            if (busy) {
                return;
            }
            LogUtils.debug("OnCompleteListener LeftComplete");
            switch (leftMode) {
                case List:
                    int pos = leftAdapter.getSelectedPosition();
                    int nextpos;
                    if (pos == leftAdapter.getData().size() - 1) {
                        nextpos = 0;
                    } else {
                        nextpos = pos + 1;
                    }
                    leftAdapter.setSelectedPosition(nextpos);
                    playItem(leftAdapter.getData().get(nextpos), true, Side.Left); // autoplay next
                    break;
                case Single:
                    PlayerController.getInstance(PlayActivity.this).play(Side.Left);
                default:
                    break;
            }
        }

    };

    /**
     * Holds the activity through a SoftReference so queued messages do not keep it strongly
     * reachable; a message is ignored once the reference is cleared or destroyed is set.
     */
    private static class PlayHandler extends Handler {
        private SoftReference<PlayActivity> activityRef;

        private PlayHandler(PlayActivity activity) {
            activityRef = new SoftReference<PlayActivity>(activity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // Work is done here after super, so any Runnable or handleMessage for the message
            // still runs first.
            super.dispatchMessage(msg);
            PlayActivity activity = activityRef.get();
            if (activity != null && !activity.destroyed) {
                switch (msg.what) {
                    case MSG_SAVE_COMPLETE:
                        String tmppath = (String) msg.obj;
                        // Dismissing with state loss allowed lets the dialog close even after the
                        // activity state was saved.
                        activity.savingDialog.dismissAllowingStateLoss();
                        activity.saveRecordingAs(tmppath);
                        break;
                    case MSG_SAVE_FAILED:
                        activity.savingDialog.dismissAllowingStateLoss();
                        Toast.makeText(activity, R.string.save_failed, Toast.LENGTH_SHORT).show();
                        break;
                    case MSG_VOLUME_POLL:
                        // Progress is divided by 100, so progress 50 adds a sample of 0.5; the
                        // next poll is queued only while recording is still true.
                        AudioMixer.getInstance().addVolume(activity.volumeSeekBar.getProgress() / 100f);
                        if (activity.recording) {
                            this.sendEmptyMessageDelayed(msg.what, 50);
                        }
                        break;
                    default:
                        // Any other what value is re-posted as an empty message after 150 ms.
                        this.sendEmptyMessageDelayed(msg.what, 150);
                        break;
                }
            }
        }

    }

    /**
     * Raised in toggleRecording when a recording stops and lowered after mixing; read by the
     * end-of-track listener.
     */
    boolean busy = false;

    private List<View> leftDrumPads = new ArrayList<View>();
    private List<View> drumPads = new ArrayList<View>();
    private List<View> loopPads = new ArrayList<View>();
    private List<View> synthPads = new ArrayList<View>();
    private List<View> bassPads = new ArrayList<View>();
    private List<View> unusedPads = new ArrayList<View>();
    private List<View> leadPads = new ArrayList<View>();
    private List<View> vocalPads = new ArrayList<View>();
    private List<View> extraPads = new ArrayList<View>();

    /**
     * Groups inside which at most one pad is shown selected; synth and vocal pads are listed too,
     * but padClickListener never selects them.
     */
    private List<List<View>> allPadGroups = new ArrayList<List<View>>();

    /**
     * A selected pad is stopped and deselected. Otherwise synth and vocal pads share one 200 ms
     * debounce window: taps at 1000 ms and 1150 ms play once, a third at 1250 ms plays again. They
     * fire on each accepted tap without becoming selected, while any other pad plays, deselects
     * the rest of its group and becomes selected.
     */
    private View.OnClickListener padClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.isSelected()) {
                SoundPadManager.getInstance().stopPad(v.getId());
                v.setSelected(false);
            } else {
                if (synthPads.contains(v) || vocalPads.contains(v)) {
                    // Some pads does not support multiple tapping
                    long currentMillis = System.currentTimeMillis();
                    if (currentMillis - lastPadClickTime < 200) {
                        return;
                    } else {
                        lastPadClickTime = currentMillis;
                    }
                }
                SoundPadManager.getInstance().play(v.getId());
                if (!synthPads.contains(v) && !vocalPads.contains(v)) {
                    clearPadGroupSelection(v);
                    v.setSelected(true);
                }
            }
        }
    };

    private ViewPager padPager;
    /**
     * Time of the last accepted synth or vocal tap; 0 lets the first tap through.
     */
    private long lastPadClickTime = 0;

    /**
     * Builds a two-page pager, drum page first and lead page second, with a dot indicator, then
     * gathers each pad group from the page or activity view that holds it, gives every pad
     * padClickListener and adds the group to allPadGroups.
     */
    private void setupPadPages() {
        padPager = findViewById(R.id.leftPad);
        LayoutInflater layoutInflater = getLayoutInflater();
        View drumView = layoutInflater.inflate(R.layout.layout_pads_drum, null);
        View leadView = layoutInflater.inflate(R.layout.layout_pads_lead, null);

        List<View> views = new ArrayList<View>();
        views.add(drumView);
        views.add(leadView);

        ViewPagerAdapter vpAdapter = new ViewPagerAdapter(views);
        padPager.setAdapter(vpAdapter);
        padPager.setCurrentItem(0);
        padPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        CirclePageIndicator indicator = findViewById(R.id.leftPadIndicator);
        indicator.setViewPager(padPager);

        leftDrumPads.add(drumView.findViewById(R.id.bass3));
        leftDrumPads.add(drumView.findViewById(R.id.bass4));
        leftDrumPads.add(drumView.findViewById(R.id.bass5));
        for (View pad : leftDrumPads) {
            pad.setOnClickListener(padClickListener);
        }
        allPadGroups.add(leftDrumPads);

        drumPads.add(drumView.findViewById(R.id.drum0));
        drumPads.add(drumView.findViewById(R.id.drum1));
        drumPads.add(drumView.findViewById(R.id.drum2));
        for (View pad : drumPads) {
            pad.setOnClickListener(padClickListener);
        }
        allPadGroups.add(drumPads);

        loopPads.add(leadView.findViewById(R.id.loop3));
        loopPads.add(leadView.findViewById(R.id.loop4));
        loopPads.add(leadView.findViewById(R.id.loop5));
        for (View pad : loopPads) {
            pad.setOnClickListener(padClickListener);
        }
        allPadGroups.add(loopPads);

        // Synth and vocal pads are looked up on the activity layout, not on an inflated page.
        synthPads.add(findViewById(R.id.synth3));
        synthPads.add(findViewById(R.id.synth4));
        synthPads.add(findViewById(R.id.synth5));
        for (View pad : synthPads) {
            pad.setOnClickListener(padClickListener);
        }
        allPadGroups.add(synthPads);

        leadPads.add(leadView.findViewById(R.id.lead0));
        leadPads.add(leadView.findViewById(R.id.lead1));
        leadPads.add(leadView.findViewById(R.id.lead2));
        for (View pad : leadPads) {
            pad.setOnClickListener(padClickListener);
        }
        allPadGroups.add(leadPads);

        vocalPads.add(findViewById(R.id.vocal0));
        vocalPads.add(findViewById(R.id.vocal1));
        vocalPads.add(findViewById(R.id.vocal2));
        for (View pad : vocalPads) {
            pad.setOnClickListener(padClickListener);
        }
        allPadGroups.add(vocalPads);
    }

    /**
     * Deselects every pad of the first group containing the view; a view in no group changes
     * nothing.
     */
    private void clearPadGroupSelection(View view) {
        for (List<View> padGroup : allPadGroups) {
            if (padGroup.contains(view)) {
                for (View pad : padGroup) {
                    pad.setSelected(false);
                }
                break;
            }
        }
    }

    /**
     * Called when a recording stops, so no pad stays highlighted.
     */
    private void clearAllPadSelection() {
        for (List<View> padGroup : allPadGroups) {
            for (View pad : padGroup) {
                pad.setSelected(false);
            }
        }
    }

    /**
     * recording_icon must be an animation-list drawable, since it is cast to AnimationDrawable and
     * started.
     */
    private void showRecordingIcon() {
        recordButton.setImageResource(R.drawable.recording_icon);
        AnimationDrawable recordingAnimation = (AnimationDrawable) recordButton.getDrawable();
        recordingAnimation.start();
    }

    /**
     * Setting the plain image replaces the animated drawable shown while recording.
     */
    private void showRecordIcon() {
        recordButton.setImageResource(R.drawable.record);
    }

    /**
     * Does nothing while a hint is already showing; otherwise builds a new dialog whose text is
     * the storage-permission description parsed as HTML. Its confirm and cancel callbacks do
     * nothing here.
     */
    private void showStoragePermissionHint() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }
        permissionDialog = new PermissionDialog(this);
        permissionDialog.setMessage(Html.fromHtml(getString(R.string.desc_write_external_storage)));
        permissionDialog.setListener(new PermissionDialog.PermissionHintListener() {
            @Override
            public void onConfirm() {
            }

            @Override
            public void onCancel() {
            }
        });
        permissionDialog.show();
    }

    /**
     * For each deck showing a group, compares the group name with intent_groupname; on a match it
     * reloads the group by id from the database, reverses its list as onActivityResult does,
     * rebuilds the deck list, which loads the first item without autoplay, and resets the disc to
     * stopped.
     */
    class GroupUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DatabaseHelper helper = DatabaseHelper.getInstance(PlayActivity.this);
            AudioGroupDao dao = new AudioGroupDao(helper);
            LogUtils.debug("GroupUpdateBroadCast receiver update");
            if (leftGroup != null) {
                if (leftGroup.getGroup_name().equals(intent.getStringExtra("intent_groupname"))) {
                    AudioGroup audiogroup = dao.findById(leftGroup.getId());
                    Collections.reverse(audiogroup.getAudiolists());
                    loadGroupList(PlayActivity.Side.Left, audiogroup);
                    stopSpinAnimation(Side.Left);
                }
            }
            if (rightGroup != null) {
                if (rightGroup.getGroup_name().equals(intent.getStringExtra("intent_groupname"))) {
                    AudioGroup audiogroup = dao.findById(rightGroup.getId());
                    Collections.reverse(audiogroup.getAudiolists());
                    loadGroupList(PlayActivity.Side.Right, audiogroup);
                    stopSpinAnimation(Side.Right);
                }
            }
        }

    }

}
