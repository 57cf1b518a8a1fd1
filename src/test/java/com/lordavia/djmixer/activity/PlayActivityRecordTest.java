/*
 * Robolectric tests that record a mix on PlayActivity and follow the result through mixing, naming
 * in AudioPickerDialog, MP3 encoding, MediaStore registration and the offer to delete it, plus the
 * paths where saving fails or the user cancels or leaves. setUp nulls the player, pad, mixer and
 * record singletons. It then feeds the shadow extractor synthetic tones for the bass3 pad and the
 * left demo track, registers ExportTest.MediaStoreStub, loads the pads and only then builds the
 * activity. Tests decode the saved MP3 and use Goertzel power at fixed frequencies to tell which
 * sources reached the mix.
 */
package com.lordavia.djmixer.activity;

import static com.lordavia.djmixer.audio.AudioTestUtil.await;
import static com.lordavia.djmixer.audio.AudioTestUtil.decodeMp3;
import static com.lordavia.djmixer.audio.AudioTestUtil.format;
import static com.lordavia.djmixer.audio.AudioTestUtil.pcm;
import static com.lordavia.djmixer.audio.AudioTestUtil.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.lordavia.djmixer.R;
import com.lordavia.djmixer.audio.AudioMixer;
import com.lordavia.djmixer.audio.AudioTestUtil;
import com.lordavia.djmixer.audio.ExportTest;
import com.lordavia.djmixer.encode.DirectoryHelper;
import com.lordavia.djmixer.encode.PcmData;
import com.lordavia.djmixer.encode.PlayerController;
import com.lordavia.djmixer.encode.RecordController;
import com.lordavia.djmixer.encode.SoundPadManager;
import com.lordavia.djmixer.widget.AudioPickerDialog;
import com.lordavia.djmixer.widget.ConfirmDeleteDialog;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Recording a mix on the mixer screen and saving it as an MP3. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTestUtil.ReselectableExtractor.class)
public class PlayActivityRecordTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<PlayActivity> controller;
    private PlayActivity a;

    @Before
    public void setUp() throws Exception {
        // These static instances outlive a single test. Nulling them gives each test fresh ones
        // instead of what an earlier test left behind.
        ReflectionHelpers.setStaticField(PlayerController.class, "instance", null);
        ReflectionHelpers.setStaticField(SoundPadManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AudioMixer.class, "INSTANCE", null);
        RecordController.instance = null;
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Recording is only offered with storage permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // What the platform's extractor and decoder would read: the bass3 pad as a 1000 Hz tone
        // (raw resources told apart by their offset), the left demo track as a 440 Hz tone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        AssetFileDescriptor pad = app.getResources().openRawResourceFd(R.raw.bass3);
        // One second of stereo at 44100 Hz (44100 frames): a 1000 Hz tone on both channels for the
        // bass3 pad.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(pad.getFileDescriptor(), pad.getStartOffset(), pad.getLength()),
                format(44100, 2), pcm(44100, 44100, tone(1000, 6000), tone(1000, 6000)));
        pad.close();
        // This data source must match the path the app hands the extractor for the left demo
        // track, a file in the record temp folder.
        String deck = DirectoryHelper.getRecordTempDir(app) + File.separator + "four_on_the_dancefloor.mp3";
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(deck), format(44100, 2),
                pcm(44100, 3 * 44100, tone(440, 6000), tone(440, 6000)));
        // The stub's static "inserted" is cleared, so a test that expects nothing to be registered
        // does not see an earlier test's insert.
        ReflectionHelpers.setStaticField(ExportTest.MediaStoreStub.class, "inserted", null);
        Robolectric.setupContentProvider(ExportTest.MediaStoreStub.class, MediaStore.AUTHORITY);
        // The pads must be loaded before the activity is built.
        SoundPadManager.getInstance().init(app, null);
        controller = Robolectric.buildActivity(PlayActivity.class).setup();
        a = controller.get();
    }

    @After
    public void tearDown() {
        // Codecs registered with the shadow are static, so they are cleared between tests.
        ShadowMediaCodec.clearCodecs();
        controller.pause().stop().destroy();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        // Runs whatever the click posted to the main thread before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records about a second of the bass3 pad and the left deck at crossfader 20, then stops. */
    private AudioPickerDialog recordAndStop() throws Exception {
        ((SeekBar) a.findViewById(R.id.sbPlayerVolume)).setProgress(20);
        // The fader is set to 20 before recording starts, so every volume sample taken afterwards
        // should be 0.2.
        click(R.id.mbtn_record);
        Drawable icon = ((ImageButton) a.findViewById(R.id.mbtn_record)).getDrawable();
        assertTrue(icon instanceof AnimationDrawable && ((AnimationDrawable) icon).isRunning());
        click(R.id.bass3);
        click(R.id.left_play_or_pause);
        // A real-time sleep lets the background recording threads capture audio. The fake
        // main-looper clock does not move during it.
        Thread.sleep(1000);
        List<Float> volumes = AudioMixer.getInstance().getVolumes();
        int before = volumes.size();
        // Advancing the looper clock by 1000 ms with sampling every 50 ms gives 1000 / 50 = 20 new
        // fader samples, the last being 20 / 100 = 0.2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("the fader is sampled every 50 ms", before + 20, volumes.size());
        assertEquals(0.2f, volumes.get(volumes.size() - 1), 1e-6);

        // Stopping must show the progress dialog, put back the still record icon and deselect the
        // pad.
        click(R.id.mbtn_record);
        assertTrue("the progress dialog shows", ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertEquals(R.drawable.record, shadowOf(((ImageButton) a.findViewById(R.id.mbtn_record)).getDrawable()).getCreatedFromResId());
        assertFalse(a.findViewById(R.id.bass3).isSelected());
        AudioPickerDialog picker = namePicker();
        // The volume list must not grow after stopping, so fader polling ended with the recording.
        assertEquals("the poll ends with the recording", volumes.size(), AudioMixer.getInstance().getVolumes().size());
        assertEquals("pad recording and the deck's stretch", 2, AudioMixer.getInstance().getItems().size());
        return picker;
    }

    /** Waits for the mix to be made and the dialog asking for its name. */
    private static AudioPickerDialog namePicker() throws Exception {
        // The latest dialog becomes the picker only once the mix is ready. Until then the supplier
        // yields null.
        return await(() -> ShadowDialog.getLatestDialog() instanceof AudioPickerDialog
                ? (AudioPickerDialog) ShadowDialog.getLatestDialog() : null);
    }

    /** Goertzel power of frequency f in samples s. */
    private static double power(short[] s, double f) {
        // Goertzel filter at a 44100 Hz sample rate. k = 2cos(2πf/44100), and each sample updates
        // p = x + k·p1 − p2.
        double k = 2 * Math.cos(2 * Math.PI * f / 44100), p1 = 0, p2 = 0;
        for (short x : s) {
            double p = x + k * p1 - p2;
            p2 = p1;
            p1 = p;
        }
        // For a pure tone of amplitude A at f over N samples, this comes to about (A·N/2)².
        return p1 * p1 + p2 * p2 - k * p1 * p2;
    }

    @Test
    public void recordingIsMixedSavedAsMp3RegisteredAndCanBeDeletedAgain() throws Exception {
        AudioPickerDialog picker = recordAndStop();
        EditText name = ReflectionHelpers.getField(picker, "nameEdit");
        // An empty name must be refused, with the dialog left open. Then a real name is given.
        name.setText("");
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("an empty name is refused", picker.isShowing());
        name.setText("my mix");
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.isShowing());

        // The file name is the entered name plus ".mp3", in the saved-audio folder.
        File mp3 = new File(DirectoryHelper.getSaveAudiosPath(a), "my mix.mp3");
        assertTrue(mp3.exists());
        short[] left = decodeMp3(Files.readAllBytes(mp3.toPath()), new MP3Data())[0];
        // 0.8 × 44100 = 35280 samples: most of the recorded second, with some slack for timing.
        assertTrue("at least the recorded second", left.length > 0.8 * 44100);
        // 700 Hz is in neither source, so its power is the baseline. Both tones must exceed it a
        // hundredfold.
        double pad = power(left, 1000), deck = power(left, 440), other = power(left, 700);
        assertTrue("pad in the mix", pad > 100 * other);
        assertTrue("deck in the mix", deck > 100 * other);

        // The stub caught what was inserted: the file's absolute path and the "audio/mp3" type.
        ContentValues values = ReflectionHelpers.getStaticField(ExportTest.MediaStoreStub.class, "inserted");
        assertEquals(mp3.getAbsolutePath(), values.getAsString(MediaStore.Audio.Media.DATA));
        assertEquals("audio/mp3", values.getAsString(MediaStore.Audio.Media.MIME_TYPE));

        // After saving, the latest dialog offers to delete the new file. Confirming removes it and
        // toasts its name.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof ConfirmDeleteDialog);
        ((AlertDialog) offer).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mp3.exists());
        assertEquals(a.getString(R.string.delete_succeed, "my mix.mp3"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deckJoinsAtItsInsertTimeAndLoopPadWrapsWithoutGaps() throws Exception {
        // A 0.1 s loop of whole 1000 Hz cycles: 17640 bytes, not a whole number of frames.
        AssetFileDescriptor loop = app.getResources().openRawResourceFd(R.raw.loop4);
        // 4410 frames at 44100 Hz is 0.1 s. 4410 frames × 2 channels × 2 bytes gives the 17640
        // bytes noted above.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(loop.getFileDescriptor(), loop.getStartOffset(), loop.getLength()),
                format(44100, 2), pcm(44100, 4410, tone(1000, 6000), tone(1000, 6000)));
        loop.close();
        // The loop pad starts before recording, so it sounds from the recording's first sample.
        // The deck starts about 700 ms in.
        click(R.id.loop4);
        click(R.id.mbtn_record);
        Thread.sleep(700);
        click(R.id.left_play_or_pause);
        Thread.sleep(600);
        click(R.id.mbtn_record);
        AudioPickerDialog picker = namePicker();
        // Insert time in ms becomes samples at 44.1 per ms. Multiplying before dividing keeps the
        // tenth: 700 ms → 700 × 441 / 10 = 30870. Dividing first would use 44.
        int insert = AudioMixer.getInstance().getItems().get(1).getInsertTime() * 441 / 10;
        ((EditText) ReflectionHelpers.getField(picker, "nameEdit")).setText("Sunset Jam");
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        short[] left = decodeMp3(Files.readAllBytes(new File(DirectoryHelper.getSaveAudiosPath(a), "Sunset Jam.mp3").toPath()), new MP3Data())[0];

        int delay = 0;    // the codec's delay: the loop sounds from the recording's start
        while (Math.abs(left[delay]) < 1000) {
            delay++;
        }
        // Before the deck the loop alone: one unbroken 1000 Hz tone holds all its energy.
        short[] loopAlone = Arrays.copyOfRange(left, delay, delay + insert - 2048);
        double energy = 0;
        for (short x : loopAlone) {
            energy += x * x;
        }
        // energy·N/2 equals (A·N/2)² for a pure tone, since energy ≈ N·A²/2. Reaching 90% of that
        // means almost all the sound is one unbroken 1000 Hz tone. A gap at each wrap would spread
        // energy to other frequencies.
        assertTrue("the loop wraps without a gap", power(loopAlone, 1000) > 0.9 * energy * loopAlone.length / 2);
        int onset = delay;
        // Slides a 256-sample window in 64-sample steps until 440 Hz power crosses the threshold,
        // which marks where the deck begins.
        while (power(Arrays.copyOfRange(left, onset, onset + 256), 440) < 3e10) {
            onset += 64;
        }
        // onset + 128 is the centre of the first window that hears the deck. It must lie within
        // one window plus one step (320 samples) of delay + insert.
        assertEquals("the deck joins at its insert time, within a frame", delay + insert, onset + 128, 256 + 64);
    }

    private boolean savingShows() {
        // A progress dialog counts only while it is still showing, not merely because it was once
        // shown.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    private void awaitSaveFailed() throws Exception {
        // Waits for the save_failed toast, then requires the progress dialog to be gone.
        await(() -> a.getString(R.string.save_failed).equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        assertFalse("the progress dialog goes", savingShows());
    }

    @Test
    public void aPadRecordingThatCannotBeWrittenFreesTheScreenAndTheDecks() throws Exception {
        click(R.id.mbtn_record);
        // the record temp folder turns into a file: the pad recording cannot be written
        File dir = DirectoryHelper.getRecordTempDir(a);
        // The folder is emptied first because File.delete cannot remove a folder that still has
        // files in it.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        assertTrue(dir.delete() && dir.createNewFile());
        click(R.id.mbtn_record);
        awaitSaveFailed();
        MediaPlayer left = ReflectionHelpers.getField(PlayerController.getInstance(a), "leftAudioPlayer");
        // A completion on the left deck must restart it, showing the failed save did not leave the
        // decks stuck.
        shadowOf(left).invokeCompletionListener();
        assertTrue("a finished deck replays again", left.isPlaying());
    }

    @Test
    public void aFailedMixClosesTheProgressDialogAndSaysSo() throws Exception {
        click(R.id.mbtn_record);
        // a deck's stretch whose decoded file is gone when the mix is made
        AudioMixer.getInstance().getItems().add(new PcmData(new File(app.getCacheDir(), "gone.pcm").getPath(), 0, 1));
        click(R.id.mbtn_record);
        awaitSaveFailed();
    }

    @Test
    public void theMixMayFinishAfterTheUserLeftTheScreen() throws Exception {
        click(R.id.mbtn_record);
        // No idle after this click, so the posted stop work has not run before the activity is
        // paused and stopped.
        a.findViewById(R.id.mbtn_record).performClick();    // stop, and leave before the mix is made
        controller.pause().saveInstanceState(new Bundle()).stop();
        // The name picker still appears for the stopped activity, and the progress dialog is gone.
        assertTrue(namePicker().isShowing());
        assertFalse(savingShows());
        // Brought back to resumed, so tearDown's pause, stop and destroy run in order.
        controller.restart().resume();
    }

    @Test
    public void cancellingTheNameWritesNothing() throws Exception {
        AudioPickerDialog picker = recordAndStop();
        picker.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] saved = new File(DirectoryHelper.getSaveAudiosPath(a)).list();
        // list() returns null when the folder was never made, which also counts as nothing saved.
        assertEquals(0, saved == null ? 0 : saved.length);
        assertNull(ReflectionHelpers.getStaticField(ExportTest.MediaStoreStub.class, "inserted"));
        // Cancelling must also drop the pad manager's recorder.
        assertNull(ReflectionHelpers.getField(SoundPadManager.getInstance(), "recorder"));
    }
}
