/*
 * Write-mostly holder: every field has a setter, but only path can be read back. Code outside sees
 * nothing else from it.
 */
package com.lordavia.djmixer.entiy;

/**
 * A video row of MediaStore (see MediaQuery.queryVideos).
 */
public class Video {
    private int id;
    private double latitude;
    private double longitude;
    private long date;
    private long size;
    /**
     * The single value this class exposes through a getter.
     */
    private String path;
    private long duration;

    public void setId(int id) {
        this.id = id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setDate(long date) {
        this.date = date;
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

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
