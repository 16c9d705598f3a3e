/*
 * Abstract base for the app's fragments over the fad7 BaseFragment, holding argument keys for
 * index and compact mode, prefixed with the class name.
 */
package app.fragments;

/**
 * Base fragment for the app.
 */
public abstract class BaseFragment extends bratania.android.fad7.BaseFragment {

    private static final String TAG = BaseFragment.class.getName();

    public static final String ARG_INDEX = TAG + ".INDEX";
    public static final String ARG_COMPACT_MODE = TAG + ".COMPACT_MODE";

    private static final String STARTUP_KEY = TAG + ".INTERNAL.STARTUP";
}
