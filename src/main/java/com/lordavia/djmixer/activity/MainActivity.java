/*
 * Runs a two-deck mixing screen with sound pads, records what the user plays, and mixes the
 * recording into a file the user can save. onCreate either finishes at once (when the static flag
 * is set or the pad manager is not ready) or binds the views, loads both decks through
 * PlayerController and registers the broadcast receivers. A recording session starts in
 * toggleRecording, which sets the shared recording flag, starts the pad and optional mic
 * recorders, and starts MessageHandler's 50 ms loop that copies the slider volume into AudioMixer.
 * While recording, every deck play or pause goes through onMediaPlayerRecord, which opens or
 * closes a RecordElement timed against recordStartTime and queues closed segments in records and
 * AudioMixer. Stopping flushes the open segments and calls combineAndSave, whose background mix
 * reports back through handler codes 3 or 5 before showSaveDialog stores the file.
 */
package com.lordavia.djmixer.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.lordavia.common.market.MarketLauncher;
import com.lordavia.djmixer.AppConstants;
import com.lordavia.djmixer.R;
import com.lordavia.djmixer.adapter.AudioListAdapter;
import com.lordavia.djmixer.adapter.ViewPagerAdapter;
import com.lordavia.djmixer.application.MyApp;
import com.lordavia.djmixer.audio.AudioMixer;
import com.lordavia.djmixer.audio.Mp3Recorder;
import com.lordavia.djmixer.db.AudioGroupDao;
import com.lordavia.djmixer.db.DatabaseHelper;
import com.lordavia.djmixer.fragment.CombineProgressDialog;
import com.lordavia.djmixer.fragment.BottomExitDialogFragment;
import com.lordavia.djmixer.dialog.MicRecordDialog;
import com.lordavia.djmixer.encode.DirectoryHelper;
import com.lordavia.djmixer.encode.MixRecorder;
import com.lordavia.djmixer.encode.PcmData;
import com.lordavia.djmixer.encode.PlayerController;
import com.lordavia.djmixer.encode.RecordElement;
import com.lordavia.djmixer.encode.SoundPadManager;
import com.lordavia.djmixer.entiy.AudioGroup;
import com.lordavia.djmixer.util.AppBroadcast;
import com.lordavia.djmixer.util.MediaQuery;
import com.lordavia.djmixer.util.StorageDirs;
import com.lordavia.djmixer.widget.AudioPickerDialog;
import com.lordavia.djmixer.widget.CirclePageIndicator;
import com.lordavia.djmixer.widget.ConfirmDeleteDialog;
import com.lordavia.djmixer.widget.PermissionDialog;
import com.lordavia.djmixer.widget.RateDialog;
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
 * 主视图
 */
@Deprecated
public class MainActivity extends BaseActivity implements View.OnClickListener, MicRecordDialog.MicRecordListener {
	/**
	 * The constants below share one number space with MessageHandler's codes 1, 2, 3 and 5;
	 * STATE_RECORDING (4) is posted by toggleRecording as the volume-sync message, so any new
	 * handler code must avoid 4.
	 */
	private static final int STATE_STOPPED = 1;
	private static final int STATE_PLAYING = 2;
	private static final int STATE_PAUSED = 3;
	private static final int STATE_RECORDING = 4;
	/**
	 * Static, so it outlives any single instance; onCreate resets it to false before finishing,
	 * which means one set flag suppresses exactly one creation.
	 */
	public static boolean finishOnCreate = false;
	/**
	 * 日志标签
	 */
	private static final String TAG = "MainActivity";

	/**
	 * Request codes given to startActivityForResult when opening AudiosAct; onActivityResult uses
	 * them to route the picked track to the left or right deck.
	 */
	private static final int REQUEST_LEFT_AUDIO = 1;
	private static final int REQUEST_RIGHT_AUDIO = 2;
	/**
	 * 单曲循环
	 */
	private static final int MODE_SINGLE = 1;
	/**
	 * 列表循环
	 */
	private static final int MODE_LIST = 2;

	/**
	 * 当前播放音量
	 */
	private float volume = 0.5f;

	/**
	 * 两个罗盘
	 */
	private ImageView leftCdImage, rightCdImage;

	/**
	 * 两个CD播放器当前正在播放的播放图标
	 */
	private ImageView leftPlayOrPauseView, rightPlayOrPauseView;

	/**
	 * 各组电子鼓Pads
	 */
	private List<View> bassPads = new ArrayList<>(), drumPads = new ArrayList<>(),
			loopPads = new ArrayList<>(), synthPads = new ArrayList<>()
			, spareViewsA = new ArrayList<>()
			, spareViewsB = new ArrayList<>()
			, leadPads = new ArrayList<>()
			//人声
			, vocalPads = new ArrayList<>()
			, spareViewsC = new ArrayList<>();
	/**
	 * 所有鼓组合
	 */
	private List<List<View>> allPadGroups = new ArrayList<>();

	private ImageView spareImageLeft;
	private ImageView spareImageRight;

	private Equalizer leftEqualizer;
	private Equalizer rightEqualizer;

	/**
	 * 左右均衡器面板
	 */
	private View leftEqView, rightEqView;
	/**
	 * 左右视频展示区域
	 */
	private View leftMovieView, rightMovieView;
	/**
	 * 用于控制左右视频暂停的时候显示的暂停标志
	 */
	private ImageView leftVideoPlayIcon, rightVideoPlayIcon;
	/**
	 * 右侧视频显示切换按钮、左侧视频显示切换按钮、录音按钮、录音列表按钮、左侧播放模式按钮、右侧播放模式按钮
	 */
	private ImageButton rightMovieToggle, leftMovieToggle, recordButton,
			recordListButton, leftModeButton, rightModeButton;

	/**
	 * Progress runs from 0 to 100 and is read as progress / 100f. onProgressChanged reads it to
	 * set the deck volumes, and the recording loop reads it to set the mixer volume.
	 */
	private SeekBar volumeSeekBar;
	/**
	 * 右侧音频播放器
	 */
	private MediaPlayer rightPlayer;
	/**
	 * 左侧播放器的播放器用于视频
	 */
	private MediaPlayer leftVideoPlayer;
	/**
	 * 右侧播放器的播放器用于视频
	 */
	private MediaPlayer rightVideoPlayer;
	/**
	 * 左侧音频播放器
	 */
	private MediaPlayer leftPlayer;
	/**
	 * 视频播放的两个容器
	 */
	private VideoView leftVideoView, rightVideoView;
	/**
	 * 左侧是否为视频播放
	 */
	private boolean leftIsVideo = false;
	/**
	 * 右侧是否为视频播放
	 */
	private boolean rightIsVideo = false;
	/**
	 * 是否正在录音
	 */
	private boolean recording = false;
	/**
	 * 左侧列表播放模式
	 */
	private int leftRecycleMode;
	/**
	 * 右侧列表播放模式
	 */
	private int rightRecycleMode;
	/**
	 * 左侧被选择的音乐的路径
	 */
	private String leftAudioPath;
	/**
	 * 右侧被选择的音乐的路径
	 */
	private String rightAudioPath;

