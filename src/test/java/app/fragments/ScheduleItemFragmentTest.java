/*
 * Drives the schedule editor through the helpers of SchedulesTestBase, each editor being opened
 * from the list's add button. The time is picked in a TimePickerDialog, the days in a multi-choice
 * dialog, and the channel on the search screen the editor opens. One test saves a schedule and
 * checks the list row, the provider row and the alarm, which must fall on the next 7:30. The
 * others check that save stays disabled until both a channel and a time are set, whatever their
 * order, and that a picked channel survives an activity recreate.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import app.activities.DialogWhenLargeActivity;
import app.providers.RadioChannelsProvider.ScheduleTable;
import app.utils.TimeUtils;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import offline.radio.mexico.R;

/**
 * The schedule editor, opened from the list's add button: a saved schedule joins the list and gets
 * its alarm; save waits for a channel and a time.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleItemFragmentTest extends SchedulesTestBase {

    @Test
    public void aScheduleSavedWithChannelTimeAndTwoDaysIsListedAndGetsItsAlarm() throws Exception {
        final DialogWhenLargeActivity list = openList();
        final DialogWhenLargeActivity editor = openEditor(list);
        pickTime(editor, 7, 30);
        editor.findViewById(R.id.fragment__schedule_item__view_group__days_in_week).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        // Positions 0 and 2 come out as Monday and Wednesday in the row and the provider, so the
        // day list starts on Monday.
        days.getListView().performItemClick(null, 0, 0);
        days.getListView().performItemClick(null, 2, 0);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickChannel(editor, "Radio Capital");

        shadowOf(editor).clickMenuItem(R.id.action__save);
        // Saving finishes the editor at once; the provider write and the alarm job run afterwards
        // in runSavesAndJobs.
        assertTrue(editor.isFinishing());
        runSavesAndJobs();

        final View row = awaitScheduleRow(list, "Radio Capital");
        assertEquals("7:30 AM", text(row, R.id.fragment__schedules__list_item__schedule__text__time_in_day));
        assertEquals("Mon, Wed", text(row, R.id.fragment__schedules__list_item__schedule__text__days_in_week));
        try (Cursor cursor = app.getContentResolver().query(schedules, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1001L, cursor.getLong(cursor.getColumnIndex("channel_id")));
            // The days are stored as bit flags ORed together.
            assertEquals(ScheduleTable.MONDAY | ScheduleTable.WEDNESDAY, cursor.getInt(cursor.getColumnIndex("days_in_week")));
        }
        // The expected trigger is today's start plus 7 h 30 min, that is 27,000,000 ms; if that
        // moment has passed, as at 09:00, the alarm is for 7:30 on the next day.
        final Calendar at = TimeUtils.getDayStartCalendar();
        at.add(Calendar.MILLISECOND, (7 * 60 + 30) * 60 * 1000);
        if (at.getTimeInMillis() <= System.currentTimeMillis()) at.add(Calendar.DAY_OF_MONTH, 1);
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // onlyScheduleId also asserts that the provider holds exactly one schedule.
        assertEquals(at.getTimeInMillis(), alarmFor(alarms, onlyScheduleId()).getTriggerAtMs());
    }

    @Test
    public void saveStaysDisabledWithoutAChannelOrATime() throws Exception {
        final DialogWhenLargeActivity list = openList();
        final DialogWhenLargeActivity timeOnly = openEditor(list);
        // A new editor has neither a channel nor a time.
        assertFalse(saveEnabled(timeOnly));
        pickTime(timeOnly, 7, 30);
        assertFalse(saveEnabled(timeOnly));

        // A second editor, opened from the same list, sets the two values in the other order.
        final DialogWhenLargeActivity channelOnly = openEditor(list);
        pickChannel(channelOnly, "Radio Capital");
        assertFalse(saveEnabled(channelOnly));
        pickTime(channelOnly, 8, 0);
        assertTrue(saveEnabled(channelOnly));
    }

    @Test
    public void aPickedChannelStaysWhenTheEditorIsRecreated() throws Exception {
        final DialogWhenLargeActivity list = openList();
        shadowOf(list).clickMenuItem(R.id.action__add);
        // The controller is kept because recreate needs it, and openEditor returns only the
        // activity.
        final ActivityController<DialogWhenLargeActivity> editor = Robolectric.buildActivity(
                DialogWhenLargeActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        pickChannel(editor.get(), "Radio Capital");
        pickTime(editor.get(), 7, 30);

        // Destroys the activity and builds a new one; the new one must show the picked channel
        // again and keep save enabled.
        editor.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Radio Capital", text(editor.get().getWindow().getDecorView(),
                R.id.fragment__schedule_item__text__radio_channel));
        assertTrue(saveEnabled(editor.get()));
    }

    /**
     * Clicks the time row and takes the latest dialog, which must be the TimePickerDialog it
     * opened, then sets the time, confirms it and runs the posted work.
     */
    private static void pickTime(DialogWhenLargeActivity editor, int hour, int minute) {
        editor.findViewById(R.id.fragment__schedule_item__view_group__time_in_day).performClick();
        final TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads whether the save item is enabled in the editor's options menu.
     */
    private static boolean saveEnabled(DialogWhenLargeActivity editor) {
        return shadowOf(editor).getOptionsMenu().findItem(R.id.action__save).isEnabled();
    }
}
