package bratania.android.fad7.res;

import offline.radio.mexico.R;

/**
 * The theme attributes the library reads; each constant is the matching {@code R.attr} value.
 */
public final class Attrs {

    public static final int colorAccent = R.attr.colorAccent;

    private Attrs() {
    }
}