	/**
	 * The segment each deck has open during a recording. It is non-null from a play event until
	 * the matching pause event and is reset to null after being queued, so a second pause without
	 * a new play returns early.
	 */
	private RecordElement leftRecord;
	private RecordElement rightRecord;
	/**
	 * 录音开始的时间
	 */
	private long recordStartTime = 0L;
	/**
	 * Created lazily on the first recording start and cleared on every later start.
	 * onMediaPlayerRecord touches it only while recording is true, and by then it exists.
	 */
	private List<RecordElement> records;

	/**
	 * 录音播放时的显示列表
	 */
	private RecyclerView leftList, rightList;
	private MicRecordDialog recordDialog;
	private boolean extraFlag;
	/**
	 * Set from the picker's JSON when a group was chosen and set to null for single files or
	 * video; GroupUpdateReceiver matches broadcasts against these by group name.
	 */
	private AudioGroup leftGroup;
	private AudioGroup rightGroup;

	/**
	 * 是否因跳转到启动页而退出
	 */
	private boolean finishing = false;
	/**
	 * Activity 是否已销毁
	 */
	private boolean destroyed = false;

	PermissionDialog permissionDialog;
	/**
	 * Null-checked everywhere they are used, because the shown code never assigns them.
	 */
	AudioListAdapter rightListAdapter;
	AudioListAdapter leftListAdapter;
	boolean firstFlag;
	boolean secondFlag;

	/**
	 * 处理淡入淡出、录音音量同步及保存对话框的消息
	 */
	private MessageHandler handler;
	/**
	 * Main-thread handler. Code 1 fades toward the left deck, code 2 toward the right, code 3
	 * opens the save dialog for a mixed temp file, code 4 syncs the mixer volume while
	 * recording, and code 5 reports a failed mix.
	 */
	private static class MessageHandler extends Handler {

		/**
		 * A SoftReference, so queued messages do not hold the activity strongly; once it is
		 * cleared, dispatchMessage returns without acting.
		 */
		private SoftReference<MainActivity> activityRef;

		private MessageHandler(MainActivity activity) {
			activityRef = new SoftReference<MainActivity>(activity);
		}

