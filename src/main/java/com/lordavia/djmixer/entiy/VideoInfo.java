package com.lordavia.djmixer.entiy;

/**
 * A video as a group item. Its "filepath" key tells it from an Audio in a group's JSON.
 */
public class VideoInfo {
    private String filepath;

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }
}
