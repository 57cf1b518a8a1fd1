/*
 * Banner sizes passed to platform banner views; BANNER carries a width of 320.
 */
package com.lordavia.common.ad;

public class BannerAdConfig {

    public enum AdSize {
        BANNER(320);

        private final int width;

        AdSize(int width) {
            this.width = width;
        }

        public int getWidth() {
            return width;
        }
    }
}
