/*
 * Robolectric tests of PlayActivity, the mixer screen: deck play and pause, the crossfader, tracks
 * and groups loaded through result intents, sound pads, panels and the back key, list and single
 * repeat modes, group updates, navigation buttons, the float ad, the storage permission hint, and
 * the splash handover with the exit flag. setUp resets the player and pad singletons, makes every
 * media source 5000 ms long, grants storage and loads the pads. Each test then builds the activity
 * with start() (through resume) or create() (only onCreate). tearDown clears the static exit flag
 * and finishes the activity's lifecycle if the test did not.
 */
package com.lordavia.djmixer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.alibaba.fastjson.JSON;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.AdProviderImpl;
import com.lordavia.djmixer.R;
import com.lordavia.djmixer.activity.PlayActivity.Side;
import com.lordavia.djmixer.db.AudioGroupDao;
import com.lordavia.djmixer.db.DatabaseHelper;
import com.lordavia.djmixer.encode.PlayerController;
import com.lordavia.djmixer.encode.SoundPadManager;
import com.lordavia.djmixer.entiy.Audio;
import com.lordavia.djmixer.entiy.AudioGroup;
import com.lordavia.djmixer.util.AppBroadcast;
import com.lordavia.djmixer.widget.PermissionDialog;
import com.xiaomi.ad.AdSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The mixer screen: decks, crossfader, pads, panels and the buttons that leave it. */
@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<PlayActivity> controller;
    private PlayActivity a;

    @Before
    public void setUp() {
        // Nulling these singletons stops decks and pads from one test reaching the next.
        ReflectionHelpers.setStaticField(PlayerController.class, "instance", null);
        ReflectionHelpers.setStaticField(SoundPadManager.class, "instance", null);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the pads loaded, onCreate stays on this screen. The last test shows that without
        // them it hands over to SplashActivity.
        SoundPadManager.getInstance().init(app, null);
    }

    @After
    public void tearDown() {
        // exitRequested is static, so a test that sets it must not make later screens finish.
        PlayActivity.exitRequested = false;
        // Skipped when the test already destroyed the activity.
        if (controller != null && !a.isDestroyed()) {
            (a.isFinishing() ? controller : controller.pause().stop()).destroy();
        }
    }

    private void start() {
        controller = Robolectric.buildActivity(PlayActivity.class).setup();
        a = controller.get();
    }

    /** Only onCreate: Android goes on to onDestroy when onCreate finishes the activity. */
    private void create() {
        controller = Robolectric.buildActivity(PlayActivity.class).create();
        a = controller.get();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int icon(int id) {
        // The resource id the drawable was created from, which tells the play, pause and record
        // icons apart.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private MediaPlayer player(String field) {
        // The decks' players are private fields of PlayerController, read by name.
        return ReflectionHelpers.getField(PlayerController.getInstance(a), field);
    }

    /** Answers the add-music button as AudiosAct does. */
    private void pick(int button, Intent result) {
        click(button);
        // Takes the for-result intent the button started and answers it with RESULT_OK and the
        // given data. getNextStartedActivityForResult also removes that intent from the queue.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        idle();
    }

    /** Picks a group of audios for the left deck. */
    private void pickLeftGroup(String... names) {
        AudioGroup group = new AudioGroup();
        group.setGroup_name("set");
        List<Object> items = new ArrayList<>();
        for (String name : names) {
            Audio audio = new Audio();
            // Only paths are set; the files are never created. The media info provider accepts any
            // source, so they still "play".
            audio.setPath(new File(app.getCacheDir(), name).getPath());
            items.add(audio);
        }
        group.setAudiolists(items);
        // Type 1 and the group serialised with fastjson under "intent_group", the extras the
        // activity reads for a group on the left deck.
        pick(R.id.addMusic1, new Intent().putExtra("intent_audioorvideo", 1).putExtra("intent_group", JSON.toJSONString(group)));
    }

    @Test
    public void decksPlayAndPauseTheDemoTracksWithDiscAndIcon() {
        start();
        // Before anything is picked, each deck holds its demo track from a raw resource.
        assertEquals(R.raw.four_on_the_dancefloor, shadowOf(player("leftAudioPlayer")).getSourceResId());
        assertEquals(R.raw.hey_now, shadowOf(player("rightAudioPlayer")).getSourceResId());
        PlayerController decks = PlayerController.getInstance(a);

        // Only the tapped deck plays, with the pause icon and its disc animating. The other disc
        // stays still.
        click(R.id.left_play_or_pause);
        assertTrue(decks.isPlaying(Side.Left));
        assertFalse(decks.isPlaying(Side.Right));
        assertEquals(R.drawable.pause, icon(R.id.left_play_or_pause));
        assertNotNull(a.findViewById(R.id.play1).getAnimation());
        assertNull(a.findViewById(R.id.play2).getAnimation());

        click(R.id.right_play_or_pause);
        click(R.id.left_play_or_pause);
        assertFalse(decks.isPlaying(Side.Left));
        assertTrue(decks.isPlaying(Side.Right));
        assertEquals(R.drawable.play, icon(R.id.left_play_or_pause));
        assertNull(a.findViewById(R.id.play1).getAnimation());
        assertEquals(R.drawable.pause, icon(R.id.right_play_or_pause));

        // The tap follows the player, not the icon: a deck paused elsewhere starts again.
        decks.pause(Side.Right);
        click(R.id.right_play_or_pause);
        assertTrue(decks.isPlaying(Side.Right));
    }

    @Test
    public void crossfaderSetsRightToValueAndLeftToTheRest() {
        start();
        SeekBar fader = a.findViewById(R.id.sbPlayerVolume);
        // Default fader is 50. At 30, the right deck gets 30/100 = 0.3 and the left the remaining
        // 0.7, on both channels.
        assertEquals(50, fader.getProgress());
        fader.setProgress(30);
        assertEquals(0.3f, shadowOf(player("rightAudioPlayer")).getLeftVolume(), 1e-6);
        assertEquals(0.3f, shadowOf(player("rightAudioPlayer")).getRightVolume(), 1e-6);
        assertEquals(0.7f, shadowOf(player("leftAudioPlayer")).getLeftVolume(), 1e-6);
        assertEquals(0.7f, shadowOf(player("leftAudioPlayer")).getRightVolume(), 1e-6);
        // At the end of the fader the left deck is silent.
        fader.setProgress(100);
        assertEquals(1f, shadowOf(player("rightAudioPlayer")).getLeftVolume(), 1e-6);
        assertEquals(0f, shadowOf(player("leftAudioPlayer")).getLeftVolume(), 1e-6);
    }

    @Test
    public void tracksLoadedOnTheDecksGetTheCrossfadeUnchanged() {
        start();
        ((SeekBar) a.findViewById(R.id.sbPlayerVolume)).setProgress(53);
        // Each pick replaces a deck's player. Fader 53 must still give right 0.53 and left 1 −
        // 0.53 = 0.47 on the new players.
        pick(R.id.addMusic1, new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "l.mp3"))));
        pick(R.id.addMusic2, new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "r.mp3"))));
        assertEquals("l.mp3", source(player("leftAudioPlayer")));
        assertEquals("r.mp3", source(player("rightAudioPlayer")));
        assertEquals(0.53f, shadowOf(player("rightAudioPlayer")).getLeftVolume(), 1e-6);
        assertEquals(0.47f, shadowOf(player("leftAudioPlayer")).getLeftVolume(), 1e-6);
    }

    @Test
    public void padsToggleOnePerGroupAndOneShotsKeepA200msGuard() throws InterruptedException {
        start();
        SoundPadManager pads = SoundPadManager.getInstance();
        // The pad manager's SoundPool is private. Its shadow records which raw resources were
        // played.
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(pads, "soundPool"));

        click(R.id.bass3);
        assertTrue(pool.wasResourcePlayed(R.raw.bass3));
        assertTrue(a.findViewById(R.id.bass3).isSelected());
        // bass3 and bass4 share a group, so picking bass4 deselects bass3 and stops its stream (id
        // −1).
        click(R.id.bass4);
        assertFalse(a.findViewById(R.id.bass3).isSelected());
        assertTrue(a.findViewById(R.id.bass4).isSelected());
        assertEquals(-1, pads.getPad(R.id.bass3).getStreamId());
        click(R.id.lead0);
        assertTrue(a.findViewById(R.id.lead0).isSelected());
        assertTrue("another group keeps its pad", a.findViewById(R.id.bass4).isSelected());
        // Tapping a selected looping pad stops it without playing it again, so bass4 has exactly
        // one playback.
        click(R.id.bass4);
        assertFalse(a.findViewById(R.id.bass4).isSelected());
        assertEquals(-1, pads.getPad(R.id.bass4).getStreamId());
        assertEquals(1, pool.getResourcePlaybacks(R.raw.bass4).size());

        click(R.id.synth3);
        // synth3 and vocal0 fire less than 200 ms apart, so vocal0 is ignored. synth3 is a
        // one-shot and never stays selected.
        click(R.id.vocal0);
        assertEquals(1, pool.getResourcePlaybacks(R.raw.synth3).size());
        assertFalse("within 200 ms of a synth tap", pool.wasResourcePlayed(R.raw.vocal0));
        assertFalse(a.findViewById(R.id.synth3).isSelected());
        // 250 ms passes the 200 ms guard, so synth3 can fire again.
        Thread.sleep(250);
        click(R.id.synth3);
        assertEquals("a one-shot plays again instead of stopping", 2, pool.getResourcePlaybacks(R.raw.synth3).size());
        assertFalse(a.findViewById(R.id.synth3).isSelected());
    }

    @Test
    public void panelsToggleAndBackClosesThemBeforeTheExitDialog() {
        start();
        pickLeftGroup("a.mp3", "b.mp3");
        View panel = a.findViewById(R.id.eqScrollView1);
        View mode = a.findViewById(R.id.mbtn_musiclist_leftmode);
        // Loading a group opens the left panel and fills its list with the group's two tracks.
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.eq1).getVisibility());
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.recycle_list_left)).getAdapter().getItemCount());

        click(R.id.eq1);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.GONE, mode.getVisibility());
        assertFalse(a.findViewById(R.id.eq1).isSelected());
        click(R.id.eq1);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(a.findViewById(R.id.eq1).isSelected());

        // The left mode starts in single mode, so the first tap switches to list mode. Each tap
        // shows the matching icon and toast.
        click(R.id.mbtn_musiclist_leftmode);
        assertEquals(R.drawable.icon_list_recycle, icon(R.id.mbtn_musiclist_leftmode));
        assertEquals(a.getString(R.string.listrecycle), ShadowToast.getTextOfLatestToast());
        click(R.id.mbtn_musiclist_leftmode);
        assertEquals(R.drawable.icon_single_recycle, icon(R.id.mbtn_musiclist_leftmode));
        assertEquals(a.getString(R.string.singglerecycle), ShadowToast.getTextOfLatestToast());

        // A video on the right deck shows its movie panel, which slides out and back in.
        pick(R.id.addMusic2, new Intent().putExtra("intent_audioorvideo", 2).setData(Uri.fromFile(new File(app.getCacheDir(), "v.mp4"))));
        View movie = a.findViewById(R.id.Movie_ScrollView2);
        View showMovie = a.findViewById(R.id.mbtn_showmovie_right);
        assertEquals(View.VISIBLE, movie.getVisibility());
        assertEquals(View.VISIBLE, showMovie.getVisibility());
        // A width above zero shows the panel was laid out, so the width can be compared with the
        // translation.
        assertTrue(movie.getWidth() > 0);
        click(R.id.mbtn_showmovie_right);
        // 600 ms of looper time lets the slide animation finish. A translation equal to the width
        // means the panel is fully out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(movie.getWidth(), movie.getTranslationX(), 0.01);
        assertFalse(showMovie.isSelected());
        click(R.id.mbtn_showmovie_right);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(0, movie.getTranslationX(), 0.01);
        assertTrue(showMovie.isSelected());

        click(R.id.eq2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.eqScrollView2).getVisibility());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back closes open panels one per press, left before right. A dialog appears only once
        // none are open.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("left closes first", View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.eqScrollView2).getVisibility());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(View.GONE, a.findViewById(R.id.eqScrollView2).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        idle();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // Confirming the exit dialog finishes the activity.
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void listModeAdvancesAndWrapsWhileSingleModeRepeats() {
        start();
        pickLeftGroup("a.mp3", "b.mp3");
        RecyclerView list = a.findViewById(R.id.recycle_list_left);
        MediaPlayer first = player("leftAudioPlayer");
        assertEquals("the group arrives reversed", "b.mp3", source(first));

        // In the default single mode a finished track restarts on the same player.
        shadowOf(first).invokeCompletionListener();
        assertSame("single mode keeps the track", first, player("leftAudioPlayer"));
        assertTrue(first.isPlaying());

        // Switching to list mode, a completion loads the next track into a new player. After the
        // last track it wraps to the first.
        click(R.id.mbtn_musiclist_leftmode);
        shadowOf(first).invokeCompletionListener();
        idle();
        MediaPlayer second = player("leftAudioPlayer");
        assertEquals("a.mp3", source(second));
        assertTrue(second.isPlaying());
        shadowOf(second).invokeCompletionListener();
        assertEquals("wraps to the first", "b.mp3", source(player("leftAudioPlayer")));

        // A tap on a row plays it and list mode goes on from there.
        idle();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals("a.mp3", source(player("leftAudioPlayer")));
        assertEquals(R.drawable.pause, icon(R.id.left_play_or_pause));
        shadowOf(player("leftAudioPlayer")).invokeCompletionListener();
        assertEquals("b.mp3", source(player("leftAudioPlayer")));
    }

    @Test
    public void aClosedScreenNoLongerReloadsItsGroupOnUpdate() {
        // A fresh DatabaseHelper, so the group table holds only what this test saves.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        AudioGroupDao dao = new AudioGroupDao(DatabaseHelper.getInstance(app));
        Audio audio = new Audio();
        audio.setPath(new File(app.getCacheDir(), "a.mp3").getPath());
        dao.save("set", new ArrayList<>(Arrays.asList(audio)));
        start();
        pick(R.id.addMusic1, new Intent().putExtra("intent_audioorvideo", 1).putExtra("intent_group", JSON.toJSONString(dao.findAll().get(0))));
        // The first screen loads the saved group, then is fully torn down. The pads are loaded
        // again for the second screen, as setUp did for the first.
        controller.pause().stop().destroy();
        SoundPadManager.getInstance().init(app, null);
        start();
        audio.setPath(new File(app.getCacheDir(), "b.mp3").getPath());
        assertTrue(dao.save("set", new ArrayList<>(Arrays.asList(audio))));
        // The group now points at b.mp3. Only a screen still listening for group updates would
        // reload it.
        AppBroadcast.send(new Intent(AppBroadcast.ACTION_GROUP_UPDATE).putExtra("intent_groupname", "set"));
        idle();
        // A demo track is set by resource id, so its URI stays null. A reload of the group would
        // have set a file URI here.
        assertNull("the open screen keeps its demo track", shadowOf(player("leftAudioPlayer")).getSourceUri());
    }

    private static String source(MediaPlayer player) {
        // Only the last path segment is compared, since picked files live in the cache folder.
        return new File(shadowOf(player).getSourceUri().getPath()).getName();
    }

    @Test
    public void buttonsOpenSettingsRecordListAndPicker() {
        start();
        click(R.id.ivSetting);
        // Each button starts its screen. The add-music buttons start AudiosAct for a result: 2002
        // for the right deck, 2001 for the left.
        assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(R.id.record_list);
        assertEquals(RecordListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(R.id.addMusic2);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AudiosAct.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(2002, pick.requestCode);
        click(R.id.addMusic1);
        assertEquals(2001, shadowOf(a).getNextStartedActivityForResult().requestCode);
        // With no ad setup in this test, the float ad container stays empty.
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.floatAd)).getChildCount());
    }

    @Test
    public void floatAdFillsTheContainerWhenItsStrategyShows() {
        // The mock ad SDK plus the "float" strategy from config.json set to show. After the posted
        // work runs, the container holds one ad view.
        AdSdk.setMockOn();
        AdManager.init(app, "config.json", "tencent", new AdProviderImpl());
        assertTrue(AdManager.getInstance().getStrategy("float").isShow());
        start();
        idle();
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.floatAd)).getChildCount());
    }

    @Test
    public void storageDeniedShowsOneHintThatGoesOnceGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        // With storage denied, the record button shows a PermissionDialog and the icon stays the
        // still record icon.
        click(R.id.mbtn_record);
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint instanceof PermissionDialog);
        assertTrue(hint.isShowing());
        assertEquals("no recording", R.drawable.record, icon(R.id.mbtn_record));
        click(R.id.addMusic1);
        click(R.id.record_list);
        // Other storage-dependent buttons start nothing and open no second hint.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertSame("one hint at a time", hint, ShadowDialog.getLatestDialog());

        // Resuming while still denied keeps the hint. After permission is granted, the next resume
        // dismisses it.
        controller.pause();
        controller.resume();
        assertTrue("still denied", hint.isShowing());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller.pause();
        controller.resume();
        assertFalse(hint.isShowing());
    }

    @Test
    public void screenHandsOverToSplashUntilPadsAreLoadedAndHonoursExit() {
        // Without loaded pads, onCreate finishes at once and starts SplashActivity.
        SoundPadManager.getInstance().release();
        create();
        assertTrue(a.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        controller.destroy();
        // Destroying this screen must not clear the pad manager instance, which is left for the
        // splash.
        assertNotNull("the pad manager is left for the splash", ReflectionHelpers.getStaticField(SoundPadManager.class, "instance"));

        SoundPadManager.getInstance().init(app, null);
        // With the exit flag set, onCreate finishes, resets the flag and inflates nothing, so
        // leftPad is absent.
        PlayActivity.exitRequested = true;
        create();
        assertTrue(a.isFinishing());
        assertFalse(PlayActivity.exitRequested);
        assertNull(a.findViewById(R.id.leftPad));
    }
}
