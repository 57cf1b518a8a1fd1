/*
 * Mutable holder with a getter and setter for every field, filled by the caller one value at a
 * time. Nothing is checked or derived here, so fields never set stay 0, false or null.
 */
package com.lordavia.minionscore.utils.entity;

import android.net.Uri;

/**
 * An audio row read by MediaFileUtils.queryAudios.
 */
public class Audio {
    /**
     * A long here, while the Video holder in this package keeps an int id.
     */
    private long id;
    private String path;
    private long dateAdded;
    private long duration;
    private long size;
    private String displayName;
    private String artist;
    private String album;
    /**
     * Four separate flags; nothing here keeps them exclusive.
     */
    private boolean ringtone;
    private boolean notification;
    private boolean music;
    private boolean alarm;
    /**
     * Unlike the djmixer Audio, this Uri has a getter, so anything reading by getters sees it.
     */
    private Uri uri;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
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

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