		/**
		 * Overrides dispatchMessage rather than handleMessage. super runs first, so any Runnable
		 * or callback attached to the message is still handled, and then the switch below handles
		 * the numeric code.
		 */
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			MainActivity activity = activityRef.get();
			//Activity 已销毁时不再处理
			if (activity == null || activity.destroyed){
				return;
			}
			switch (msg.what) {
				// obj carries the temp mix path posted by combineAndSave's worker. The progress
				// dialog is closed before the save dialog opens, and dismissAllowingStateLoss
				// avoids the exception a plain dismiss throws after the state has been saved.
				case 3:
					String tempFilePath = (String)msg.obj;
					activity.combineDialog.dismissAllowingStateLoss();
					activity.showSaveDialog(tempFilePath);
					//保存
					return;
				// Posted when mixToFile throws IOException; the progress dialog is closed and no
				// save dialog is shown.
				case 5:
					activity.combineDialog.dismissAllowingStateLoss();
					Toast.makeText(activity, R.string.save_failed, Toast.LENGTH_SHORT).show();
					return;
				// Copies the slider into the mixer, for example progress 70 becomes 0.7f. It
				// reschedules itself every 50 ms only while recording is true, so the loop ends on
				// the first tick after toggleRecording or onRecordFailed clears the flag.
				case STATE_RECORDING:
					//设置录音音量
					int progress = activity.volumeSeekBar.getProgress();
					AudioMixer.getInstance().addVolume(progress / 100f);
					if (activity.recording) {
						sendEmptyMessageDelayed(msg.what, 50);
					}
					return;
				// Fades toward the left deck by 0.05 per 150 ms tick and clamps at 0. From 0.5 the
				// first tick gives 0.45, setting left to 0.55 and right to 0.45. Both leftPlayer
				// and rightPlayer must be non-null before code 1 or 2 is posted.
				case 1:
					activity.volume -= 0.05f;
					activity.volume = activity.volume > 0 ? activity.volume : 0;
					activity.leftPlayer.setVolume(1f - activity.volume, 1f - activity.volume);
					activity.rightPlayer.setVolume(activity.volume, activity.volume);
					// The slider follows the fade; programmatic setProgress reports fromUser
					// false, so onProgressChanged ignores it and does not feed back into volume.
					activity.volumeSeekBar.setProgress((int) (activity.volume * 100));
					if (!activity.leftPlayer.isPlaying()) {
						activity.leftPlayer.start();
						activity.startLeftCdRotation();
					}
					LogUtils.debug("currentVoume:" + activity.volume);
					// The clamp makes volume exactly 0 once a step would go negative, so this
					// check ends the loop even when float steps from 0.5 never land exactly on 0.
					if (activity.volume == 0) {
						return;
					}
					break;
				// Mirror of code 1 toward the right deck: +0.05 per tick, clamped at 1, starting
				// the right player and its CD spin if it is idle.
				case 2:
					activity.volume += 0.05f;
					activity.volume = activity.volume < 1 ? activity.volume : 1;
					activity.leftPlayer.setVolume(1f - activity.volume, 1f - activity.volume);
					activity.rightPlayer.setVolume(activity.volume, activity.volume);
					activity.volumeSeekBar.setProgress((int) (activity.volume * 100));
					LogUtils.debug("currentVoume:" + activity.volume);
					if (!activity.rightPlayer.isPlaying()) {
						activity.rightPlayer.start();
						activity.startRightCdRotation();
					}
					if (activity.volume == 1) {
						return;
					}
					break;
			}
			// Cases 3, 4 and 5 return before this line, so only the fade codes reach the 150 ms
			// reschedule.
			sendEmptyMessageDelayed(msg.what, 150);
		}
	}

	private ViewPager padPager;
	/**
	 * Startup order matters. The early exits come before setContentView, so no views or receivers
	 * exist on those paths. adsLayout is chosen before initAdsLayout and the ads receiver run, and
	 * handler is created before initViews so no later click can post to a null handler.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (finishOnCreate) {
			finishOnCreate = false;
			finish();
			return;
		}
		// The pad manager is not ready, so the activity hands off to SplashActivity. finishing is
		// set first so onDestroy skips SoundPadManager.release for this instance.
		if (!SoundPadManager.getInstance().isReady()){
			finishing = true;
			finish();
			startActivity(new Intent(MainActivity.this, SplashActivity.class));
			LogUtils.debug("ElectronicMusicPads not init,start SplashActivity");
			return;
		}
		setContentView(R.layout.activity_main);

		if (MyApp.isNotGoogleChannel()){
			findViewById(R.id.ivAward).setVisibility(View.INVISIBLE);
		}

		if("com.example.xiaomi.djmixerplayer".equals("com.example.djmixerplayer.pro")){
			findViewById(R.id.ivAward).setVisibility(View.INVISIBLE);
		}

		// The channel check picks the ads container; the hide-ads broadcast later hides whichever
		// one was picked here.
		if (MyApp.isNotGoogleChannel()){
			adsLayout = findViewById(R.id.lvAdsXiaomi);
		}else {
			adsLayout = findViewById(R.id.lvAds);
		}

		getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).getBoolean(AppConstants.KEY_RATED, false);
		initAdsLayout();

		// Both actions go to the same updateReceiver, which branches on the action string.
		AppBroadcast.register(updateReceiver, new IntentFilter(AppBroadcast.ACTION_SHOW_ADS));
		AppBroadcast.register(updateReceiver, new IntentFilter(AppBroadcast.ACTION_HIDE_ADS));

		handler = new MessageHandler(this);
		initViews();
		// Both decks are prepared through the shared PlayerController, right then left, with no
		// source yet; the slider later sets their volumes through the same controller.
		PlayerController.getInstance(this).loadAudio(null, false, PlayActivity.Side.Right);
		PlayerController.getInstance(this).loadAudio(null, false, PlayActivity.Side.Left);
		registerGroupUpdateReceiver();
	}

	/**
	 * 各类关联的View组件的初始化
	 */
	private void initViews() {
		// Every view bound here sends its clicks to this activity's onClick, except the pads,
		// which initPads wires to padClickListener.
		recordButton = findViewById(R.id.mbtn_record);
		recordButton.setOnClickListener(this);
		/*****初始化旋转的CD*************/
		leftCdImage = findViewById(R.id.play1);
		rightCdImage = findViewById(R.id.play2);
		/*****均衡器面板初始化******/
		leftEqView = findViewById(R.id.eqScrollView1);
		rightEqView = findViewById(R.id.eqScrollView2);
		/********电影的空间两个********************/
		rightMovieView = findViewById(R.id.Movie_ScrollView2);
		leftMovieView = findViewById(R.id.Movie_ScrollView1);
		leftMovieView.setOnClickListener(this);
		rightMovieView.setOnClickListener(this);
		/*********视频播放按钮左右********************/
		leftVideoPlayIcon = findViewById(R.id.iv_videoplay_left);
		rightVideoPlayIcon = findViewById(R.id.iv_videoplay_right);
		/*********播放模式导航信息*************/
		leftModeButton = findViewById(R.id.mbtn_musiclist_leftmode);
		rightModeButton = findViewById(R.id.mbtn_musiclist_rightmode);
		/**记录按钮*/
		recordListButton = findViewById(R.id.record_list);
		recordListButton.setOnClickListener(this);
		/*******初始化左界面**************/
		leftList = findViewById(R.id.recycle_list_left);
		rightList = findViewById(R.id.recycle_list_right);
		/******初始化视频播放controller**********/
		rightVideoView = findViewById(R.id.surfaceview_right);
		leftVideoView = findViewById(R.id.surfaceview_left);
		leftVideoView.setOnClickListener(this);
		rightVideoView.setOnClickListener(this);
		/*******暂停播放视图**************************/
		leftPlayOrPauseView = findViewById(R.id.left_play_or_pause);
		rightPlayOrPauseView = findViewById(R.id.right_play_or_pause);
		leftPlayOrPauseView.setOnClickListener(this);
		rightPlayOrPauseView.setOnClickListener(this);
		findViewById(R.id.eq1).setOnClickListener(this);
		findViewById(R.id.eq2).setOnClickListener(this);
		findViewById(R.id.addMusic1).setOnClickListener(this);
		findViewById(R.id.addMusic2).setOnClickListener(this);
		findViewById(R.id.ad).setOnClickListener(this);
		findViewById(R.id.ivSetting).setOnClickListener(this);
		findViewById(R.id.ivAward).setOnClickListener(this);
		rightMovieToggle = findViewById(R.id.mbtn_showmovie_right);
		rightMovieToggle.setOnClickListener(this);
		leftMovieToggle = findViewById(R.id.mbtn_showmovie_left);
		leftMovieToggle.setOnClickListener(this);
		rightModeButton.setOnClickListener(this);
		leftModeButton.setOnClickListener(this);
		//设置SeekBar改变的时候的音量
		volumeSeekBar = findViewById(R.id.sbPlayerVolume);
		// For non-Google channels the volume slider is pinned to the parent's bottom edge by
		// changing its RelativeLayout rule.
		if(MyApp.isNotGoogleChannel()){
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) volumeSeekBar.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			volumeSeekBar.setLayoutParams(lp);
		}
		volumeSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						// Only user drags change volume; the handler's fade loop moves the slider
						// programmatically and is filtered out here.
						if (fromUser) {
							// The right video gets volume and the left video gets its complement,
							// for example progress 30 gives right 0.3 and left 0.7. Only one of
							// the two is set: the right video when it exists, otherwise the left.
							volume = progress / 100f;
							// MediaPlayer.setVolume throws IllegalStateException when the player
							// is not in a usable state; the exception is logged so the deck
							// volumes below are still applied.
							try {
								if (rightVideoPlayer != null) {
									LogUtils.debug("volume videoright  == " + volume);
									rightVideoPlayer.setVolume(volume, volume);
								} else if (leftVideoPlayer != null) {
									LogUtils.debug("volume videoleft  == " + (1 - volume));
									leftVideoPlayer.setVolume(1 - volume, 1 - volume);
								}
							} catch (IllegalStateException e) {
								LogUtils.error("IllegalStateException  volume " + e.toString());
							}
							// The decks loaded in onCreate are PlayerController's players.
							PlayerController.getInstance(MainActivity.this).setVolume(progress, true, PlayActivity.Side.Left);
							PlayerController.getInstance(MainActivity.this).setVolume(progress, true, PlayActivity.Side.Right);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
		initPads();
		isLockedPad(findViewById(R.id.floatAd));
	}

	/**
	 * 开始录音时录音按钮的动画开始
	 */
	private void startRecordAnimation() {
		// The new drawable must be an AnimationDrawable or the cast throws; getDrawable returns
		// the drawable just set, so start animates the new icon.
		recordButton.setImageResource(R.drawable.recording_icon);
		AnimationDrawable drawable = (AnimationDrawable) recordButton.getDrawable();
		drawable.start();
	}

	/**
	 * 录音按钮转圈停止
	 */
	private void stopRecordAnimation() {
		// Replacing the image drops the animated drawable, which ends the recording animation
		// without calling stop.
		recordButton.setImageResource(R.drawable.record);
	}
	/**
	 * Builds two swipeable pages, drum and lead, and groups the pads. Bass and drum pads come from
	 * the first page and loop and lead pads from the second, while synth and vocal pads are looked
	 * up in the activity layout itself. Each group is added to allPadGroups, which drives the
	 * single-selection and clear-all logic.
	 */
	private void initPads(){

		padPager = findViewById(R.id.leftPad);
		LayoutInflater inflater = getLayoutInflater();
		View view0 = inflater.inflate(R.layout.layout_pads_drum, null);
		View view1 = inflater.inflate(R.layout.layout_pads_lead, null);
		List<View> padsList = new ArrayList<>();
		padsList.add(view0);
		padsList.add(view1);
		ViewPagerAdapter adapter = new ViewPagerAdapter(padsList);
		padPager.setAdapter(adapter);
		padPager.setCurrentItem(0);
		padPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// The indicator follows padPager, so it must be set after the adapter is attached.
		CirclePageIndicator indicator = findViewById(R.id.leftPadIndicator);
		indicator.setViewPager(padPager);

		bassPads.add(view0.findViewById(R.id.bass3));
		bassPads.add(view0.findViewById(R.id.bass4));
		bassPads.add(view0.findViewById(R.id.bass5));
		for (View v : bassPads){
			v.setOnClickListener(padClickListener);
		}
		allPadGroups.add(bassPads);

		drumPads.add(view0.findViewById(R.id.drum0));
		drumPads.add(view0.findViewById(R.id.drum1));
		drumPads.add(view0.findViewById(R.id.drum2));
		for (View v : drumPads){
			v.setOnClickListener(padClickListener);
		}
		allPadGroups.add(drumPads);

		loopPads.add(view1.findViewById(R.id.loop3));
		loopPads.add(view1.findViewById(R.id.loop4));
		loopPads.add(view1.findViewById(R.id.loop5));
		for (View v : loopPads){
			v.setOnClickListener(padClickListener);
		}
		allPadGroups.add(loopPads);

		synthPads.add(findViewById(R.id.synth3));
		synthPads.add(findViewById(R.id.synth4));
		synthPads.add(findViewById(R.id.synth5));
		for (View v : synthPads){
			v.setOnClickListener(padClickListener);
		}
		allPadGroups.add(synthPads);

		leadPads.add(view1.findViewById(R.id.lead0));
		leadPads.add(view1.findViewById(R.id.lead1));
		leadPads.add(view1.findViewById(R.id.lead2));
		for (View v : leadPads){
			v.setOnClickListener(padClickListener);
		}
		allPadGroups.add(leadPads);

		vocalPads.add(findViewById(R.id.vocal0));
		vocalPads.add(findViewById(R.id.vocal1));
		vocalPads.add(findViewById(R.id.vocal2));
		for (View v : vocalPads){
			v.setOnClickListener(padClickListener);
		}
		allPadGroups.add(vocalPads);
	}

	/**
	 * Deselects every pad in the first group that contains the view; a view in no group leaves all
	 * selections unchanged.
	 */
	private void clearGroupSelection(View view){
		for (List<View> views : allPadGroups){
			if (views.contains(view)){
				for (View v : views){
					v.setSelected(false);
				}
				break;
			}
		}
	}
	/**
	 * Only vocal pads can be locked. The preference defaults to true, so a device that never
	 * stored KEY_RATED counts as unlocked. A stored false shows the rate dialog and returns true.
	 */
	private boolean isLockedPad(View pad){
		//只有人声Pads可能被锁
		if (vocalPads.contains(pad)) {
			SharedPreferences sp = getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
			boolean unlocked = sp.getBoolean(AppConstants.KEY_RATED, true);
			if (unlocked) {
				return false;
			} else {
				showRateDialog(R.string.dlg_rate_lock);
				return true;
			}
		}
		return false;
	}
	/**
	 * The dialog cannot be cancelled by the back key or by an outside touch. The positive button
	 * opens the store rating page, the negative button has no listener, and any dismissal resets
	 * rateDialogShowing.
	 */
	private void showRateDialog(int msgId) {
		RateDialog dialog = new RateDialog(this);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setup();
		dialog.setTitle(msgId);
		dialog.setPositiveButton(R.string.goto_now, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MarketLauncher.rateApp(MainActivity.this);
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				rateDialogShowing = false;
			}
		});
		dialog.setNegativeButton(R.string.no_thanks, null);

		dialog.show();
	}

	/**
	 * 按下电子鼓时的反应事件
	 */
	private View.OnClickListener padClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.isSelected()){
				SoundPadManager.getInstance().stopPad(v.getId());
				v.setSelected(false);
			}else {
				//合成器和人声Pads需要处理快速双击的问题
				if (synthPads.contains(v) || vocalPads.contains(v)) {
					// The 200 ms window is shared by all synth and vocal pads and measured from
					// the last accepted tap. With taps at 1000, 1150 and 1250 ms, the 1150 tap is
					// dropped because the timestamp is not updated, and the 1250 tap plays.
					long now = System.currentTimeMillis();
					if (now - lastPadClickTime < 200) {
						//时间小于200毫秒，不做处理
						return;
					} else {
						//大于200毫秒，处理
						lastPadClickTime = now;
					}
				}
				SoundPadManager.getInstance().play(v.getId());
				if (!synthPads.contains(v) && !vocalPads.contains(v)){
					//取消同组任务的选择
					clearGroupSelection(v);
					v.setSelected(true);
				}
			}
		}
	};

	/**
	 * Starts at 0, so the first synth or vocal tap is always accepted.
	 */
	private long lastPadClickTime;
	private boolean rateDialogShowing;

	/**
	 * 右侧视频区域是否已隐藏
	 */
	boolean rightMovieHidden = false;
	/**
	 * 左侧视频区域是否已隐藏
	 */
	boolean leftMovieHidden = false;

	/**
	 * Back closes the left EQ panel if open, otherwise the right one, otherwise opens the exit
	 * dialog; the key is consumed in each case. The repeat-count check ignores auto-repeat while
	 * back is held.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (leftEqView.getVisibility() == View.VISIBLE) {
				leftEqView.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.left_out));
				leftEqView.setVisibility(View.GONE);
				findViewById(R.id.eq1).setSelected(false);
				return true;
			} else if (rightEqView.getVisibility() == View.VISIBLE) {
				rightEqView.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.right_out));
				rightEqView.setVisibility(View.GONE);
				findViewById(R.id.eq2).setSelected(false);
				return true;
			}
			showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).getLong("KEY_NO_AD_EXPIRE", -1);
	}

	/**
	 * destroyed is set first so messages still queued in handler are dropped. Pad sound resources
	 * are released only when this instance did not hand off to SplashActivity. The deck players
	 * are released only when non-null.
	 */
	@Override
	protected void onDestroy() {
		LogUtils.debug("onDestroy");
		destroyed = true;
		AppBroadcast.unregister(updateReceiver);
		AppBroadcast.unregister(groupUpdateReceiver);
		if (!finishing) {
			SoundPadManager.getInstance().release();
		}
		if (leftPlayer != null) {
			leftPlayer.release();
		}
		if (rightPlayer != null) {
			rightPlayer.release();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The receiver is kept in a field so onDestroy can unregister the same instance.
	 */
	private void registerGroupUpdateReceiver() {

		groupUpdateReceiver = new GroupUpdateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(AppBroadcast.ACTION_GROUP_UPDATE);
		AppBroadcast.register(groupUpdateReceiver, filter);
	}

	private GroupUpdateReceiver groupUpdateReceiver;

	/**
	 * Reloads the deck playlist when its group is edited elsewhere. The broadcast names the group
	 * in intent_groupname, and the fresh copy is read from the database by id. The list is
	 * reversed to match the order set when the group first arrived in onActivityResult, and the
	 * selection is reset to -1 because old positions may no longer be valid.
	 */
	class GroupUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AudioGroupDao dao = new AudioGroupDao(DatabaseHelper.getInstance(MainActivity.this));
			LogUtils.debug("GroupUpdateBroadCast receiver update");
			// Groups are matched by the name in the intent_groupname extra, then reloaded by id. A
			// side whose list adapter was never set has no list to reload.
			if (leftGroup != null && leftListAdapter != null && leftGroup.getGroup_name().equals(intent.getStringExtra("intent_groupname"))) {
				AudioGroup group = dao.findById(leftGroup.getId());
				Collections.reverse(group.getAudiolists());
				leftListAdapter.setData(group.getAudiolists());
				leftListAdapter.setSelectedPosition(-1);

			}
			if (rightGroup != null && rightListAdapter != null && rightGroup.getGroup_name().equals(intent.getStringExtra("intent_groupname"))) {
				AudioGroup group = dao.findById(rightGroup.getId());
				Collections.reverse(group.getAudiolists());
				rightListAdapter.setSelectedPosition(-1);
				rightListAdapter.setData(group.getAudiolists());
			}
		}
	}

	/**
	 * The intent_audioorvideo extra selects the kind of pick: 1 carries a group as JSON, 2 a video
	 * URI, and 0 (also used when the extra is missing) a single audio file. The early returns for
	 * a missing URI skip the super call below.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_LEFT_AUDIO:
				if (resultCode == RESULT_OK) {
					switch (data.getIntExtra("intent_audioorvideo", 0)) {
						case 0:
							LogUtils.debug(TAG + data.getData().getPath());
							leftGroup = null;
							break;
						case 1:
							String leftGroupJson = data.getStringExtra("intent_group");
							// The JSON is parsed into an AudioGroup and its list is reversed once
							// here; GroupUpdateReceiver reverses reloaded lists the same way to
							// keep the order consistent.
							leftGroup = JSON.parseObject(leftGroupJson, AudioGroup.class);
							Collections.reverse(leftGroup.getAudiolists());
							LogUtils.debug("MainActivity  " + leftGroup.toString());
							break;
						case 2:
							if (data.getData() == null) {
								return;
							}
							//显示左边的信息
							leftMovieToggle.setSelected(true);
							leftGroup = null;
							break;
					}
				}
				break;
			case REQUEST_RIGHT_AUDIO:
				if (resultCode == RESULT_OK) {
					switch (data.getIntExtra("intent_audioorvideo", 0)) {
						case 0:
							// A result with no URI ends handling at once, so rightGroup keeps its
							// previous value.
							if (data.getData() == null) {
								//如果没有打开新文件，则立刻结束处理
								return;
							}
							rightGroup = null;
							break;
						case 1:
							String rightGroupJson = data.getStringExtra("intent_group");
							rightGroup = JSON.parseObject(rightGroupJson, AudioGroup.class);
							Collections.reverse(rightGroup.getAudiolists());
							LogUtils.debug("MainActivity  " + rightGroup.toString());
							break;
						case 2:
							if (data.getData() == null) {
								return;
							}
							//显示右边的信息
							rightMovieToggle.setSelected(true);
							rightGroup = null;
							break;
					}
				}
				break;

		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Dispatches every click registered in initViews by view id; the ad and award ids are matched
	 * but take no action.
	 */
	@Override
	public void onClick(View v) {
		LogUtils.error(" AndPermission.with onClick");
		if (v.getId() == R.id.left_play_or_pause) {

			// Video and audio decks are driven through different objects: the VideoView for video
			// and leftPlayer for audio. On pause the player is paused before onMediaPlayerRecord
			// so the closing position is final. On audio start the player starts first so the
			// opening position is read from a running player.
			if (leftIsVideo) {
				//如果是处于视频播放状态
				if (leftVideoPlayer == null) {
					return;
				}
				if (leftVideoView.isPlaying()) {
					leftVideoView.pause();
					stopLeftCdRotation();
					leftVideoPlayIcon.setVisibility(View.GONE);
					onMediaPlayerRecord(1, false);
				} else {
					onMediaPlayerRecord(1, true);
					leftVideoView.start();
					leftVideoPlayIcon.setVisibility(View.VISIBLE);
					startLeftCdRotation();
				}
			} else {
				if (leftPlayer == null) {
					return;
				}

				if (leftPlayer.isPlaying()) {
					leftPlayer.pause();
					onMediaPlayerRecord(1, false);
					stopLeftCdRotation();
				} else {
					leftPlayer.start();
					onMediaPlayerRecord(1, true);
					startLeftCdRotation();
				}
			}

		} else if (v.getId() == R.id.right_play_or_pause) {
			//如果是视频播放
			if (rightIsVideo) {
				if (rightVideoPlayer == null) {
					return;
				}
				if (rightVideoView.isPlaying()) {
					stopRightCdRotation();
					onMediaPlayerRecord(2, false);
					rightVideoPlayIcon.setVisibility(View.VISIBLE);
					rightVideoView.pause();
				} else {
					onMediaPlayerRecord(2, true);
					rightVideoView.start();
					rightVideoPlayIcon.setVisibility(View.GONE);
					startRightCdRotation();
				}
			} else {
				if (rightPlayer == null) {
					return;
				}
				if (rightPlayer.isPlaying()) {
					rightPlayer.pause();
					onMediaPlayerRecord(2, false);
					stopRightCdRotation();
				} else {
					rightPlayer.start();
					onMediaPlayerRecord(2, true);
					startRightCdRotation();
				}
			}

		} else if (v.getId() == R.id.eq1) {
			//设置均衡器的显示和隐藏
			if (leftEqView.getVisibility() == View.VISIBLE) {
				if (leftListAdapter != null) {
					leftListAdapter.setPanelOpen(false);
				}
				leftModeButton.setVisibility(View.GONE);
				leftEqView.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.left_out));
				leftEqView.setVisibility(View.GONE);
				findViewById(R.id.eq1).setSelected(false);
			} else {
				if (leftListAdapter != null) {
					leftListAdapter.setPanelOpen(true);
				}
				leftEqView.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.left_in));
				leftEqView.setVisibility(View.VISIBLE);
				findViewById(R.id.eq1).setSelected(true);
				leftModeButton.setVisibility(View.VISIBLE);
				leftEqView.bringToFront();
			}

		} else if (v.getId() == R.id.eq2) {
			//控制右边均衡器效果的出现和隐藏
			if (rightEqView.getVisibility() == View.VISIBLE) {
				if (rightListAdapter != null) {
					rightListAdapter.setPanelOpen(false);
				}
				rightEqView.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.right_out));
				rightEqView.setVisibility(View.GONE);
				findViewById(R.id.eq2).setSelected(false);
				rightModeButton.setVisibility(View.GONE);
			} else {
				if (rightListAdapter != null) {
					rightListAdapter.setPanelOpen(true);
				}
				rightEqView.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.right_in));
				rightEqView.setVisibility(View.VISIBLE);
				findViewById(R.id.eq2).setSelected(true);
				rightModeButton.setVisibility(View.VISIBLE);
				rightEqView.bringToFront();
			}

		} else if (v.getId() == R.id.mbtn_showmovie_right) {
			animateMovieView(2, rightMovieHidden,
					rightMovieView);
		} else if (v.getId() == R.id.mbtn_showmovie_left) {
			animateMovieView(1, leftMovieHidden,
					leftMovieView);
		} else if (v.getId() == R.id.addMusic1) {
			// Storage permission is requested before the picker opens; only on grant does
			// AudiosAct start with the left request code, whose result is handled in
			// onActivityResult.
			AndPermission.with(this)
					.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)// 读写权限
					.callback(new PermissionListener()
					{
						@Override
						public void onSucceed( int requestCode, @NonNull List<String> grantPermissions){

							startActivityForResult(new Intent(MainActivity.this, AudiosAct.class), REQUEST_LEFT_AUDIO);

						}

						@Override
						public void onFailed( int requestCode, @NonNull List < String > deniedPermissions){

							showPermissionDenied();
						}
					}).start();

		} else if (v.getId() == R.id.addMusic2) {
			AndPermission.with(this)
					.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)// 读写权限
					.callback(new PermissionListener()
					{
						@Override
						public void onSucceed( int requestCode, @NonNull List<String> grantPermissions){

							startActivityForResult(new Intent(MainActivity.this, AudiosAct.class), REQUEST_RIGHT_AUDIO);

						}

						@Override
						public void onFailed( int requestCode, @NonNull List < String > deniedPermissions){

							showPermissionDenied();
						}
					}).start();

		}  else if (v.getId() == R.id.ad || v.getId()==R.id.ivAward) {
			//广告和奖励按钮不做处理
		} else if (v.getId() == R.id.ivSetting) {
			startActivity(new Intent(this, SettingActivity.class));
		}
		else if (v.getId() == R.id.surfaceview_left || v.getId() == R.id.Movie_ScrollView1) {
			//播放和停止及能控制播放与否
			if (leftVideoPlayer == null) {
				return;
			}
			if (leftVideoPlayer.isPlaying()) {
				leftVideoPlayer.pause();
				leftVideoPlayIcon.setVisibility(View.VISIBLE);
				stopLeftCdRotation();
				onMediaPlayerRecord(1, false);
			} else {
				leftVideoPlayer.start();
				startLeftCdRotation();
				leftVideoPlayIcon.setVisibility(View.GONE);
				onMediaPlayerRecord(1, true);
			}

		} else if (v.getId() == R.id.record_list) {
			//打开录音列表
			LogUtils.debug(" AndPermission.with record_list");
			// The recordings list opens only after storage permission is granted.
			AndPermission.with(this)
					.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)// 读写权限
					.callback(new PermissionListener() {
						@Override
						public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
							LogUtils.debug(" AndPermission.with onSucceed");
							startActivity(new Intent(MainActivity.this, RecordListActivity.class));
						}

						@Override
						public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
							showPermissionDenied();
							LogUtils.debug(" AndPermission.with onFailed");
						}
					}).start();


		} else if (v.getId() == R.id.surfaceview_right || v.getId() == R.id.Movie_ScrollView2) {
			if (rightVideoPlayer == null) {
				return;
			}
			if (rightVideoPlayer.isPlaying()) {
				rightVideoPlayer.pause();
				stopRightCdRotation();
				rightVideoPlayIcon.setVisibility(View.VISIBLE);
				onMediaPlayerRecord(2, false);
			} else {
				rightVideoPlayer.start();

				startRightCdRotation();

				rightVideoPlayIcon.setVisibility(View.GONE);
				onMediaPlayerRecord(2, true);
			}
		} else if (v.getId() == R.id.mbtn_record) {
			//控制录音开始和结束的监听
			if (recording) {
				toggleRecording();
			} else {
				useMicRecord = false;
				AndPermission.with(this)
						.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)// 读写权限
						.callback(new PermissionListener() {

							@Override
							public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {

								SoundPadManager.getInstance().copyDemoTracks(MainActivity.this);
								toggleRecording();
								if (recordDialog != null) {
									recordDialog.dismiss();
								}
							}

							@Override
							public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {

								showPermissionDenied();
								LogUtils.debug(" AndPermission.with onFailed");
							}
						}).start();

			}
		} else if (v.getId() == R.id.mbtn_musiclist_leftmode) {
			//处理左侧音乐播放模式
			switchRecycleMode(1);
		} else if (v.getId() == R.id.mbtn_musiclist_rightmode) {
			//处理右侧的音乐播放模式
			switchRecycleMode(2);
		}
	}

	/**
	 * 处理点击后左侧和右侧音乐播放模式的切换
	 *
	 * @param side 1代表左侧的播放，2为右侧的播放
	 */
	private void switchRecycleMode(int side) {
		if (side == 1) {
			leftRecycleMode++;
			if (leftRecycleMode == 2) {
				leftRecycleMode = 0;
			}
			switch (leftRecycleMode) {
				case 0:
					leftModeButton.setImageResource(R.drawable.icon_single_recycle);
					Toast.makeText(this, R.string.singglerecycle, Toast.LENGTH_SHORT).show();
					break;
				case 1:
					leftModeButton.setImageResource(R.drawable.icon_list_recycle);
					Toast.makeText(this, R.string.listrecycle, Toast.LENGTH_SHORT).show();
					break;
			}

		} else {
			rightRecycleMode++;
			if (rightRecycleMode == 2) {
				rightRecycleMode = 0;
			}
			switch (rightRecycleMode) {
				case 0:
					rightModeButton.setImageResource(R.drawable.icon_single_recycle);
					Toast.makeText(this, "单曲循环", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					rightModeButton.setImageResource(R.drawable.icon_list_recycle);
					Toast.makeText(this, "列表循环", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}

	/**
	 * 录音时监听左右播放器的开始和结束，据此记录对应的播放片段
	 *
	 * @param player 1代表为左侧，2代表为右侧
	 * @param start  true代表开始播放，false代表停止或者结束
	 */
	private void onMediaPlayerRecord(int player, boolean start) {
		LogUtils.debug("MediaPlayerRecordElement " + player + "---" + start);
		if (!recording) {
			//如果不是在录音状态，直接返回
			return;
		}
		//当前的时间戳
		long now = System.currentTimeMillis();
		if (player == 1) {
			if (start) {
				leftRecord = new RecordElement(leftAudioPath,
						0, 0, 0);
				leftRecord.setPath(leftAudioPath);
				//设置时间差
				leftRecord.setInsertTime((int) (now - recordStartTime));
				if (leftIsVideo) {
					try {
						leftRecord.setStartTime(leftVideoPlayer.getCurrentPosition());
					} catch (IllegalStateException e) {

						leftRecord.setStartTime(0);
					}
				} else {
					leftRecord.setStartTime(leftPlayer.getCurrentPosition());
				}
			} else {
				//判断播放结束
				if (leftRecord == null) {
					return;
				}
				if (leftIsVideo) {
					try {
						leftRecord.setEndTime(leftVideoPlayer.getCurrentPosition());
					} catch (IllegalStateException e) {
						leftRecord.setStartTime(0);
					}
				} else {
					leftRecord.setEndTime(leftPlayer.getCurrentPosition());
				}
				// The closed segment is stored and handed to the mixer at once. A decode failure
				// reported by the listener ends the session through onRecordFailed.
				records.add(leftRecord);
				AudioMixer.getInstance().combineAsync(records,
						leftRecord, true, new AudioMixer.DecodeFailListener() {
							@Override
							public void onDecodeFailed(String path) {
								onRecordFailed();
							}
						});
				// Cleared so a later pause event with no new play returns at the null check
				// instead of queuing the same segment twice.
				leftRecord = null;
			}
		} else {
			if (start) {
				rightRecord = new RecordElement(rightAudioPath,
						0, 0, 0);
				rightRecord.setPath(rightAudioPath);
				rightRecord.setInsertTime((int) (now - recordStartTime));
				if (rightIsVideo) {
					try {
						rightRecord.setStartTime(rightVideoPlayer.getCurrentPosition());
					} catch (IllegalStateException e) {
						rightRecord.setStartTime(0);
					}
				} else {
					rightRecord.setStartTime(rightPlayer.getCurrentPosition());
				}

			} else {

				if (rightRecord == null) {
					return;
				}

				if (rightIsVideo) {
					try {
						rightRecord.setEndTime(rightVideoPlayer.getCurrentPosition());
					} catch (IllegalStateException e) {
						rightRecord.setStartTime(0);
					}
				} else {
					rightRecord.setEndTime(rightPlayer.getCurrentPosition());
				}
				LogUtils.debug("MediaPlayerRecordElement right" + " == " + rightRecord.toString());
				// The right deck's closed segment goes through the same path with the left flag
				// false.
				records.add(rightRecord);
				AudioMixer.getInstance().combineAsync(records,
						rightRecord, false, new AudioMixer.DecodeFailListener() {
							@Override
							public void onDecodeFailed(String path) {
								onRecordFailed();
							}
						});
				rightRecord = null;
			}
		}
	}

	/**
	 * Ends the session after a decode failure the way a normal stop does, except that
	 * combineAndSave is not called, so nothing is mixed or offered for saving. Segments are still
	 * flushed through onMediaPlayerRecord while recording is true, and only then is the flag
	 * cleared.
	 */
	private void onRecordFailed() {
		Toast.makeText(MainActivity.this, R.string.alert_title_failure, Toast.LENGTH_SHORT).show();
		//录音失败处理，正常停止录音
		stopRecordAnimation();
		if (leftVideoPlayer != null && leftVideoPlayer.isPlaying()) {
			leftVideoPlayer.pause();
			onMediaPlayerRecord(1, false);
		}
		if (rightVideoPlayer != null && rightVideoPlayer.isPlaying()) {
			rightVideoPlayer.pause();
			onMediaPlayerRecord(2, false);
		}
		if (leftPlayer.isPlaying()) {
			leftPlayer.pause();
			onMediaPlayerRecord(1, false);
		}
		stopLeftCdRotation();
		if (rightPlayer.isPlaying()) {
			rightPlayer.pause();
			onMediaPlayerRecord(2, false);
		}
		stopRightCdRotation();
		recording = false;
		AudioMixer.getInstance().logElapsedTime();
		if (useMicRecord){
			Mp3Recorder.getInstance().stopRecording();
		}
		clearAllPadSelection();
	}

	/**
	 * Set per session by the mic choice; read on stop to stop Mp3Recorder and in combineAndSave to
	 * add the mic track to the mix.
	 */
	private boolean useMicRecord = false;

	/**
	 * Microphone recording requires a wired headset; without one only a toast is shown.
	 * useMicRecord stays true in that case until the record button or onNoMicRecordSelected clears
	 * it. Storage and record-audio permissions are both requested before recording starts.
	 */
	@Override
	public void onMicRecordSelected() {
		useMicRecord = true;
		AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		if (audioManager.isWiredHeadsetOn()) {
			recordDialog.dismiss();
			AndPermission.with(this)
					.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)// 读写权限
					.callback(new PermissionListener() {

						@Override
						public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {

							toggleRecording();
						}

						@Override
						public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {

							showPermissionDenied();
						}
					}).start();
		} else {
			Toast.makeText(this, R.string.needmicdevice, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onNoMicRecordSelected() {
		// Records without the microphone after storage permission is granted, then closes the
		// choice dialog.
		useMicRecord = false;
		AndPermission.with(this)
				.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)// 读写权限
				.callback(new PermissionListener() {
					@Override
					public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
						toggleRecording();
						recordDialog.dismiss();

					}

					@Override
					public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
						showPermissionDenied();
						LogUtils.debug(" AndPermission.with onFailed");
					}
				}).start();
	}

	/**
	 * Starts or stops a session depending on recording. When stopping, each playing deck is paused
	 * and its segment flushed while recording is still true, because onMediaPlayerRecord ignores
	 * events once the flag is false. Only after that are the flag cleared, the mic stopped and the
	 * mix started.
	 */
	private void toggleRecording() {
		if (recording) {
			stopRecordAnimation();
			clearAllPadSelection();
			//当前播放器在播放的话先停止它
			if (leftVideoPlayer != null && leftVideoPlayer.isPlaying()) {
				leftVideoPlayer.pause();
				onMediaPlayerRecord(1, false);
			}
			if (rightVideoPlayer != null && rightVideoPlayer.isPlaying()) {
				rightVideoPlayer.pause();
				onMediaPlayerRecord(2, false);
			}
			if (leftPlayer != null && leftPlayer.isPlaying()) {
				leftPlayer.pause();
				onMediaPlayerRecord(1, false);
			}
			stopLeftCdRotation();
			if (rightPlayer != null && rightPlayer.isPlaying()) {
				rightPlayer.pause();
				onMediaPlayerRecord(2, false);
			}
			stopRightCdRotation();
			recording = false;
			AudioMixer.getInstance().logElapsedTime();
			if (useMicRecord){
				Mp3Recorder.getInstance().stopRecording();
			}
			LogUtils.debug("AudioCombineUtil = " + records.toString());
			combineAndSave();
		} else {
			startRecordAnimation();
			// Setting the flag before posting STATE_RECORDING keeps the handler's volume loop
			// rescheduling itself.
			recording = true;

			SoundPadManager.getInstance().startRecording();
			if (useMicRecord) {
				Mp3Recorder.getInstance().startRecording();
			}

			// Insert times of later segments are measured from this moment, taken after the pad
			// and mic recorders start.
			recordStartTime = System.currentTimeMillis();
			//判断当前录音时候处于录音暂停还是播放过程中
			if ((leftPlayer != null && leftPlayer.isPlaying()) || (leftIsVideo && leftVideoPlayer.isPlaying())) {
				leftRecord = new RecordElement(leftAudioPath,
						0, 0, 0);
				leftRecord.setStartTime(leftPlayer.getCurrentPosition());
			}

			if ((rightPlayer != null && rightPlayer.isPlaying()) || (rightIsVideo && rightVideoPlayer.isPlaying())) {
				rightRecord = new RecordElement(rightAudioPath,
						0, 0, 0);
				rightRecord.setStartTime(rightPlayer.getCurrentPosition());
			}
			if (records == null) {
				records = new ArrayList<>();
			}
			// The mixer is reset and records is cleared at the start of every session, so segments
			// from a previous recording never reach the new mix.
			AudioMixer.getInstance().reset();
			records.clear();

			//开始录音
			Message msg = new Message();
			// The handler treats STATE_RECORDING as the volume-sync loop, so the mixer volume
			// follows the slider while recording.
			msg.what = STATE_RECORDING;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Created in combineAndSave's success callback before the worker runs, so handler codes 3 and
	 * 5 find it non-null when they dismiss it.
	 */
	CombineProgressDialog combineDialog;

	/**
	 * 停止录音后合成音频，完成后通知保存
	 */
	private void combineAndSave() {
		LogUtils.debug("AudioCombineUtil 刚停止录音的时候的数据 size==" + AudioMixer.getInstance().getItems().size() + "===");
		SoundPadManager.getInstance().startPlayback(new MixRecorder.RecordCallback() {
			@Override
			public void onSuccess(final String filePath) {
				//合成音频
				combineDialog = new CombineProgressDialog();
				combineDialog.show(getFragmentManager(), "addialog");
				LogUtils.debug("AudioCombineUtil filepath == " + filePath);
				MyApp.getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						// The pad recording is queued beside the deck segments already held by
						// AudioMixer; when the mic was used, its encoded MP3 is decoded and
						// appended as one more track.
						AudioMixer.getInstance().queueFile(filePath);
						LogUtils.debug("AudioCombineUtil.getinstance().getPcms()==" + AudioMixer.getInstance().getItems().size());
						if (useMicRecord){
							AudioMixer.getInstance().getItems().add(new PcmData(AudioMixer.decodeToTemp(Mp3Recorder.getInstance().encodeMp3(), 0, -1, 0.0f),0, 3));
						}
						// The timestamp is appended directly to the temp directory string with no
						// separator, so the file sits beside that directory unless the returned
						// string ends in a separator.
						String tempFinalPath = StorageDirs.getTempDir(MyApp.getAppContext()) + "_"
								+ System.currentTimeMillis() + ".temp";
						try {
							AudioMixer.getInstance().mixToFile(AudioMixer.getInstance().getItems(), AudioMixer.getInstance().getVolumes(),
									tempFinalPath);
							Message msg = new Message();
							msg.what = 3;
							msg.obj = tempFinalPath;
							handler.sendMessage(msg);
						} catch (IOException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(5);
						}
					}
				});


			}

			@Override
			public void onFailure() {
				Toast.makeText(MainActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The pad recorder is cleared before the dialog is shown. On save, the temp mix is transcoded
	 * into the app's saved-audio directory under the chosen name and registered as MP3 with
	 * AudioMixer's start time; any IOException shows a toast and stops there. A confirm dialog
	 * then lets the user delete the file just saved, and a toast appears only when the delete
	 * succeeds. Cancelling releases the pad manager.
	 */
	private void showSaveDialog(final String tempFile) {
		AudioPickerDialog editDialog = new AudioPickerDialog(this, getResources());
		editDialog.setCancelable(false);
		editDialog.setCanceledOnTouchOutside(false);
		SoundPadManager.getInstance().clearRecorder();
		editDialog.setSaveNameListener(new AudioPickerDialog.SaveNameListener() {
			@Override
			public void onSave(final String filename, boolean isExists) {
				String newFilePath = DirectoryHelper.getSaveAudiosPath(MainActivity.this) + File.separator + filename;
				String savedPath;
				try {
					savedPath = AudioMixer.getInstance().transcodeFile(newFilePath, tempFile, false);
					MediaQuery.insertAudioFile(new File(savedPath), AudioMixer.getInstance().getStartTime(), MediaQuery.AudioFormat.MP3);
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(MainActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
					return;
				}
				final ConfirmDeleteDialog confirmDialog = new ConfirmDeleteDialog(MainActivity.this,
						1, savedPath, new ConfirmDeleteDialog.ConfirmDeleteListener() {

					@Override
					public void onConfirm(String filePath) {
						File file = new File(filePath);
						if (file.delete()) {
							Toast.makeText(MainActivity.this, getResources().getString(R.string.delete_succeed, file.getName()),
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onCancel() {

					}
				});
				confirmDialog.setCanceledOnTouchOutside(false);
				confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				});
				confirmDialog.show();
			}

			@Override
			public void onCancel() {
				SoundPadManager.getInstance().release();
			}
		});
		editDialog.show();
	}

	/**
	 * Only the selection state is cleared; the pads' sounds are not stopped here.
	 */
	private void clearAllPadSelection(){
		for (List<View> views : allPadGroups){
			for (View v : views){
				v.setSelected(false);
			}
		}
	}

	//左右按钮的animation效果
	private void animateMovieView(int side, boolean showView,
								  final View movieView) {

		// Slides the video panel horizontally over 500 ms. Showing animates from off-screen
		// (+width for the right panel, -width for the left) to 0; hiding does the reverse. The
		// hidden flags are updated at once, not at animation end. Before layout the width is 0, so
		// the panel moves without any visible slide.
		LogUtils.debug("animation  chuli");
		if (showView) {
			ObjectAnimator slideIn;
			if (2 == side) {
				rightMovieToggle.setSelected(true);
				slideIn = ObjectAnimator.ofFloat(movieView, "translationX",
						movieView.getWidth(), 0);
				rightMovieHidden = false;
				rightMovieView.bringToFront();
			} else {
				leftMovieToggle.setSelected(true);
				slideIn = ObjectAnimator.ofFloat(movieView, "translationX",
						-movieView.getWidth(), 0);
				leftMovieHidden = false;
				leftMovieView.bringToFront();
			}
			slideIn.setDuration(500);
			slideIn.start();
		} else {
			ObjectAnimator slideOut;
			if (1 == side) {
				leftMovieToggle.setSelected(false);
				slideOut = ObjectAnimator.ofFloat(movieView, "translationX",
						0, -movieView.getWidth());
				leftMovieHidden = true;
			} else {
				rightMovieToggle.setSelected(false);
				LogUtils.debug("animation  goneright");
				slideOut = ObjectAnimator.ofFloat(movieView,
						"translationX", 0, movieView.getWidth());
				rightMovieHidden = true;
			}

			slideOut.setDuration(500);
			slideOut.start();
		}
	}

	/**
	 * The exit dialog is a fragment added to the activity's FragmentManager under a fixed tag.
	 */
	private void showExitDialog() {
		BottomExitDialogFragment dialogFragment = new BottomExitDialogFragment();
		dialogFragment.show(getFragmentManager(), "BottomExitDialogFragment");
	}

	/**
	 * The old animation is cleared first so repeated starts restart the spin instead of stacking
	 * animations; the linear interpolator keeps the speed constant. The play/pause button shows
	 * the pause icon while the deck spins.
	 */
	private void startLeftCdRotation() {
		leftPlayOrPauseView.setImageResource(R.drawable.pause);
		leftCdImage.clearAnimation();
		Animation operatingAnim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.cd_rotate);
		operatingAnim.setInterpolator(new LinearInterpolator());
		leftCdImage.startAnimation(operatingAnim);
	}

	private void startRightCdRotation() {
		rightPlayOrPauseView.setImageResource(R.drawable.pause);
		rightCdImage.clearAnimation();
		Animation operatingAnim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.cd_rotate);
		operatingAnim.setInterpolator(new LinearInterpolator());
		rightCdImage.startAnimation(operatingAnim);
	}

	/**
	 * Stopping shows the play icon again and clears the spin; this is safe to call when nothing is
	 * spinning.
	 */
	private void stopLeftCdRotation() {
		leftPlayOrPauseView.setImageResource(R.drawable.play);
		leftCdImage.clearAnimation();
	}

	private void stopRightCdRotation() {
		rightPlayOrPauseView.setImageResource(R.drawable.play);
		rightCdImage.clearAnimation();
	}

	/**
	 * 提示缺少存储权限
	 */
	private void showPermissionDenied() {
		// Each denial builds a new dialog and replaces the reference in permissionDialog; the
		// message string is rendered as HTML.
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

	private void startStubRotation(int stubCode) {
	}

	/**
	 * 广告布局
	 */
	private LinearLayout adsLayout;


	/**
	 * A show action reruns initAdsLayout and a hide action hides whichever ads container onCreate
	 * picked. adsLayout is assigned before this receiver is registered, so it is non-null here.
	 */
	BroadcastReceiver updateReceiver	= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AppBroadcast.ACTION_SHOW_ADS)){
				initAdsLayout();
			}else if (intent.getAction().equals(AppBroadcast.ACTION_HIDE_ADS)){
				adsLayout.setVisibility(View.GONE);
			}
		}
	};

	private void initAdsLayout() {
	}
}
