package bratania.android.fad7.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

/**
 * View helpers.
 */
public final class ViewUtils {

    /**
     * Finds a view.
     *
     * @param root the view to search.
     * @param id   the view's ID.
     * @return the view, or {@code null} if there is none (callers such as BaseAdsActivity test
     * for an optional container).
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View root, int id) {
        return (T) root.findViewById(id);
    }

    /**
     * Finds a view of the activity's content.
     *
     * @see #findView(View, int)
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    /**
     * Hides the soft keyboard shown for the view's window; nothing without a context (a fragment
     * already detached, whose posted calls still run).
     */
    public static void hideSoftInput(Context context, View view) {
        if (context == null) return;
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the soft keyboard for the view.
     */
    public static void showSoftInput(Context context, View view) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Makes a spinner adapter that shows the items as plain text.
     */
    public static SpinnerAdapter createSpinnerAdapter(Context context, String[] items) {
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private ViewUtils() {
    }
}
