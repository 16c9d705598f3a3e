/*
 * Checks the schedules list and what a schedule's alarm does, on the setup of SchedulesTestBase.
 * insertScheduleWithAlarm writes a 7:00 schedule for channel 1001 straight into the provider and
 * runs the alarms-updater job, as a save would. fireAlarm fires that schedule's alarm and returns
 * the PLAY commands it led to. The player's state is then read through its binder interface and
 * polled in 10 ms steps, with each wait bounded by a count that fails the test.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import app.activities.DialogWhenLargeActivity;
import app.services.JobService;
import app.services.RadioChannelPlayerService;

import bratania.android.wls.RadioChannelsUpdaterBinder;

import com.brideria.radiostreams.core.radio.Radio;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import offline.radio.mexico.R;

/**
 * The schedules list and what a schedule's alarm does: a schedule switched off in the list stays
 * silent, delete removes it, and an enabled one plays its channel until its stop time.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulesFragmentTest extends SchedulesTestBase {

    /**
     * Built when the test instance is created, from the application of the base class.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /** A one-shot schedule of Radio Capital, with its alarm set as the app sets it on a save. */
    private long insertScheduleWithAlarm(long stopAfter) throws Exception {
        final ContentValues values = new ContentValues();
        values.put("channel_id", 1001L);
        // 7 h in milliseconds, 25,200,000, that is 7:00. A stopAfter of 0 means no stop time, as
        // aScheduleWithNoStopPlaysOn shows.
        values.put("time_in_day", 7 * 3600 * 1000L);
        values.put("stop_after", stopAfter);
        final long id = ContentUris.parseId(app.getContentResolver().insert(schedules, values));
        JobService.JobIntentBuilder.alarmsUpdaterForRadioSchedulesIntent(app).start();
        // Runs the job that was started, so the alarm is set before the id is returned.
        runSavesAndJobs();
        return id;
    }

    /** Fires the schedule's alarm and runs the job it starts; returns the player's PLAY commands. */
    private List<Intent> fireAlarm(long id) throws Exception {
        // Fires the alarm's PendingIntent; the service it starts is delivered by runSavesAndJobs.
        alarms.fireAlarm(alarmFor(alarms, id));
        shadowOf(Looper.getMainLooper()).idle();
        return runSavesAndJobs();
    }

    @Test
    public void aScheduleSwitchedOffInTheListDoesNotPlayWhenItsAlarmFires() throws Exception {
        final long id = insertScheduleWithAlarm(0);
        final View row = awaitScheduleRow(openList(), "Radio Capital");
        row.findViewById(R.id.fragment__schedules__list_item__schedule__switch__enabled).performClick();
        // Writes the switched-off state to the provider before the alarm fires.
        runSavesAndJobs();

        assertTrue(fireAlarm(id).isEmpty());
        // No PLAY command and no player state at all means nothing played.
        assertNull(player().getState("PLAYER_STATE"));
    }

    @Test
    public void deleteInTheRowsMenuRemovesTheSchedule() throws Exception {
        insertScheduleWithAlarm(0);
        final DialogWhenLargeActivity list = openList();
        awaitScheduleRow(list, "Radio Capital")
                .findViewById(R.id.fragment__schedules__list_item__schedule__image__menu).performClick();
        final ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // The delete entry is the popup menu's first item.
        menu.performItemClick(null, 0, 0);
        runSavesAndJobs();

        try (Cursor cursor = app.getContentResolver().query(schedules, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
        final RecyclerView rows = ((SchedulesFragment) list.getSupportFragmentManager().getFragments().get(0)).getRecyclerView();
        // The adapter updates asynchronously, so this polls up to about 500 rounds of 10 ms each.
        for (int i = 0; rows.getAdapter().getItemCount() > 0; i++) {
            if (i > 500) fail("the deleted schedule is still listed");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void whenItsAlarmFiresThePlayerPlaysItsChannelAndStopsAfterTheSetTime() throws Exception {
        final long stopAfter = 8000L;
        final long id = insertScheduleWithAlarm(stopAfter);
        // Taken before the alarm fires, so it bounds the stop time from below: with firedAt at
        // 1,000, the stop time must be at least 9,000 and at most the current time plus 8,000.
        final long firedAt = System.currentTimeMillis();
        final List<Intent> commands = fireAlarm(id);
        assertEquals(1, commands.size());

        final RadioChannelsUpdaterBinder player = player();
        final Bundle state = awaitPlaying(player);
        assertEquals(1001L, state.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));
        final long stopTime = state.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME);
        assertTrue(stopTime >= firedAt + stopAfter && stopTime <= System.currentTimeMillis() + stopAfter);

        // Up to about 1500 polls of 10 ms each, well over the 8 s stop delay.
        for (int i = 0; player.getState("PLAYER_STATE") != null; i++) {
            if (i > 1500) fail("the player did not stop");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The player must not have stopped before the stop time.
        assertTrue(System.currentTimeMillis() >= stopTime);
    }

    @Test
    public void aScheduleWithNoStopPlaysOn() throws Exception {
        assertEquals(1, fireAlarm(insertScheduleWithAlarm(0)).size());
        awaitPlaying(player());
        // Waits 1.5 s and checks that the channel is still playing and that its stop time is 0.
        Thread.sleep(1500);
        final Bundle state = awaitPlaying(player());
        assertEquals(0L, state.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME));
    }

    /**
     * Polls until the player has a state bundle whose radio state is PLAYING, and fails after
     * about 1000 rounds with the last state in the message.
     */
    private static Bundle awaitPlaying(RadioChannelsUpdaterBinder player) throws Exception {
        Bundle state;
        for (int i = 0; (state = player.getState("PLAYER_STATE")) == null
                || state.getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE) != Radio.RadioState.RADIO_STATE_PLAYING; i++) {
            if (i > 1000) fail("the channel is not playing: " + state);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return state;
    }

    private RadioChannelsUpdaterBinder player() {
        // Binds to the runner's instance of the player service and wraps the returned binder with
        // the AIDL stub's asInterface.
        return RadioChannelsUpdaterBinder.Stub.asInterface(services.get(RadioChannelPlayerService.class).onBind(null));
    }
}
