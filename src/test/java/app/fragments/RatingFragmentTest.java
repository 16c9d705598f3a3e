/*
 * Checks where the rating dialog's OK button leads for a given number of stars. rate shows
 * RatingFragment in a new DialogWhenLargeActivity, sets the stars, clicks OK and returns the
 * intent that activity started. Four stars lead to a view intent on the app's store page, and
 * three lead to a send intent with the email MIME type, which places the boundary between 3 and 4.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.RatingBar;

import app.activities.DialogWhenLargeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import offline.radio.mexico.R;

@RunWith(RobolectricTestRunner.class)
public class RatingFragmentTest {

    /** Rates in the dialog and presses OK; returns the intent the dialog started. */
    private Intent rate(float stars) {
        // A new activity for each call, so getNextStartedActivity returns only what this rating
        // started.
        final DialogWhenLargeActivity activity = Robolectric.buildActivity(DialogWhenLargeActivity.class).setup().get();
        final RatingFragment dialog = new RatingFragment();
        dialog.show(activity.getSupportFragmentManager());
        // Lets show's transaction commit, so that getDialog is no longer null.
        shadowOf(Looper.getMainLooper()).idle();
        ((RatingBar) dialog.getDialog().findViewById(R.id.rating_bar)).setRating(stars);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the OK click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void fourStarsOrMoreGoToTheStorePageFewerToAnEmail() {
        // 4 is the fewest stars that lead to the store, and 3 the most that lead to an email.
        final Intent store = rate(4);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=offline.radio.mexico", store.getDataString());

        final Intent email = rate(3);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
    }
}
