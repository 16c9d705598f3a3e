/*
 * Robolectric tests of the podcast-episode app widget, run with a LocalServer started as a proxy
 * and the player service obtained through ServiceRunner. One test configures a placed widget
 * through its settings screen, checks the stored widget-to-episode row and the drawn titles, then
 * deletes the widget and waits for the row to go. The other inserts a podcast, an episode and the
 * widget row directly and toggles play and pause three times through the widget's button, checking
 * the image and the player state together. WidgetHost places widgets and reads their views, and
 * its waitFor gets callables that return null for "not yet".
 */
package app.appwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import app.ServiceRunner;
import app.activities.PodcastEpisodeAppWidgetSettingsActivity;
import app.providers.RadioChannelsProvider;
import app.services.PlayerClient;
import app.services.PodcastUpdaterService;
import app.services.RadioChannelPlayerService;

import com.brideria.radiostreams.core.radio.Radio;

import bratania.android.simpleprovider.SimpleProviderUtils;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import offline.radio.mexico.R;
import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class PodcastEpisodeAppWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner services = new ServiceRunner();
    /**
     * Holds the placed widgets whose views the tests read and click.
     */
    private final WidgetHost host = new WidgetHost();
    private LocalServer server;

    @Before
    public void startServerAndServices() throws Exception {
        server = LocalServer.startAsProxy();
        services.get(RadioChannelPlayerService.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private long storedEpisode(int widgetId) {
        // Looks up the widget table row whose id is the widget id; -1 means there is no row, which
        // the delete check waits for.
        final Uri row = SimpleProviderUtils.getContentItemUri(app, RadioChannelsProvider.class,
                RadioChannelsProvider.PodcastEpisodeAppWidgetTable.class, widgetId);
        try (Cursor cursor = app.getContentResolver().query(row, null, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex("episode_id")) : -1L;
        }
    }

    @Test
    public void configuringWithAnEpisodeStoresTheRowAndDrawsItsTitleAndDeletingDropsIt() throws Exception {
        PodcastUpdaterService.IntentBuilder.newAllPodcastsUpdater(app).start(); // as the splash screen does
        services.runStartedServices();
        // place returns the new widget id, which the configure intent and the table row both use.
        final int widgetId = host.place(PodcastEpisodeAppWidgetProvider.class);
        final Activity settings = Robolectric.buildActivity(PodcastEpisodeAppWidgetSettingsActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();

        // Picking the podcast starts the load of its episodes, which must run before the episode
        // can be picked.
        WidgetHost.clickItem(settings.getWindow().getDecorView(), "Historias de la Ciudad");
        services.runStartedServices(); // that podcast's episodes
        WidgetHost.clickItem(settings.getWindow().getDecorView(), "Coyoacán");

        // Picking an episode finishes the settings screen with RESULT_OK and stores episode 3013
        // for this widget.
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(3013L, storedEpisode(widgetId));
        // Runs the update started by the configuration so the widget's views hold the titles.
        services.runStartedServices();
        assertEquals("Coyoacán", String.valueOf(host.text(widgetId, R.id.text__title)));
        assertEquals("Historias de la Ciudad", String.valueOf(host.text(widgetId, R.id.text__sub_title)));

        // Delivers the deleted broadcast directly to a new provider instance, as the system does
        // for a removed widget.
        new PodcastEpisodeAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        services.runStartedServices();
        WidgetHost.waitFor("the row's delete", new Callable<Boolean>() { // CPOExecutor applies it on its own thread
            @Override
            public Boolean call() {
                // Returning null while the row still exists keeps waitFor waiting.
                return storedEpisode(widgetId) == -1L ? true : null;
            }
        });
    }

    @Test
    public void pausingAPlayingEpisodeShowsPlayAndEndsThePlayerTaskAtOnce() throws Exception {
        // Inserts podcast 7, its episode 70 and the widget's row pointing at 70; the update
        // broadcast below then makes the widget draw it.
        PlayerClient.insert(app, RadioChannelsProvider.PodcastTable.class, "_id", 7, "title", "Historias");
        PlayerClient.insert(app, RadioChannelsProvider.PodcastEpisodeTable.class, "_id", 70, "podcast_id", 7, "title", "Coyoacán",
                "uri", "http://podcasts.stream.example/episodes/historias-3.mp3"); // 30 s, paced by the server
        final int widgetId = host.place(PodcastEpisodeAppWidgetProvider.class);
        PlayerClient.insert(app, RadioChannelsProvider.PodcastEpisodeAppWidgetTable.class, "_id", widgetId, "episode_id", 70);
        new PodcastEpisodeAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        final PlayerClient player = new PlayerClient(services);

        // Three rounds: play shows, click; pause shows while playing, click; play shows again with
        // no player task. The time is taken just after the pause click, so the task must end
        // within 2000 ms of it, far short of the episode's length.
        for (int i = 0; i < 3; i++) {
            showsControl(widgetId, R.drawable.ic__color_action__media_play__white, player).performClick();
            showsControl(widgetId, R.drawable.ic__color_action__media_pause__white, player).performClick();
            final long paused = System.currentTimeMillis();
            showsControl(widgetId, R.drawable.ic__color_action__media_play__white, player);
            assertTrue(System.currentTimeMillis() - paused < 2000);
        }
        // Each widget update drops its callback: the player keeps only this test's client.
        player.waitUntil("the widget updates' callbacks are gone", () -> ServiceRunner.callbacks(player.service).size() == 1);
    }

    /** The widget's play-pause button once it shows that image and the player plays (pause) or has no task (play). */
    private View showsControl(final int widgetId, final int image, final PlayerClient player) throws Exception {
        // The pause image pairs with a playing player; the play image pairs with null, meaning the
        // player has no task.
        final Radio.RadioState state = image == R.drawable.ic__color_action__media_pause__white
                ? Radio.RadioState.RADIO_STATE_PLAYING : null; // null: no task
        return WidgetHost.waitFor("the widget's control", new Callable<View>() {
            @Override
            public View call() throws Exception {
                // Each try first runs the started service intents, then returns the button only
                // when both the image and the player state match, and null otherwise.
                services.runStartedServices(RadioChannelPlayerService.class);
                return host.imageResource(widgetId, R.id.image__media_play_pause) == image
                        && player.radioState() == state ? host.view(widgetId, R.id.image__media_play_pause) : null;
            }
        });
    }
}
