/*
 * Lists the regular files of the recordings folder sorted by last-modified time and plays or
 * deletes them. loadRecords fills records and the adapter's names in the same order, so a list
 * position indexes both; it runs on create and again after each delete. At most one MediaPlayer is
 * held: stopPlaying releases it before a new play, before a delete and in onDestroy.
 */
package com.lordavia.djmixer.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lordavia.djmixer.R;
import com.lordavia.djmixer.encode.DirectoryHelper;
import com.lordavia.djmixer.widget.ConfirmDeleteDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The saved recordings (DirectoryHelper.getSaveAudiosPath), newest first. A tap plays one; a long
 * press asks through ConfirmDeleteDialog and deletes it.
 */
public class RecordListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    private ListView listView;
    /**
     * Shares indices with the adapter's name list, so the position the list view reports is used
     * directly as an index here.
     */
    private final List<File> records = new ArrayList<>();
    /**
     * Null whenever nothing is playing.
     */
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_list);
        listView = findViewById(R.id.lv_records);
        listView.setEmptyView(findViewById(R.id.tv_records_empty));
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        loadRecords();
    }

    private void loadRecords() {
        // Cleared first so that reloading after a delete does not add every file twice.
        records.clear();
        // listFiles gives null when the folder is missing: the list stays empty
        File[] files = new File(DirectoryHelper.getSaveAudiosPath(this)).listFiles();
        if (files != null) {
            for (File file : files) {
                // Subfolders are skipped; only plain files become rows.
                if (file.isFile()) {
                    records.add(file);
                }
            }
        }
        Collections.sort(records, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Comparing b to a gives descending order, so the newest file comes first: with
                // times 100 for a and 200 for b the result is positive, which puts b ahead.
                // Long.compare avoids the overflow a subtraction cast to int could give.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        List<String> names = new ArrayList<>();
        for (File file : records) {
            names.add(file.getName());
        }
        // A new adapter is built on each load from names in the same sorted order as records.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Releases any running player so two recordings never play at once.
        stopPlaying();
        // MediaPlayer.create returns null when the file cannot be prepared, which is handled next.
        player = MediaPlayer.create(this, Uri.fromFile(records.get(position)));
        if (player == null) {
            Toast.makeText(this, R.string.play_error, Toast.LENGTH_SHORT).show();
            return;
        }
        player.start();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The full path goes to the dialog and comes back in onConfirm, so the file is found by
        // path, not by a position that may have changed.
        new ConfirmDeleteDialog(this, 0, records.get(position).getPath(), new ConfirmDeleteDialog.ConfirmDeleteListener() {
            @Override
            public void onConfirm(String path) {
                // Playback is stopped before deleting, since the file to delete may be the one
                // playing.
                stopPlaying();
                File file = new File(path);
                // A failed delete shows no message, but the list is still reloaded below.
                if (file.delete()) {
                    Toast.makeText(RecordListActivity.this, getString(R.string.delete_succeed, file.getName()),
                            Toast.LENGTH_SHORT).show();
                }
                loadRecords();
            }

            @Override
            public void onCancel() {
            }
        }).show();
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    private void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onDestroy() {
        // The player is released before the activity goes away, so nothing keeps playing after the
        // screen closes.
        stopPlaying();
        super.onDestroy();
    }
}
