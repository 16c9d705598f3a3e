package bratania.android.fad7.res;

import offline.radio.mexico.R;

/**
 * The library's strings; each constant is the matching {@code R.string} value.
 */
public final class Strings {

    public static final int fad7_f5f48ccd__text__pick_an_app = R.string.fad7_f5f48ccd__text__pick_an_app;

    private Strings() {
    }
}
