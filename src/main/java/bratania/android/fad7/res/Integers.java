package bratania.android.fad7.res;

import offline.radio.mexico.R;

/**
 * The library's integers; each constant is the matching {@code R.integer} value.
 */
public final class Integers {

    public static final int fad7_f5f48ccd__fragment__wide_recycler_view__columns =
            R.integer.fad7_f5f48ccd__fragment__wide_recycler_view__columns;

    private Integers() {
    }
}
