// Stand-in for the xiaomi ad SDK, which cannot be had here: an event of a shown ad (0 shown, 1 clicked, 2 closed/skipped).
package com.xiaomi.ad.common.pojo;

public class AdEvent {

    public static final int TYPE_VIEW = 0;
    public static final int TYPE_CLICK = 1;
    public static final int TYPE_SKIP = 2;

    public int mType;

    public AdEvent(int type) {
        mType = type;
    }

    @Override
    public String toString() {
        return "AdEvent{" + mType + "}";
    }
}
