/*
 * Holds one pad's setup and live state: the SoundPool sample id, raw resource id, view id, current
 * stream id (-1 while idle), loop count and a volume in percent that starts at 100. Synth and
 * vocal pads get loop 0 and play once. Every other type gets -1 and repeats until stopped.
 */
package com.lordavia.djmixer.encode;

public class SoundPad {
    private int soundId;
    private int resId; // 在R中的id
    private int padId; // 在R中的id
    /**
     * Set from the value SoundPool.play returns, and reset to -1 by the manager when the pad is
     * stopped.
     */
    private int streamId;
    private int loop;
    /**
     * Percent; the manager divides it by 100 for SoundPool, so 50 plays at 0.5. No range is
     * enforced here.
     */
    private int volume;
    private SoundPad.PadType type;

    public SoundPad(SoundPad.PadType type, int soundId, int resId, int padId) {
        this.streamId = -1;
        this.type = type;
        this.soundId = soundId;
        this.resId = resId;
        this.padId = padId;
        if (type == SoundPad.PadType.TYPE_SYNTH || type == SoundPad.PadType.TYPE_VOCAL) {
            this.loop = 0;
        } else {
            this.loop = -1;
        }

        this.volume = 100;
    }

    public SoundPad.PadType getType() {
        return this.type;
    }

    public void setType(SoundPad.PadType type) {
        this.type = type;
    }

    public int getSoundId() {
        return this.soundId;
    }

    public int getPadId() {
        return this.padId;
    }

    public int getLoop() {
        return this.loop;
    }

    public int getStreamId() {
        return this.streamId;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public int getResId() {
        return this.resId;
    }

    public int getVolume() {
        return this.volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    /**
     * The manager stops other pads of the same type before playing, except for synth and vocal.
     */
    public static enum PadType {
        TYPE_BASS,
        TYPE_DRUM,
        TYPE_LOOP,
        TYPE_LEAD,
        TYPE_MELODIC,
        TYPE_PERCISSION,
        TYPE_SYNTH,
        TYPE_VOCAL;

        private PadType() {
        }
    }
}
