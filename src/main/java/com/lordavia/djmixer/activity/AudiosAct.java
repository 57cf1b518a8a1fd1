/*
 * Lets the user pick a deck's source from three tabs and returns the choice to the caller.
 * onCreate loads audios, videos and groups once, then every tab change, mode switch or save
 * rebuilds the row list through showList. The shown list and the adapter's names are built in the
 * same order, so row position i is always shown.get(i); onItemClick and askGroupName both rely on
 * that. A pick ends the screen through setResult and finish. Making a group switches into select
 * mode, collects the checked rows, asks for a name and stores them through AudioGroupDao.
 */
package com.lordavia.djmixer.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lordavia.djmixer.R;
import com.lordavia.djmixer.db.AudioGroupDao;
import com.lordavia.djmixer.db.DatabaseHelper;
import com.lordavia.djmixer.entiy.Audio;
import com.lordavia.djmixer.entiy.AudioGroup;
import com.lordavia.djmixer.entiy.Video;
import com.lordavia.djmixer.entiy.VideoInfo;
import com.lordavia.djmixer.util.AppBroadcast;
import com.lordavia.djmixer.util.MediaQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks what a deck plays: an audio (intent_audioorvideo 0, data = its file Uri), a video (2, data
 * = its file Uri) or a saved group (1, intent_group = the group as JSON). Picked audios and videos
 * can be saved as a group under a name; saving under an existing name changes that group and sends
 * AppBroadcast.ACTION_GROUP_UPDATE with intent_groupname.
 */
public class AudiosAct extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private RadioGroup tabs;
    private ListView listView;
    private Button newGroupButton;
    private Button saveGroupButton;
    private AudioGroupDao dao;
    private List<Audio> audios;
    /**
     * Each entry carries only a video's file path, which is all the row name and the result Uri
     * use.
     */
    private final List<VideoInfo> videos = new ArrayList<>();
    private List<AudioGroup> groups;
    // The items behind the list rows: Audio, VideoInfo or AudioGroup
    private final List<Object> shown = new ArrayList<>();
    // While true the list shows every audio and video with a check box, to make a group
    private boolean selecting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audios);
        tabs = findViewById(R.id.rg_picker_tabs);
        listView = findViewById(R.id.lv_picker_items);
        listView.setEmptyView(findViewById(R.id.tv_picker_empty));
        newGroupButton = findViewById(R.id.btn_picker_new_group);
        saveGroupButton = findViewById(R.id.btn_picker_save_group);

        // Audios and videos are queried only here, so the lists stay as they were when the screen
        // opened; only groups are reloaded, after a save.
        dao = new AudioGroupDao(DatabaseHelper.getInstance(this));
        audios = MediaQuery.queryAudios(MediaQuery.SOURCE_EXTERNAL, false, null, null);
        for (Video video : MediaQuery.queryVideos(MediaQuery.SOURCE_EXTERNAL)) {
            VideoInfo info = new VideoInfo();
            info.setFilepath(video.getPath());
            videos.add(info);
        }
        groups = dao.findAll();

        // Any tab change leaves select mode, so checks made for a new group are dropped with the
        // old list.
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selecting = false;
                showList();
            }
        });
        listView.setOnItemClickListener(this);
        newGroupButton.setOnClickListener(this);
        saveGroupButton.setOnClickListener(this);
        showList();
    }

    private void showList() {
        shown.clear();
        if (selecting) {
            shown.addAll(audios);
            shown.addAll(videos);
        } else {
            // Every checked id other than the videos and groups tabs, including none checked,
            // shows audios.
            switch (tabs.getCheckedRadioButtonId()) {
                case R.id.rb_picker_videos:
                    shown.addAll(videos);
                    break;
                case R.id.rb_picker_groups:
                    shown.addAll(groups);
                    break;
                default:
                    shown.addAll(audios);
                    break;
            }
        }
        // Row labels are computed in the same order as shown, keeping positions aligned.
        List<String> names = new ArrayList<>();
        for (Object o : shown) {
            if (o instanceof Audio) {
                names.add(((Audio) o).getTitle());
            } else if (o instanceof VideoInfo) {
                // A video row shows the last segment of its path, for example the file name of a
                // clip in a media folder.
                names.add(new File(((VideoInfo) o).getFilepath()).getName());
            } else {
                // Anything that is neither Audio nor VideoInfo is treated as an AudioGroup; shown
                // holds only these three types.
                names.add(((AudioGroup) o).getGroup_name());
            }
        }
        // Multiple choice only in select mode, matching the check-box row layout chosen below.
        listView.setChoiceMode(selecting ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        listView.setAdapter(new ArrayAdapter<>(this, selecting ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_1, names));
        // Exactly one of the two buttons is visible: new group outside select mode, save inside
        // it.
        newGroupButton.setVisibility(selecting ? View.GONE : View.VISIBLE);
        saveGroupButton.setVisibility(selecting ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In select mode a tap only checks or unchecks the row
        if (selecting) {
            return;
        }
        Object o = shown.get(position);
        Intent data = new Intent();
        if (o instanceof Audio) {
            data.putExtra("intent_audioorvideo", 0);
            data.setData(Uri.fromFile(new File(((Audio) o).getPath())));
        } else if (o instanceof VideoInfo) {
            data.putExtra("intent_audioorvideo", 2);
            data.setData(Uri.fromFile(new File(((VideoInfo) o).getFilepath())));
        } else {
            data.putExtra("intent_audioorvideo", 1);
            // The group goes back as fastjson text, so the receiver must parse it back into an
            // AudioGroup.
            data.putExtra("intent_group", JSON.toJSONString(o));
        }
        // RESULT_OK with the built data; the screen closes at once after a single pick.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_picker_new_group:
                selecting = true;
                showList();
                break;
            case R.id.btn_picker_save_group:
                askGroupName();
                break;
        }
    }

    private void askGroupName() {
        // Items are copied before the dialog opens, so the group holds what was checked when save
        // was tapped.
        final List<Object> picked = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < shown.size(); i++) {
            // Positions never touched read as false, so only rows the user checked are taken.
            if (checked.get(i)) {
                picked.add(shown.get(i));
            }
        }
        // With nothing checked no dialog appears and select mode stays on.
        if (picked.isEmpty()) {
            Toast.makeText(this, R.string.picker_nothing_picked, Toast.LENGTH_SHORT).show();
            return;
        }
        final EditText nameEdit = new EditText(this);
        nameEdit.setHint(R.string.picker_group_name_hint);
        new AlertDialog.Builder(this)
                .setTitle(R.string.picker_save_group)
                .setView(nameEdit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed first, so a name of only spaces reaches saveGroup as
                        // empty and is refused.
                        saveGroup(nameEdit.getText().toString().trim(), picked);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * A group needs a name: an empty one is refused and the picked items stay checked.
     */
    private void saveGroup(String name, List<Object> items) {
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.picker_group_name_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The update broadcast goes out only when dao.save reports true; the reload and the return
        // to normal mode below run either way.
        if (dao.save(name, items)) {
            Intent intent = new Intent(AppBroadcast.ACTION_GROUP_UPDATE);
            intent.putExtra("intent_groupname", name);
            AppBroadcast.send(intent);
        }
        // Reloaded so the groups tab shows the saved group.
        groups = dao.findAll();
        // Cleared before check so that the tab listener, if it fires, already lists groups in
        // normal mode.
        selecting = false;
        // check does nothing when the groups tab is already checked, so the listener would not
        // run; the explicit showList below covers that case.
        tabs.check(R.id.rb_picker_groups);
        showList();
    }
}
