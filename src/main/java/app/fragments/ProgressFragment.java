package app.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;

/**
 * A progress dialog: it shows while something gets ready, and its owner sends the result message
 * to the target once it is.
 */
public class ProgressFragment extends BaseFragment {

    private static final String TAG = ProgressFragment.class.getName();

    private static final String ARG_ANIMATED = TAG + ".ANIMATED";
    private static final String ARG_RESULT_MESSAGE = TAG + ".RESULT_MESSAGE";

    /**
     * With {@code false} the dialog's window appears and goes without animation.
     */
    @SuppressWarnings("unchecked")
    public <T extends ProgressFragment> T setAnimated(boolean animated) {
        getArguments().putBoolean(ARG_ANIMATED, animated);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends ProgressFragment> T setResultMessage(Message message) {
        getArguments().putParcelable(ARG_RESULT_MESSAGE, message);
        return (T) this;
    }

    /**
     * Sends a copy of the result message, if one was set.
     */
    public void sendResultMessageToTarget() {
        notifyListener(ARG_RESULT_MESSAGE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (!getArguments().getBoolean(ARG_ANIMATED, true) && dialog.getWindow() != null)
            dialog.getWindow().setWindowAnimations(0);
        return dialog;
    }
}
