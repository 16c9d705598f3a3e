/*
 * Stands in front of the system activity picker. After a resume, it posts a task that waits 500 ms
 * and then starts an ACTION_PICK_ACTIVITY intent, carrying over the caller's EXTRA_TITLE and
 * EXTRA_INTENT. When the picker returns, it hands the picker's result code and data back to its
 * own caller and finishes. A boolean extra written onto its own launch intent marks the forward as
 * done, so later resumes start no second picker.
 */
package bratania.android.fad7;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import bratania.android.fad7.res.Layouts;

/**
 * A proxy to start Activity Picker ({@code adb shell am start -a android.intent.action.PICK_ACTIVITY}).
 *
 * <p>Extras:</p>
 * <ul>
 * <li>{@link Intent#EXTRA_INTENT}</li>
 * <li>{@link Intent#EXTRA_TITLE}</li>
 * </ul>
 */
public final class ActivityPicker extends ActivityWithFragments {

    private static final String TAG = ActivityPicker.class.getName();
    private static final String FORWARDED_CALL_EXTRA = TAG + ".FORWARDED_CALL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setup().setLayout(Layouts.fad7_f5f48ccd__activity__picker);

        super.onCreate(savedInstanceState);
    }// onCreate()

    @Override
    protected void onResume() {
        super.onResume();

        if (getIntent().getBooleanExtra(FORWARDED_CALL_EXTRA, false))//
            return;

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Checked again inside the task because, during the delay, the activity may have
                // begun finishing or an earlier posted task may have set the flag.
                if (isFinishing() || getIntent().getBooleanExtra(FORWARDED_CALL_EXTRA, false)) return;

                // Set before the picker starts, so the onResume() that follows the picker's return
                // sees it.
                getIntent().putExtra(FORWARDED_CALL_EXTRA, true);

                Intent forwarded = new Intent(Intent.ACTION_PICK_ACTIVITY);
                //Copy extras
                if (getIntent().hasExtra(Intent.EXTRA_TITLE))
                    forwarded.putExtra(
                            Intent.EXTRA_TITLE,
                            getIntent().getCharSequenceExtra(Intent.EXTRA_TITLE));
                if (getIntent().hasExtra(Intent.EXTRA_INTENT))
                    forwarded.putExtra(
                            Intent.EXTRA_INTENT,
                            (Parcelable) getIntent().getParcelableExtra(Intent.EXTRA_INTENT));

                // 99 is the request code that onActivityResult() matches.
                startActivityForResult(forwarded, 99);
            }
        }, 500);
    }// onResume()

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 99:
                setResult(resultCode, data);
                finish();
        }
    }// onActivityResult()
}
