package com.lordavia.djmixer.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.lordavia.djmixer.entiy.AudioGroup;
import com.lordavia.djmixer.entiy.VideoInfo;
import com.lordavia.djmixer.util.AppBroadcast;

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
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(PlayerController.class, "instance", null);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SoundPadManager.getInstance().init2(app, null);
        playController = Robolectric.buildActivity(PlayActivity.class).setup();
        play = playController.get();
    }

    @After
    public void tearDown() {
        playController.pause().stop().destroy();
    }

    /** A MediaStore row and its file; dateAdded orders the picker's lists (newest first). */
    private File addMedia(boolean video, String name, long duration, long dateAdded) throws Exception {
        Uri table = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, video ? "Movies/" : "Music/");
        v.put(MediaStore.MediaColumns.DURATION, duration);
        Uri row = app.getContentResolver().insert(table, v);
        ContentValues date = new ContentValues();
        date.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        app.getContentResolver().update(row, date, null, null);
        Cursor c = app.getContentResolver().query(row, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        c.moveToFirst();
        File file = new File(c.getString(0));
        c.close();
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    private AudiosAct openPicker(int addButton) {
        play.findViewById(addButton).performClick();
        Intent started = shadowOf(play).peekNextStartedActivityForResult().intent;
        assertEquals(AudiosAct.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AudiosAct.class, started).setup().get();
    }

    private void returnResult(AudiosAct picker) {
        Intent started = shadowOf(play).getNextStartedActivityForResult().intent;
        shadowOf(play).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(Activity picker, String text) {
        ListView list = (ListView) picker.findViewById(R.id.lv_picker_items);
        int index = shadowOf(list).findIndexOfItemContainingText(text);
        assertTrue(text + " listed", index >= 0);
        shadowOf(list).performItemClick(index);
    }

    private static EditText findEdit(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** New group, tick the items, save under the name through the name dialog. */
    private void saveGroup(AudiosAct picker, String name, String... items) {
        picker.findViewById(R.id.btn_picker_new_group).performClick();
        for (String item : items) {
            tap(picker, item);
        }
        picker.findViewById(R.id.btn_picker_save_group).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object deck(String field) {
        return ReflectionHelpers.getField(PlayerController.getInstance(play), field);
    }

    private AudioListAdapter leftList() {
        return (AudioListAdapter) ((RecyclerView) play.findViewById(R.id.recycle_list_left)).getAdapter();
    }

    @Test
    public void job1_pickedAudiosLoadIntoEachDeck() throws Exception {
        File one = addMedia(false, "one.mp3", 4000, 100);
        File two = addMedia(false, "two.mp3", 4000, 200);

        AudiosAct picker = openPicker(R.id.addMusic1);
        tap(picker, "one");
        assertTrue(picker.isFinishing());
        returnResult(picker);
        picker = openPicker(R.id.addMusic2);
        tap(picker, "two");
        returnResult(picker);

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
        picker.findViewById(R.id.rb_picker_videos).performClick();
        tap(picker, "clip.mp4");
        returnResult(picker);

        assertEquals(View.VISIBLE, play.findViewById(R.id.Movie_ScrollView1).getVisibility());
        VideoView video = (VideoView) play.findViewById(R.id.surfaceview_left);
        assertEquals(Uri.fromFile(clip).toString(), shadowOf(video).getVideoURIString());
        assertEquals(clip.getPath(), deck("leftPath"));
    }

    /** Saves one (older) and two (newer) as "Party" and loads the group on the left deck. */
    private void loadPartyGroup() throws Exception {
        addMedia(false, "one.mp3", 4000, 100);
        addMedia(false, "two.mp3", 4000, 200);
        AudiosAct picker = openPicker(R.id.addMusic1);
        saveGroup(picker, "Party", "one", "two");
        tap(picker, "Party");
        returnResult(picker);
    }

    @Test
    public void job3_groupLoadsPausedAdvancesInListModeAndRepeatsInSingleMode() throws Exception {
        loadPartyGroup();
        String one = ((Audio) leftList().getData().get(0)).getPath();
        String two = ((Audio) leftList().getData().get(1)).getPath();
        assertTrue(one.endsWith("one.mp3") && two.endsWith("two.mp3"));
        assertEquals(0, leftList().getSelectedPosition());
        assertEquals(one, deck("leftPath"));
        assertFalse(((MediaPlayer) deck("leftAudioPlayer")).isPlaying());

        play.findViewById(R.id.mbtn_musiclist_leftmode).performClick(); // list mode
        MediaPlayer player = (MediaPlayer) deck("leftAudioPlayer");
        shadowOf(player).invokeCompletionListener();
        MediaPlayer next = (MediaPlayer) deck("leftAudioPlayer");
        shadowOf(next).invokePreparedListener(); // the framework's prepared event
        assertEquals(1, leftList().getSelectedPosition());
        assertEquals(two, deck("leftPath"));
        assertTrue(next.isPlaying());
        shadowOf(next).invokeCompletionListener();
        assertEquals(0, leftList().getSelectedPosition()); // wraps
        assertEquals(one, deck("leftPath"));

        play.findViewById(R.id.mbtn_musiclist_leftmode).performClick(); // single mode
        player = (MediaPlayer) deck("leftAudioPlayer");
        shadowOf(player).invokeCompletionListener();
        assertTrue(player == deck("leftAudioPlayer") && player.isPlaying());
        assertEquals(one, deck("leftPath"));
        assertEquals(0, leftList().getSelectedPosition());
    }

    @Test
    public void job4_changedGroupIsReloadedFromTheDatabase() throws Exception {
        loadPartyGroup();
        addMedia(false, "three.mp3", 4000, 300);

        AudiosAct picker = openPicker(R.id.addMusic2);
        saveGroup(picker, "Party", "three", "two", "one");
        picker.onBackPressed();
        returnResult(picker);

        assertEquals(3, leftList().getItemCount());
        assertTrue(((Audio) leftList().getData().get(0)).getPath().endsWith("one.mp3"));
        assertTrue(((Audio) leftList().getData().get(2)).getPath().endsWith("three.mp3"));
        assertNull(((RecyclerView) play.findViewById(R.id.recycle_list_right)).getAdapter());
    }

    @Test
    public void job5_backLeavesTheDeckAndANamelessGroupIsRefused() throws Exception {
        addMedia(false, "one.mp3", 4000, 100);
        Object before = deck("leftAudioPlayer");
        String beforePath = (String) deck("leftPath");

        AudiosAct picker = openPicker(R.id.addMusic1);
        saveGroup(picker, "   ", "one");
        assertEquals(app.getString(R.string.picker_group_name_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(new AudioGroupDao(DatabaseHelper.getInstance(app)).findAll().isEmpty());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.btn_picker_save_group).getVisibility());

        picker.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        returnResult(picker);
        assertTrue(before == deck("leftAudioPlayer"));
        assertEquals(beforePath, deck("leftPath"));
        assertNull(leftList());
    }

    @Test
    public void groupOfAudioAndVideoComesBackAsTheirTypes() throws Exception {
        File clip = addMedia(true, "clip.mp4", 3000, 100);
        addMedia(false, "one.mp3", 4000, 200);

        AudiosAct picker = openPicker(R.id.addMusic1);
        saveGroup(picker, "Mixed", "one", "clip.mp4");
        tap(picker, "Mixed");
        returnResult(picker);

        // picked [one, clip], reversed by the deck: the video comes first and is loaded as one
        assertEquals(2, leftList().getItemCount());
        assertTrue(leftList().getData().get(0) instanceof VideoInfo);
        assertTrue(leftList().getData().get(1) instanceof Audio);
        assertEquals(View.VISIBLE, play.findViewById(R.id.Movie_ScrollView1).getVisibility());
        VideoView video = (VideoView) play.findViewById(R.id.surfaceview_left);
        assertEquals(clip.getPath(), shadowOf(video).getVideoURIString());
    }

    @Test
    public void savingUnderAnExistingNameUpdatesThatGroupAndOnlyThenBroadcasts() throws Exception {
        addMedia(false, "one.mp3", 4000, 100);
        addMedia(false, "two.mp3", 4000, 200);
        final List<String> sent = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getStringExtra("intent_groupname"));
            }
        };
        AppBroadcast.register(receiver, new IntentFilter(AppBroadcast.ACTION_GROUP_UPDATE));
        AudioGroupDao dao = new AudioGroupDao(DatabaseHelper.getInstance(app));

        AudiosAct picker = openPicker(R.id.addMusic1);
        saveGroup(picker, "DJ's \"set\"", "one");
        assertTrue(sent.isEmpty());
        int id = dao.findAll().get(0).getId();
        saveGroup(picker, "DJ's \"set\"", "one", "two");
        AppBroadcast.unregister(receiver);

        assertEquals("[DJ's \"set\"]", sent.toString());
        List<AudioGroup> groups = dao.findAll();
        assertEquals(1, groups.size());
        assertEquals(2, dao.findById(id).getAudiolists().size());
        assertNull(dao.findById(id + 1));
    }

    @Test
    public void nothingPickedAsksForItemsAndListsSkipMissingFilesAndSilentVideos() throws Exception {
        addMedia(false, "one.mp3", 4000, 100);
        addMedia(false, "gone.mp3", 4000, 200).delete();
        addMedia(true, "still.mp4", 0, 100);

        AudiosAct picker = openPicker(R.id.addMusic1);
        ListView list = (ListView) picker.findViewById(R.id.lv_picker_items);
        assertEquals(1, list.getAdapter().getCount());
        picker.findViewById(R.id.rb_picker_videos).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.tv_picker_empty).getVisibility());

        picker.findViewById(R.id.btn_picker_new_group).performClick();
        picker.findViewById(R.id.btn_picker_save_group).performClick();
        assertEquals(app.getString(R.string.picker_nothing_picked), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
