package com.google.android.gms.ads;

/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served here: the size of a banner, in dp.
 */

public final class AdSize {

    /**
     * The full width of the screen, 50 dp high.
     */
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
