/*
 * Maps the view IDs of the app's generated R class onto constants of this package, so library code
 * names its views through Ids rather than through the app's R directly.
 */
package bratania.android.fad7.res;

import offline.radio.mexico.R;

/**
 * The IDs of the views the library looks up in its layouts; each constant is the matching
 * {@code R.id} value.
 */
public final class Ids {

    /**
     * These five IDs share the name stem of the fragment__recycler_view layout constant in
     * Layouts.
     */
    public static final int fad7_f5f48ccd__fragment__recycler_view__content = R.id.fad7_f5f48ccd__fragment__recycler_view__content;
    public static final int fad7_f5f48ccd__fragment__recycler_view__recycler = R.id.fad7_f5f48ccd__fragment__recycler_view__recycler;
    public static final int fad7_f5f48ccd__fragment__recycler_view__text__message =
            R.id.fad7_f5f48ccd__fragment__recycler_view__text__message;
    public static final int fad7_f5f48ccd__fragment__recycler_view__progress_bar =
            R.id.fad7_f5f48ccd__fragment__recycler_view__progress_bar;
    public static final int fad7_f5f48ccd__fragment__recycler_view__text__progress_bar__message =
            R.id.fad7_f5f48ccd__fragment__recycler_view__text__progress_bar__message;
    public static final int fad7_f5f48ccd__text__name = R.id.fad7_f5f48ccd__text__name;
    public static final int fad7_f5f48ccd__web = R.id.fad7_f5f48ccd__web;
    public static final int fad7_f5f48ccd__progress_bar = R.id.fad7_f5f48ccd__progress_bar;

    /**
     * Private so the class, a holder of static constants only, is never instantiated.
     */
    private Ids() {
    }
}
