/*
 * Robolectric tests that drive MainActivity, the pad screen, through its real widgets and the
 * singletons it shares: the PlayerController decks, AudioMixer, SoundPadManager and Mp3Recorder.
 * setUp clears the deck and mixer singletons and gives each shadow MediaPlayer a 5000 ms duration.
 * open() must initialise the pad manager before the activity is built; a screen created without
 * ready pads finishes and starts SplashActivity, as the first test checks. tearDown closes any
 * open screen, releases the pads and clears the shadow data sources and codecs, so each test
 * starts with none registered. Assertions read private fields through reflection to see what the
 * decks, sound pool and broadcast manager hold.
 */
package com.lordavia.djmixer.activity;

import static com.lordavia.djmixer.audio.AudioTestUtil.await;
import static com.lordavia.djmixer.audio.AudioTestUtil.decodeMp3;
import static com.lordavia.djmixer.audio.AudioTestUtil.format;
import static com.lordavia.djmixer.audio.AudioTestUtil.frequency;
import static com.lordavia.djmixer.audio.AudioTestUtil.pcm;
import static com.lordavia.djmixer.audio.AudioTestUtil.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lordavia.djmixer.AppConstants;
import com.lordavia.djmixer.R;
import com.lordavia.djmixer.audio.AudioMixer;
import com.lordavia.djmixer.audio.AudioTestUtil;
import com.lordavia.djmixer.audio.Mp3Recorder;
import com.lordavia.djmixer.audio.ExportTest;
import com.lordavia.djmixer.db.AudioGroupDao;
import com.lordavia.djmixer.db.DatabaseHelper;
import com.lordavia.djmixer.encode.DirectoryHelper;
import com.lordavia.djmixer.encode.PcmData;
import com.lordavia.djmixer.encode.PlayerController;
import com.lordavia.djmixer.encode.SoundPadManager;
import com.lordavia.djmixer.util.AppBroadcast;
import com.lordavia.djmixer.widget.AudioPickerDialog;
import com.lordavia.djmixer.widget.ConfirmDeleteDialog;
import com.lordavia.djmixer.widget.RateDialog;

