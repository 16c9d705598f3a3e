/*
 * Shows a bare TimePicker in 12-hour mode with OK and Cancel buttons, and reports the picked time
 * as a timestamp for today. The constructor sets a default title unless one was passed in
 * arguments, and attaches a message to each button. getSelectedTime answers only for the value 0
 * and passes everything else to BaseFragment.
 */
package app.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import java.util.Calendar;

import offline.radio.mexico.R;

public class TimePickerFragment extends BaseFragment {

    private TimePicker timePicker;

    public TimePickerFragment() {
        if (!getArguments().containsKey(ARG_TITLE))
            setTitle(R.string.text__set_time);

        // The what codes -3 and -1 are passed through as given for the positive and negative
        // buttons.
        setPositiveButton(android.R.string.ok, Message.obtain(null, -3));
        setNegativeButton(android.R.string.cancel, Message.obtain(null, -1));
    }//TimePickerFragment()

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = null;
        // A new picker for each view; shown as a dialog, only for the dialog's call, and the
        // framework's own call that follows returns null.
        if (!getShowsDialog() || shouldInflateView(inflater)) {
            result = timePicker = new TimePicker(inflater.getContext());
            // The 12-hour view affects only display; the hour read back is still 0 to 23.
            timePicker.setIs24HourView(false);
        }//if
        return result;
    }//onCreateView()

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public long getSelectedTime(int which) {
        switch (which) {
            case 0:
                // Gives 0 when no picker view was ever created.
                if (null == timePicker)
                    return 0L;
                // Starts from now so the date is today, then zeroes seconds and milliseconds. For
                // example, a pick of 2:05 PM gives today at 14:05:00.000 in milliseconds.
                Calendar cal = Calendar.getInstance();
                for (int field : new int[]{Calendar.MILLISECOND, Calendar.SECOND})
                    cal.set(field, 0);
                // API 23 and later use getMinute and getHour; older releases use the deprecated
                // getCurrentMinute and getCurrentHour.
                cal.set(Calendar.MINUTE, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getMinute() : timePicker.getCurrentMinute());
                cal.set(Calendar.HOUR_OF_DAY, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getHour() : timePicker.getCurrentHour());
                return cal.getTimeInMillis();
        }//switch
        return super.getSelectedTime(which);
    }//getSelectedTime()
}
