/*
 * Records one sound started on a pad: its stream id, start time, looping flag and a history of
 * volume levels over wall-clock time. addVolume closes the newest level at the current time and
 * appends a new one. volumeAt discards levels that ended at or before the time asked for, then
 * reports the first remaining level if it has begun, else 1. Both list mutations hold a private
 * lock.
 */
package com.lordavia.djmixer.encode;

import java.util.ArrayList;
import java.util.List;

public class ActiveSound {
    private int padId; // 声音播放按键id
    private int streamId;
    private long endTime;
    private boolean looping;
    private long startTime;
    private final Object lock;
    /**
     * Oldest first; an endTime of 0 marks the newest, still-open level, and every earlier level
     * was closed by addVolume.
     */
    private List<VolumeEvent> volumeEvents;

    public ActiveSound(int padId, int streamId, long startTime, boolean looping, int volume) {
        this.lock = new Object();
        this.looping = true;
        this.volumeEvents = new ArrayList();
        this.padId = padId;
        this.streamId = streamId;
        this.startTime = startTime;
        this.looping = looping;
        long now = System.currentTimeMillis();
        // The first level starts at construction time rather than at startTime, so volumeAt for
        // any earlier time returns 1.
        this.volumeEvents.add(new ActiveSound.VolumeEvent(volume, now));
    }

    public int getPadId() {
        return this.padId;
    }

    public int getStreamId() {
        return this.streamId;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public boolean isLooping() {
        return this.looping;
    }

    public void addVolume(int volume) {
        long now = System.currentTimeMillis();
        synchronized (this.lock) {
            if (!this.volumeEvents.isEmpty()) {
                ActiveSound.VolumeEvent last = this.volumeEvents.get(this.volumeEvents.size() - 1);
                last.setEndTime(now);
            }

            this.volumeEvents.add(new ActiveSound.VolumeEvent(volume, now));
        }
    }

    public int volumeAt(long time) {
        if (this.volumeEvents.isEmpty()) {
            return 1;
        } else {
            ActiveSound.VolumeEvent event = this.volumeEvents.get(0);

            synchronized (this.lock) {
                // Removed levels are gone for good, so callers must ask for non-decreasing times.
                // Example: levels 100 from 1000 to 3000 and 50 open from 3000. volumeAt(2000)
                // gives 100, and volumeAt(3500) then drops the first level and gives 50. After
                // that, volumeAt(2000) returns 1 because 3000 > 2000.
                while (event != null && event.getEndTime() > 0L && event.getEndTime() <= time) {
                    this.volumeEvents.remove(0);
                    event = this.volumeEvents.get(0);
                }
            }

            event = this.volumeEvents.get(0);
            return event != null && event.getTime() <= time ? event.getVolume() : 1;
        }
    }

    /**
     * One volume level, valid from time until endTime, where an endTime of 0 means it has not
     * ended yet.
     */
    public static class VolumeEvent {
        private int volume;
        private long time;
        private long endTime;

        public VolumeEvent(int volume, long time) {
            this.volume = volume;
            this.time = time;
        }

        public int getVolume() {
            return this.volume;
        }

        public long getTime() {
            return this.time;
        }

        public long getEndTime() {
            return this.endTime;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }
    }
}
