/*
 * Robolectric tests of RecordListActivity, the screen that lists the saved-audio folder. setUp
 * names that folder and two recordings, and gives the media player fake media info: broken.mp3
 * gets none, and every other source is 5000 ms long. Each test creates its files first, then calls
 * start(), then checks what the activity's lv_records ListView holds, the private "player" field
 * after a tap, the delete dialog after a long press, and the empty-state view.
 */
package com.lordavia.djmixer.activity;

import android.app.Application;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lordavia.djmixer.R;
import com.lordavia.djmixer.encode.DirectoryHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The recordings list (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class PickerRecordListTest {
    private Application app;
    private File dir;
    private File older;
    private File newer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The same folder the activity lists. older and newer only name files here; addRecordings
        // creates them.
        dir = new File(DirectoryHelper.getSaveAudiosPath(app));
        older = new File(dir, "older.mp3");
        newer = new File(dir, "newer.mp3");
        // A null MediaInfo leaves broken.mp3 with nothing to play, which is what the unplayable
        // test relies on. Every other source reports 5000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds ->
                ds.equals(DataSource.toDataSource(app, Uri.fromFile(new File(dir, "broken.mp3")))) ? null
                        : new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    private void addRecordings() throws Exception {
        // createNewFile returns false for a file that already exists, so a leftover file also
        // fails this assert.
        assertTrue(older.createNewFile() && newer.createNewFile());
        // The two times (1,000,000 ms against 2,000,000 ms) give the files a fixed age order, so
        // newer.mp3 is expected in row 0.
        older.setLastModified(1000000L);
        newer.setLastModified(2000000L);
    }

    private RecordListActivity start() {
        return Robolectric.buildActivity(RecordListActivity.class).setup().get();
    }

    private static ListView list(RecordListActivity activity) {
        return (ListView) activity.findViewById(R.id.lv_records);
    }

    /**
     * The adapter's items are the bare file names, as the String cast and the expected "newer.mp3"
     * show.
     */
    private static String row(RecordListActivity activity, int i) {
        return (String) list(activity).getAdapter().getItem(i);
    }

    @Test
    public void job1_listsNewestFirstAndPlaysTheTappedOne() throws Exception {
        addRecordings();
        RecordListActivity activity = start();
        assertEquals(2, list(activity).getAdapter().getCount());
        assertEquals("newer.mp3", row(activity, 0));
        assertEquals("older.mp3", row(activity, 1));

        // Row 1 is older.mp3, so the player's source must be that file's URI and it must already
        // be playing.
        shadowOf(list(activity)).performItemClick(1);
        MediaPlayer player = ReflectionHelpers.getField(activity, "player");
        assertEquals(Uri.fromFile(older), shadowOf(player).getSourceUri());
        assertTrue(player.isPlaying());
    }

    private AlertDialog longPress(RecordListActivity activity, int i) {
        // Running the pending main-looper work lays the ListView out; before that, getChildAt has
        // no row views to press.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list(activity).getChildAt(i).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void job2_deletesAfterConfirmAndKeepsOnCancel() throws Exception {
        addRecordings();
        RecordListActivity activity = start();

        // Cancel comes first: the file must survive and the list must still hold two rows. The
        // confirm path is checked only after that.
        longPress(activity, 0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(newer.exists());
        assertEquals(2, list(activity).getAdapter().getCount());

        AlertDialog dialog = longPress(activity, 0);
        // The confirm message must name the file being deleted.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("newer.mp3"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals("older.mp3", row(activity, 0));
        // After the delete, the list drops to the one remaining row and a toast names the deleted
        // file.
        assertEquals(app.getString(R.string.delete_succeed, "newer.mp3"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job3_emptyOrMissingFolderShowsAnEmptyList() throws Exception {
        // No files are created, so the folder is empty and the empty-state view must show.
        RecordListActivity activity = start();
        assertEquals(0, list(activity).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_records_empty).getVisibility());

        // a plain file where the folder should be: the folder cannot be made or listed
        assertTrue(dir.delete() && dir.createNewFile());
        // A new activity is started because the first one listed the folder while it was still a
        // folder.
        activity = start();
        assertEquals(0, list(activity).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_records_empty).getVisibility());
    }

    @Test
    public void unplayableRecordingShowsTheErrorAndPlaysNothing() throws Exception {
        // Only this file exists, so item 0 is the one the media info provider refuses.
        assertTrue(new File(dir, "broken.mp3").createNewFile());
        RecordListActivity activity = start();
        shadowOf(list(activity)).performItemClick(0);
        assertEquals(app.getString(R.string.play_error), ShadowToast.getTextOfLatestToast());
        // After the error toast, the activity keeps no player at all.
        assertNull(ReflectionHelpers.getField(activity, "player"));
    }
}
