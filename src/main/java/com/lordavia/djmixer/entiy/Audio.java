/*
 * Plain data holder: a query fills each field through its setter, and the getters are what a JSON
 * writer reads when a group saves its items. A field without a getter is therefore lost on the way
 * through the database. AudioGroup.getAudiolists rebuilds any saved item map lacking a "filepath"
 * key as this type. Adding a property of that name here would make saved audios come back as
 * VideoInfo.
 */
package com.lordavia.djmixer.entiy;

import android.net.Uri;

/**
 * An audio row of MediaStore (see MediaQuery.queryAudios). Saved inside a group as JSON (the Uri,
 * having no getter, stays out of it).
 */
public class Audio {
    private int mediaStore_id;
    private String path;
    private long addTime;
    private long duration;
    private long originalFileSize;
    private String title;
    private String artist;
    private String album;
    /**
     * Four independent flags. Nothing here keeps them exclusive, so one item may carry several at
     * once.
     */
    private boolean ringtone;
    private boolean notification;
    private boolean music;
    private boolean alarm;
    /**
     * Can only be set. An Audio that has been through a group's JSON comes back with this field
     * null.
     */
    private Uri uri;

    public int getMediaStore_id() {
        return mediaStore_id;
    }

    public void setMediaStore_id(int mediaStore_id) {
        this.mediaStore_id = mediaStore_id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getOriginalFileSize() {
        return originalFileSize;
    }

    public void setOriginalFileSize(long originalFileSize) {
        this.originalFileSize = originalFileSize;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public boolean isRingtone() {
        return ringtone;
    }

    public void setRingtone(boolean ringtone) {
        this.ringtone = ringtone;
    }

    public boolean isNotification() {
        return notification;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    public boolean isMusic() {
        return music;
    }

    public void setMusic(boolean music) {
        this.music = music;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
