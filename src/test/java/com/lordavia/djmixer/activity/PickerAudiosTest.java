/*
 * Tests that drive PlayActivity's two decks through the AudiosAct picker. openPicker clicks a
 * deck's add button and builds the picker from the intent PlayActivity started; the test then taps
 * rows, and returnResult hands the picker's result code and intent back to PlayActivity.
 * openPicker only peeks the started intent, so each openPicker has to be followed by returnResult,
 * which takes the intent off the queue. Media exist as MediaStore rows made by addMedia, each
 * backed by an empty real file, and groups are saved through the picker's name dialog into the app
 * database. Assertions read PlayerController's private fields and the left list's adapter.
 */
package com.lordavia.djmixer.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.VideoView;

import com.lordavia.djmixer.R;
import com.lordavia.djmixer.adapter.AudioListAdapter;
import com.lordavia.djmixer.db.AudioGroupDao;
import com.lordavia.djmixer.db.DatabaseHelper;
import com.lordavia.djmixer.encode.PlayerController;
import com.lordavia.djmixer.encode.SoundPadManager;
import com.lordavia.djmixer.entiy.Audio;
import com.lordavia.djmixer.entiy.VideoInfo;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The deck picker (issue 6): PlayActivity starts AudiosAct and reads its result, as the app does. */
@RunWith(RobolectricTestRunner.class)
public class PickerAudiosTest {
    private Application app;
    private ActivityController<PlayActivity> playController;
    private PlayActivity play;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the cached database helper and deck controller so each test gets fresh ones.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(PlayerController.class, "instance", null);
        // Every deck source reports 5000 ms and prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The pad manager is initialised before PlayActivity is built and set up.
        SoundPadManager.getInstance().init(app, null);
        playController = Robolectric.buildActivity(PlayActivity.class).setup();
        play = playController.get();
    }

    @After
    public void tearDown() {
        playController.pause().stop().destroy();
    }

    /** A MediaStore row and its file; dateAdded orders the picker's lists (newest first). */
    private File addMedia(boolean video, String name, long duration, long dateAdded) throws Exception {
        // Name, folder and duration are set on insert; DATE_ADDED is written by a separate update,
        // and the DATA path the provider assigned is read back to place the file.
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, video ? "Movies/" : "Music/");
        v.put(MediaStore.MediaColumns.DURATION, duration);
        Uri row = app.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        v.clear();
        v.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        app.getContentResolver().update(row, v, null, null);
        Cursor c = app.getContentResolver().query(row, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        c.moveToFirst();
        File file = new File(c.getString(0));
        c.close();
        // An empty file is created at that path because the picker leaves out rows whose file is
        // missing.
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    private AudiosAct openPicker(int addButton) {
        play.findViewById(addButton).performClick();
        // The system would build the picker from this intent; peek leaves it queued for
        // returnResult to take.
        Intent started = shadowOf(play).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AudiosAct.class, started).setup().get();
    }

    private void returnResult(AudiosAct picker) {
        // Delivers the picker's code and intent to PlayActivity's onActivityResult, then runs the
        // work it posts.
        Intent started = shadowOf(play).getNextStartedActivityForResult().intent;
        shadowOf(play).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(Activity picker, String text) {
        ListView list = picker.findViewById(R.id.lv_picker_items);
        // Clicks the first row whose text contains the given text and fails if there is none.
        int index = shadowOf(list).findIndexOfItemContainingText(text);
        assertTrue(text + " listed", index >= 0);
        shadowOf(list).performItemClick(index);
    }

    /** New group, tick the items, save under the name through the name dialog. */
    private void saveGroup(AudiosAct picker, String name, String... items) {
        picker.findViewById(R.id.btn_picker_new_group).performClick();
        for (String item : items) {
            tap(picker, item);
        }
        picker.findViewById(R.id.btn_picker_save_group).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object deck(String field) {
        // Reads a private PlayerController field such as leftPath or leftAudioPlayer.
        return ReflectionHelpers.getField(PlayerController.getInstance(play), field);
    }

    private AudioListAdapter leftList() {
        // Stays null until a group is loaded on the left deck, as the back test checks.
        return (AudioListAdapter) ((RecyclerView) play.findViewById(R.id.recycle_list_left)).getAdapter();
    }

    private String leftItem(int i) {
        return ((Audio) leftList().getData().get(i)).getPath();
    }

    @Test
    public void job1_pickedAudiosLoadIntoEachDeck() throws Exception {
        // Date-added values 100 and 200 put two above one in the newest-first list.
        File one = addMedia(false, "one.mp3", 4000, 100);
        File two = addMedia(false, "two.mp3", 4000, 200);
        AudiosAct picker = openPicker(R.id.addMusic1);
        tap(picker, "one");
        returnResult(picker);
        picker = openPicker(R.id.addMusic2);
        tap(picker, "two");
        returnResult(picker);

        // Each single pick loads only its own deck and leaves the player paused.
        assertEquals(one.getPath(), deck("leftPath"));
        assertEquals(two.getPath(), deck("rightPath"));
        MediaPlayer left = (MediaPlayer) deck("leftAudioPlayer");
        assertEquals(Uri.fromFile(one), shadowOf(left).getSourceUri());
        assertFalse(left.isPlaying());
    }

    @Test
    public void job2_pickedVideoShowsTheVideoPanelAndLoads() throws Exception {
        File clip = addMedia(true, "clip.mp4", 3000, 100);
        AudiosAct picker = openPicker(R.id.addMusic1);
        // Switching the radio button to videos lists the clip.
        picker.findViewById(R.id.rb_picker_videos).performClick();
        tap(picker, "clip");
        returnResult(picker);

        // A picked video makes the video panel visible and plays the clip's file URI in the left
        // VideoView.
        assertEquals(View.VISIBLE, play.findViewById(R.id.Movie_ScrollView1).getVisibility());
        VideoView video = play.findViewById(R.id.surfaceview_left);
        assertEquals(Uri.fromFile(clip).toString(), shadowOf(video).getVideoURIString());
        assertEquals(clip.getPath(), deck("leftPath"));
    }

    /** Saves one (older) and two (newer) as a group and loads it on the left deck. */
    private File[] loadGroup(String name) throws Exception {
        // one is added at 100 and two at 200, so the picker lists two first.
        File[] files = {addMedia(false, "one.mp3", 4000, 100), addMedia(false, "two.mp3", 4000, 200)};
        AudiosAct picker = openPicker(R.id.addMusic1);
        saveGroup(picker, name, "one", "two");
        // Once saved, the group shows up as a row, and tapping it returns it as the result.
        tap(picker, name);
        returnResult(picker);
        return files;
    }

    @Test
    public void job3_groupLoadsPausedAdvancesInListModeAndRepeatsInSingleMode() throws Exception {
        File[] files = loadGroup("Party");
        String one = files[0].getPath();
        String two = files[1].getPath();
        assertEquals(one, leftItem(0)); // saved newest first as listed, reversed by the deck
        assertEquals(two, leftItem(1));
        assertEquals(0, leftList().getSelectedPosition());
        assertEquals(one, deck("leftPath"));
        assertFalse(((MediaPlayer) deck("leftAudioPlayer")).isPlaying());

        // The mode button toggles between modes: this first click sets list mode, and the second
        // click further down sets single mode.
        play.findViewById(R.id.mbtn_musiclist_leftmode).performClick(); // list mode
        // In list mode, completion swaps in a new player for the next item, which starts on its
        // prepared event.
        shadowOf((MediaPlayer) deck("leftAudioPlayer")).invokeCompletionListener();
        MediaPlayer next = (MediaPlayer) deck("leftAudioPlayer");
        shadowOf(next).invokePreparedListener(); // the framework's prepared event
        assertEquals(two, deck("leftPath"));
        assertTrue(next.isPlaying());
        // Completion of the last item wraps back to the first.
        shadowOf(next).invokeCompletionListener();
        assertEquals(0, leftList().getSelectedPosition()); // wraps
        assertEquals(one, deck("leftPath"));

        play.findViewById(R.id.mbtn_musiclist_leftmode).performClick(); // single mode
        MediaPlayer player = (MediaPlayer) deck("leftAudioPlayer");
        // In single mode, completion restarts the same player instead of advancing.
        shadowOf(player).invokeCompletionListener();
        assertSame(player, deck("leftAudioPlayer"));
        assertTrue(player.isPlaying());
        assertEquals(0, leftList().getSelectedPosition());
    }

    @Test
    public void job4_changedGroupIsReloadedFromTheDatabase() throws Exception {
        String name = "DJ's \"set\""; // quotes reach the SQL only as parameters
        File[] files = loadGroup(name);
        File clip = addMedia(true, "clip.mp4", 3000, 300);
        AudiosAct picker = openPicker(R.id.addMusic2);
        // Saving under the same name from the right deck's picker changes the stored group to one
        // and clip; backing out then returns no pick.
        saveGroup(picker, name, "one", "clip");
        picker.onBackPressed();
        returnResult(picker);

        // now [one, clip], reversed: the video comes first, comes back as a VideoInfo and is loaded
        assertEquals(clip.getPath(), ((VideoInfo) leftList().getData().get(0)).getFilepath());
        assertEquals(files[0].getPath(), leftItem(1));
        assertEquals(View.VISIBLE, play.findViewById(R.id.Movie_ScrollView1).getVisibility());
        assertEquals(clip.getPath(), shadowOf((VideoView) play.findViewById(R.id.surfaceview_left)).getVideoURIString());
        // Saving under an existing name replaces that group rather than adding a second row.
        assertEquals(1, new AudioGroupDao(DatabaseHelper.getInstance(app)).findAll().size());
        assertNull(((RecyclerView) play.findViewById(R.id.recycle_list_right)).getAdapter());
    }

    @Test
    public void job5_backLeavesTheDeckAndANamelessGroupIsRefused() throws Exception {
        addMedia(false, "one.mp3", 4000, 100);
        Object before = deck("leftAudioPlayer");
        String beforePath = (String) deck("leftPath");
        AudiosAct picker = openPicker(R.id.addMusic1);
        // A name of spaces is refused with a toast; nothing is stored and the save button stays
        // visible.
        saveGroup(picker, "   ", "one");
        assertEquals(app.getString(R.string.picker_group_name_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(new AudioGroupDao(DatabaseHelper.getInstance(app)).findAll().isEmpty());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.btn_picker_save_group).getVisibility());

        // Back cancels, so the deck keeps its player and path and no list is built.
        picker.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        returnResult(picker);
        assertSame(before, deck("leftAudioPlayer"));
        assertEquals(beforePath, deck("leftPath"));
        assertNull(leftList());
    }

    @Test
    public void listsSkipMissingFilesAndSilentVideosAndAnEmptyPickIsRefused() throws Exception {
        // one.mp3 has duration 0 but is still listed, gone.mp3 is left out because its file was
        // deleted, and the video with duration 0 is not listed.
        addMedia(false, "one.mp3", 0, 100);
        addMedia(false, "gone.mp3", 4000, 200).delete();
        addMedia(true, "still.mp4", 0, 100);
        AudiosAct picker = openPicker(R.id.addMusic1);
        ListView list = picker.findViewById(R.id.lv_picker_items);
        assertEquals(1, list.getAdapter().getCount());
        picker.findViewById(R.id.rb_picker_videos).performClick();
        assertEquals(0, list.getAdapter().getCount());

        // Saving a new group with nothing ticked shows a toast and opens no name dialog.
        picker.findViewById(R.id.btn_picker_new_group).performClick();
        picker.findViewById(R.id.btn_picker_save_group).performClick();
        assertEquals(app.getString(R.string.picker_nothing_picked), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
