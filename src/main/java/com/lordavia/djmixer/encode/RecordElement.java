/*
 * Holds one recorded segment: the media path, the offset in milliseconds from the start of the
 * recording at which it began, and its start and end positions within that media, also in
 * milliseconds as read from MediaPlayer.
 */
package com.lordavia.djmixer.encode;

public class RecordElement {
    private String path;  //片段路径
    private int inserttime; //录制或该片段合并时的总录制时间
    private int endTime, startTime;     //开始、结束时间均为当前播放音频的时间

    /**
     * RecordController builds it with zeros, fills the fields through the setters, and closes it
     * later with setEndTime.
     */
    public RecordElement(String path, int inserttime, int startTime, int endTime) {
        super();
        this.path = path;
        this.inserttime = inserttime;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setInsertTime(int inserttime) {
        this.inserttime = inserttime;
    }

    public int getInsertTime() {
        return inserttime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }


    public int getEndTime() {
        return endTime;
    }

    @Override
    public String toString() {
        return "MediaPlayerRecordElement{" +
                "mediapath='" + path + '\'' +
                ", inserttime=" + inserttime +
                ", starttime=" + startTime +
                ", endtime=" + endTime +
                '}';
    }


}
