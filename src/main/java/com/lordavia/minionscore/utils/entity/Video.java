/*
 * Mutable holder with a getter and setter for each field, filled by the caller value by value.
 * Unset numbers stay 0 and unset references stay null.
 */
package com.lordavia.minionscore.utils.entity;

import android.net.Uri;

/**
 * A video row read by MediaFileUtils.queryVideos.
 */
public class Video {
    /**
     * An int id, where the Audio holder of this package keeps a long.
     */
    private int id;
    /**
     * Latitude and longitude default to 0.0 when never set. That cannot be told apart here from a
     * real 0,0 position.
     */
    private double latitude;
    private double longitude;
    private long dateAdded;
    private long size;
    private String path;
    private String displayName;
    private long duration;
    private String artist;
    /**
     * Has a getter, so the Uri can be read from this type.
     */
    private Uri uri;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
