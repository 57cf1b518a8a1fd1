package com.lordavia.ad.entity;

/**
 * An ad the user can click; the click type says how the click is handled.
 */
public interface ClickableAd {

    void setClickType(int clickType);
}
