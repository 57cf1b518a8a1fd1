// Stand-in for the xiaomi ad SDK, which cannot be had here: why a request or a view failed.
package com.xiaomi.ad.common.pojo;

public class AdError {

    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError{" + message + "}";
    }
}
