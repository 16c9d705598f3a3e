/*
 * Shared setup for the schedule tests. Before each test it starts the local server, creates the
 * player service, runs an all-regions channel update if the provider is empty, and marks channel
 * 1001 a favourite; after each test it pauses the player and stops the server. The helpers open
 * the schedules list and the editor as the app does and hand the channel search's result back to
 * the editor. runSavesAndJobs delivers started service commands until none are left, and alarmFor
 * finds a schedule's alarm by its intent's data path. awaitRow polls lists in bounded rounds,
 * since loaders fill them asynchronously.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.ServiceRunner;
import app.activities.DialogWhenLargeActivity;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;

import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.services.CPOExecutor;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import offline.radio.mexico.R;
import stubs.server.LocalServer;

/**
 * The schedules screens with the shipped channels (Radio Capital, 1001, a favourite, so that the
 * search screen lists it before anything is typed) and the local server.
 */
public abstract class SchedulesTestBase {

    /**
     * The first part of the data path of a schedule's alarm intent, which alarmFor matches as "/",
     * this value, ".", the schedule id.
     */
    static final String SCHEDULE_COMMAND = "2e49a1a5-32b7-4ab9-9ba0-f09bbfb44e99";
    /**
     * The title view of a channel row on the search screen.
     */
    private static final int CHANNEL_TITLE = R.id.adapter__radio_channels__list_item__radio_channel__text__title;
    /**
     * The title view of a schedule row, which shows the channel's name.
     */
    private static final int SCHEDULE_TITLE = R.id.fragment__schedules__list_item__schedule__text__title;

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceRunner services = new ServiceRunner();
    /**
     * Content URI of the schedules table; subclasses query and insert through it.
     */
    final Uri schedules = SimpleProviderUtils.getContentUri(app, RadioChannelsProvider.class,
            RadioChannelsProvider.ScheduleTable.class);
    private LocalServer server;

    @Before
    public void loadChannels() throws Exception {
        // Started before any service runs and stopped in stopPlayerAndServer.
        server = LocalServer.startAsProxy();
        // The player service instance is created in the runner before any commands are delivered.
        services.get(RadioChannelPlayerService.class);
        // The update runs only when the channels table is empty; runStartedServices then handles
        // it.
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(app).setUpdateOnlyIfEmpty(true).start();
        services.runStartedServices();
        final ContentValues favorite = new ContentValues();
        favorite.put("favorite", 1);
        app.getContentResolver().update(SimpleProviderUtils.getContentUri(app, RadioChannelsProvider.class,
                RadioChannelsProvider.RadioChannelTable.class), favorite, "channel_id = 1001", null);
    }

    @After
    public void stopPlayerAndServer() throws Exception {
        // Pauses the player, so a playing schedule does not outlast its test.
        RadioChannelPlayerService.PlayerIntentBuilder.pausePlayer(app).start();
        services.runStartedServices();
        server.stop();
    }

    /** Opens the list as MainActivity's menu entry does. */
    DialogWhenLargeActivity openList() {
        // launch starts the list's activity from the application; the next started activity is
        // then built and set up.
        SchedulesFragment.launch(app);
        return Robolectric.buildActivity(DialogWhenLargeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** Opens the editor of a new schedule with the list's add button. */
    static DialogWhenLargeActivity openEditor(DialogWhenLargeActivity list) {
        shadowOf(list).clickMenuItem(R.id.action__add);
        final DialogWhenLargeActivity editor = Robolectric.buildActivity(DialogWhenLargeActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // Runs the posted work, so the editor's fragments and menu are ready when the test uses
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /** Picks the channel on the search screen the editor opens and hands its result back. */
    static void pickChannel(DialogWhenLargeActivity editor, String title) throws Exception {
        editor.findViewById(R.id.fragment__schedule_item__view_group__radio_channel).performClick();
        // Clicking the channel row starts the search screen for result.
        final ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        final DialogWhenLargeActivity search = Robolectric.buildActivity(DialogWhenLargeActivity.class,
                request.intent).setup().get();
        awaitRow(search, CHANNEL_TITLE, title).performClick();
        // Choosing a row must finish the search screen with its result.
        assertTrue(search.isFinishing());
        // Robolectric does not carry results between activities, so the search screen's code and
        // intent are handed to the editor by hand.
        shadowOf(editor).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers the started commands: the saved operations (CPOExecutor) and the jobs they start, run
     * to their end, and the player's, not waited for.
     *
     * @return the player's PLAY commands.
     */
    List<Intent> runSavesAndJobs() throws Exception {
        final List<Intent> playerCommands = new ArrayList<>();
        Intent command;
        // Runs posted work first, so services started from the main looper are already queued.
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until no started service is left, so commands that handled commands start are
        // delivered in the same call.
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            final Class<?> cls = Class.forName(command.getComponent().getClassName());
            // CPOExecutor is built as an IntentService and its intent is handled synchronously.
            if (cls == CPOExecutor.class)
                Robolectric.buildIntentService(CPOExecutor.class, command).create().handleIntent();
            else {
                final Service service = services.get(cls.asSubclass(Service.class));
                // flags 0 and startId 1, for each command.
                service.onStartCommand(command, 0, 1);
                // Other services are waited on until idle; the player is not, and only its PLAY
                // commands are collected for the caller.
                if (cls != RadioChannelPlayerService.class) services.waitUntilIdle(service);
                else if (RadioChannelPlayerService.PLAY_ACTION.equals(command.getAction())) playerCommands.add(command);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return playerCommands;
    }

    static ShadowAlarmManager.ScheduledAlarm alarmFor(ShadowAlarmManager alarms, long scheduleId) {
        // Scans the scheduled alarms for one whose saved intent has the schedule's data path, and
        // throws if there is none.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (("/" + SCHEDULE_COMMAND + "." + scheduleId).equals(
                    shadowOf(alarm.operation).getSavedIntent().getData().getPath())) return alarm;
        throw new AssertionError("no alarm for schedule " + scheduleId);
    }

    long onlyScheduleId() {
        // Projects only _id and asserts that exactly one schedule exists.
        try (Cursor cursor = app.getContentResolver().query(schedules, new String[]{"_id"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /** Waits (bounded) for the row of the list whose title view shows the title. */
    static View awaitRow(FragmentActivity activity, int titleId, String title) throws Exception {
        // Up to 500 rounds of idling and a 10 ms sleep. Only attached rows of RecyclerViewFragment
        // lists are scanned, so a row scrolled out of view is not found.
        for (int i = 0; i < 500; i++) {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (!(f instanceof bratania.android.fad7.fragment.RecyclerViewFragment)) continue;
                final RecyclerView list = ((bratania.android.fad7.fragment.RecyclerViewFragment) f).getRecyclerView();
                for (int r = 0; r < list.getChildCount(); r++) {
                    final TextView text = list.getChildAt(r).findViewById(titleId);
                    // contentEquals compares the String with any CharSequence the TextView holds,
                    // such as styled text.
                    if (text != null && title.contentEquals(text.getText())) return list.getChildAt(r);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("no row " + title);
    }

    static View awaitScheduleRow(FragmentActivity list, String channel) throws Exception {
        return awaitRow(list, SCHEDULE_TITLE, channel);
    }
}
