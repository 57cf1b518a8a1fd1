package com.lordavia.djmixer.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.lordavia.djmixer.entiy.AudioGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the groups of DatabaseHelper. A group's items (Audio and VideoInfo) are kept as
 * one JSON text.
 */
public class AudioGroupDao {
    private final DatabaseHelper helper;

    public AudioGroupDao(DatabaseHelper helper) {
        this.helper = helper;
    }

    /**
     * Stores the items under the name. An existing group of that name gets the new items and true
     * is returned (the group changed); otherwise a new group is added and false is returned.
     */
    public boolean save(String name, List<Object> items) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_NAME, name);
        values.put(DatabaseHelper.COLUMN_ITEMS, JSON.toJSONString(items));
        if (db.update(DatabaseHelper.TABLE_GROUP, values, DatabaseHelper.COLUMN_NAME + " = ?", new String[]{name}) > 0) {
            return true;
        }
        db.insert(DatabaseHelper.TABLE_GROUP, null, values);
        return false;
    }

    /**
     * Returns null when no group has this id.
     */
    public AudioGroup findById(int id) {
        List<AudioGroup> groups = query(DatabaseHelper.COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
        return groups.isEmpty() ? null : groups.get(0);
    }

    /**
     * All groups, oldest first.
     */
    public List<AudioGroup> findAll() {
        return query(null, null);
    }

    private List<AudioGroup> query(String selection, String[] args) {
        List<AudioGroup> groups = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_GROUP, null, selection, args,
                null, null, DatabaseHelper.COLUMN_ID);
        try {
            while (cursor.moveToNext()) {
                AudioGroup group = new AudioGroup();
                group.setId(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_ID)));
                group.setGroup_name(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_NAME)));
                group.setAudiolists(new ArrayList<Object>(JSON.parseArray(cursor.getString(
                        cursor.getColumnIndex(DatabaseHelper.COLUMN_ITEMS)))));
                groups.add(group);
            }
        } finally {
            cursor.close();
        }
        return groups;
    }
}
