/*
 * Exposes the app's generated R.layout values as constants of this package, so library code refers
 * to its layouts by these names rather than through the app's R.
 */
package bratania.android.fad7.res;

import offline.radio.mexico.R;

/**
 * The library's layouts; each constant is the matching {@code R.layout} value.
 */
public final class Layouts {

    public static final int fad7_f5f48ccd__activity__picker = R.layout.fad7_f5f48ccd__activity__picker;
    public static final int fad7_f5f48ccd__fragment__recycler_view = R.layout.fad7_f5f48ccd__fragment__recycler_view;
    public static final int fad7_f5f48ccd__fragment__recycler_view__wrap_content_height =
            R.layout.fad7_f5f48ccd__fragment__recycler_view__wrap_content_height;
    public static final int fad7_f5f48ccd__fragment__package_picker__list_item =
            R.layout.fad7_f5f48ccd__fragment__package_picker__list_item;
    public static final int fad7_f5f48ccd__fragment__web_view = R.layout.fad7_f5f48ccd__fragment__web_view;

    /**
     * Private, as in the other resource holders, since the class holds static constants only.
     */
    private Layouts() {
    }
}