import de.sciss.jump3r.mp3.MP3Data;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTestUtil.ReselectableExtractor.class)
public class MainActivityTest {
    private Application app;
    /**
     * Set by open(). Tests that destroy the screen themselves set it to null so tearDown does not
     * destroy it a second time.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // singletons other tests in this JVM may have left behind
        ReflectionHelpers.setStaticField(PlayerController.class, "instance", null);
        ReflectionHelpers.setStaticField(AudioMixer.class, "INSTANCE", null);
        // Shadow MediaInfo takes a duration and a preparation delay, so every deck source reports
        // 5000 ms and prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Runs whether or not the test opened the screen, because some tests initialise the pad
        // manager directly.
        SoundPadManager.getInstance().release();
        // Drops the file-descriptor transform and the extractor track registered by the recording
        // test, so later tests see neither.
        DataSource.reset();
        ShadowMediaCodec.clearCodecs();
    }

    /**
     * Pads are readied first because the screen redirects when they are not. setup() runs create
     * through resume, and idling the main looper runs posted work before the caller inspects
     * views.
     */
    private MainActivity open() {
        SoundPadManager.getInstance().init(app, null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static ShadowSoundPool soundPool() {
        // Takes the manager's private SoundPool and returns its shadow, which records each
        // resource played.
        SoundPool pool = ReflectionHelpers.getField(SoundPadManager.getInstance(), "soundPool");
        return shadowOf(pool);
    }

    /**
     * The tests read -1 as a pad with no playing stream.
     */
    private static int stream(int padId) {
        return SoundPadManager.getInstance().getPad(padId).getStreamId();
    }

    @Test
    public void opensSplashUntilPadsAreReadyThenShowsItsScreen() {
        // getInstance() without init: the pads are not ready, so create() finishes the screen and
        // starts SplashActivity.
        SoundPadManager notReady = SoundPadManager.getInstance();
        ActivityController<MainActivity> redirect = Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(redirect.get().isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        redirect.destroy();
        // a redirect leaves the shared pad manager alone
        assertSame(notReady, SoundPadManager.getInstance());

        MainActivity activity = open();
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.mbtn_record).isShown());
        assertTrue(activity.findViewById(R.id.bass3).isShown());
        SoundPadManager ready = SoundPadManager.getInstance();
        // Destroyed here rather than in tearDown so the pad manager instance can be compared
        // afterwards; controller is nulled to stop a second destroy.
        controller.pause().stop().destroy();
        controller = null;
        // leaving the screen releases the pads
        assertNotSame(ready, SoundPadManager.getInstance());
    }

    @Test
    public void sliderDragSetsTheDecksAndAGroupUpdateLeavesTheScreenAlone() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = open();
        SeekBar fader = activity.findViewById(R.id.sbPlayerVolume);
        // A DPAD_RIGHT key moves the fader by one key step, as a drag would, and fires its change
        // listener.
        fader.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        PlayerController decks = PlayerController.getInstance(activity);
        // Progress is read as a share out of 100: the right deck's volume is that share and the
        // left deck's the rest, e.g. progress 55 gives 0.55 right and 0.45 left.
        float right = fader.getProgress() / 100f;
        assertEquals(right, shadowOf((MediaPlayer) ReflectionHelpers.getField(decks, "rightAudioPlayer")).getLeftVolume(), 1e-6);
        assertEquals(1 - right, shadowOf((MediaPlayer) ReflectionHelpers.getField(decks, "leftAudioPlayer")).getLeftVolume(), 1e-6);

        // Clears the cached database helper so the DAO and the screen use a helper made in this
        // test.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        AudioGroupDao dao = new AudioGroupDao(DatabaseHelper.getInstance(app));
        // An empty group named set is saved, then returned to the left deck's picker request as
        // JSON under intent_group.
        dao.save("set", new ArrayList<>());
        activity.findViewById(R.id.addMusic1).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("intent_audioorvideo", 1).putExtra("intent_group", JSON.toJSONString(dao.findAll().get(0))));
        // Broadcasting an update for the loaded group and idling the looper must not change or
        // break the screen.
        AppBroadcast.send(new Intent(AppBroadcast.ACTION_GROUP_UPDATE).putExtra("intent_groupname", "set"));
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        controller = null;
        // Reads the local broadcast manager's private receiver map; after destroy it must hold no
        // GroupUpdateReceiver.
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mReceivers");
        assertFalse("a closed screen leaves no group receiver", receivers.keySet().stream().anyMatch(r -> r instanceof MainActivity.GroupUpdateReceiver));
    }

    @Test
    public void aFailedMixClosesTheProgressDialogAndSaysSo() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View record = open().findViewById(R.id.mbtn_record);
        // The first click starts recording; the second stops it and starts the mix.
        record.performClick();
        // a deck's stretch whose decoded file is gone when the mix is made
        AudioMixer.getInstance().getItems().add(new PcmData(new File(app.getCacheDir(), "gone.pcm").getPath(), 0, 1));
        record.performClick();
        // AudioTestUtil.await waits until the latest toast is the save-failed text; after that no
        // progress dialog may still be showing.
        await(() -> app.getString(R.string.save_failed).equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void padsPlayAndStopOneSelectedPerGroup() {
        MainActivity activity = open();
        View bass3 = activity.findViewById(R.id.bass3);
        View bass4 = activity.findViewById(R.id.bass4);
        // The bass pads form one group: selecting bass4 stops bass3 and resets its stream to -1,
        // and clicking the playing pad again stops it.
        bass3.performClick();
        assertTrue(bass3.isSelected());
        assertTrue(soundPool().wasResourcePlayed(R.raw.bass3));
        assertTrue(stream(R.id.bass3) != -1);

        bass4.performClick();
        assertFalse(bass3.isSelected());
        assertTrue(bass4.isSelected());
        assertEquals(-1, stream(R.id.bass3));
        assertTrue(stream(R.id.bass4) != -1);

        bass4.performClick();
        assertFalse(bass4.isSelected());
        assertEquals(-1, stream(R.id.bass4));
    }

    @Test
    public void synthAndVocalPadsPlayEachPressButDropQuickRepeats() throws Exception {
        MainActivity activity = open();
        View synth = activity.findViewById(R.id.synth3);
        View vocal = activity.findViewById(R.id.vocal0);
        synth.performClick();
        vocal.performClick();     // within 200 ms of the synth press: dropped
        Thread.sleep(200);        // the pads read the wall clock
        vocal.performClick();
        // Unlike the bass group, these pads are never left selected after a press.
        assertFalse(synth.isSelected());
        assertFalse(vocal.isSelected());
        // Exactly one playback each: the synth press and the vocal press after the wait; the quick
        // vocal press is not played.
        assertEquals(1, soundPool().getResourcePlaybacks(R.raw.synth3).size());
        assertEquals(1, soundPool().getResourcePlaybacks(R.raw.vocal0).size());
    }

    @Test
    public void lockedVocalPadShowsTheRateDialog() {
        MainActivity activity = open();
        View vocal = activity.findViewById(R.id.vocal1);
        // nothing in the screen asks isLockedPad about a pad (onCreate asks about the ad
        // container), so it is called here as the pad check it is written to be
        assertFalse(isLocked(activity, vocal));      // KEY_RATED never stored
        assertFalse(ShadowDialog.getLatestDialog() instanceof RateDialog);

        // With KEY_RATED stored as false only the vocal pad is locked: synth3 stays open, while
        // vocal1 is refused and shows a RateDialog with the lock title.
        activity.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(AppConstants.KEY_RATED, false).commit();
        assertFalse(isLocked(activity, activity.findViewById(R.id.synth3)));
        assertTrue(isLocked(activity, vocal));
        RateDialog dialog = (RateDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dlg_rate_lock), ((TextView) dialog.findViewById(R.id.tv_rate_title)).getText().toString());
        dialog.findViewById(R.id.btn_rate_positive).performClick();     // to the store
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        // Once KEY_RATED is stored as true, the vocal pad is no longer locked.
        activity.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(AppConstants.KEY_RATED, true).commit();
        assertFalse(isLocked(activity, vocal));
    }

    private static boolean isLocked(MainActivity activity, View pad) {
        // Calls the private isLockedPad(View) by reflection and returns its answer.
        return ReflectionHelpers.callInstanceMethod(activity, "isLockedPad", ClassParameter.from(View.class, pad));
    }

    @Test
    public void recordingWithPadsIsMixedNamedAndSavedAsMp3() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the drum clip is read from the raw resource's descriptor: key it by its offset
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        // Empties the decoded cache so it holds only what this run decodes.
        for (File f : DirectoryHelper.getDecodedCacheDir(app).listFiles()) {
            f.delete();
        }
        AssetFileDescriptor afd = app.getResources().openRawResourceFd(R.raw.drum0);
        // Registers, as drum0's extractor track, 44100 Hz stereo PCM with a 441 Hz tone of
        // amplitude 8000 on each channel.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                format(44100, 2), pcm(44100, 44100, tone(441, 8000), tone(441, 8000)));
        afd.close();
        // A stub MediaStore provider takes the insert that the save makes, so it can be read back
        // below.
        Robolectric.setupContentProvider(ExportTest.MediaStoreStub.class, MediaStore.AUTHORITY);
        MainActivity activity = open();
        View record = activity.findViewById(R.id.mbtn_record);

        record.performClick();
        // While recording, the button shows an AnimationDrawable.
        assertTrue(((ImageButton) record).getDrawable() instanceof AnimationDrawable);
        activity.findViewById(R.id.drum0).performClick();
        // the recorder measures the wall clock, the screen's handler the looper's clock
        for (int i = 0; i < 30; i++) {
            // Each step advances both clocks by 50 ms, so 30 steps give about 1.5 s of recording.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // while recording the crossfader (50) is handed to the mixer every 50 ms
        int synced = AudioMixer.getInstance().getVolumes().size();
        // About 30 syncs are expected in 1.5 s; a floor of 25 leaves room for timing slack.
        assertTrue(synced >= 25);
        record.performClick();
        assertFalse(((ImageButton) record).getDrawable() instanceof AnimationDrawable);
        // Stopping the recording also deselects the pad that was playing.
        assertFalse(activity.findViewById(R.id.drum0).isSelected());

        // The name dialog appears only once the mix is ready, so the test waits for it.
        AudioPickerDialog nameDialog = await(() -> ShadowDialog.getLatestDialog() instanceof AudioPickerDialog
                ? (AudioPickerDialog) ShadowDialog.getLatestDialog() : null);
        assertTrue(nameDialog.isShowing());
        // The fader was never moved, so every synced value is the midpoint 0.5.
        for (float v : AudioMixer.getInstance().getVolumes()) {
            assertEquals(0.5f, v, 0f);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Half a second more of looper time adds at most one value: syncing ends with the
        // recording.
        assertTrue(AudioMixer.getInstance().getVolumes().size() <= synced + 1);

        // Confirming the name saves the MP3 and then shows a dialog offering to delete it.
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof ConfirmDeleteDialog);
        File[] saved = new File(DirectoryHelper.getSaveAudiosPath(activity)).listFiles((d, n) -> n.endsWith(".mp3"));
        assertEquals(1, saved.length);
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // The saved file is registered in the media store with its absolute path as DATA.
        assertEquals(saved[0].getAbsolutePath(), values.getAsString(MediaStore.Audio.Media.DATA));
        MP3Data info = new MP3Data();
        short[] left = decodeMp3(Files.readAllBytes(saved[0].toPath()), info)[0];
        assertEquals(44100, info.samplerate);
        // the pad recording goes into the mix at 0.7 (8000 -> 5600, the MP3 round trip loses ~5%)
        int onset = 0;
        // The first sample of magnitude 1000 or more marks where the drum enters; at least 0.6 s
        // of audio must follow it.
        while (Math.abs(left[onset]) < 1000) {
            onset++;
        }
        assertTrue(onset + 0.6 * 44100 < left.length);
        // The window runs from 2205 to 24255 samples after onset, 50 ms to 550 ms at 44100 Hz, so
        // the edges of the clip are skipped; the tone must read 441 Hz within 3.
        assertEquals(441, frequency(left, 1, 0, onset + 2205, onset + 24255, 44100), 3);
        int peak = 0;
        for (int i = onset + 2205; i < onset + 24255; i++) {
            peak = Math.max(peak, Math.abs(left[i]));
        }
        // 8000 x 0.7 = 5600, with a margin of 560, 10%, for the MP3 loss.
        assertEquals(5600, peak, 560);

        // the confirm dialog offers to delete the new file again
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting removes the file and toasts a message naming it.
        assertFalse(saved[0].exists());
        assertEquals(activity.getString(R.string.delete_succeed, saved[0].getName()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void micRecorderStoppedAtOnceStopsAndOneWithoutTempFolderEndsQuietly() throws Exception {
        // Counts reads from the shadow microphone; each read blocks 10 ms and then reports the
        // full requested size.
        int[] reads = new int[1];
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                reads[0]++;
                LockSupport.parkNanos(10_000_000);
                return size;
            }
        });
        Mp3Recorder mic = Mp3Recorder.getInstance();
        mic.startRecording();
        mic.stopRecording();     // before the recorder's thread has begun
        Thread.sleep(500);
        // No read happened, so a stop issued before the recorder's thread starts keeps that thread
        // from recording.
        assertEquals(0, reads[0]);

        // storage gone: a file where the temp folder should be
        File dir = DirectoryHelper.getRecordTempDir(app);
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
        // A plain file now sits at the temp folder's path, so files cannot be created inside it.
        dir.createNewFile();
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Collects any exception that escapes the recorder's thread; the old handler is restored
        // before the assert.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        mic.startRecording();
        Thread.sleep(500);
        Thread.setDefaultUncaughtExceptionHandler(old);
        mic.stopRecording();
        ShadowAudioRecord.clearSource();
        // The recorder has to end without an uncaught exception.
        assertNull(crash[0]);
    }
}
