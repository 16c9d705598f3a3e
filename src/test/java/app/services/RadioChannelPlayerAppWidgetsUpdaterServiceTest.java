/*
 * Tests that the player's home-screen widgets show the right play/pause icon, channel title and
 * volume actions. A WidgetHost places each widget, and AppWidgetsSettings binds it to a channel
 * id. An APPWIDGET_UPDATE broadcast then goes to the provider, and the services it starts draw the
 * widget. Setup starts the local server and obtains the player service; teardown queues a pause
 * and runs it before the server is stopped. Widget state is read back from the host by widget id
 * and view id.
 */
package app.services;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import app.ServiceRunner;
import app.appwidgets.RadioChannelPlayerAppWidgetProvider;
import app.appwidgets.WidgetHost;
import app.utils.AppWidgetsSettings;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import offline.radio.mexico.R;
import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class RadioChannelPlayerAppWidgetsUpdaterServiceTest {

    /**
     * The two drawables the play/pause image can show; the tests compare the widget's image
     * resource against them.
     */
    private static final int PLAY = R.drawable.ic__color_action__media_play__white,
            PAUSE = R.drawable.ic__color_action__media_pause__white;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner services = new ServiceRunner();
    private final WidgetHost host = new WidgetHost();
    private LocalServer server;

    @Before
    public void startServerAndServices() throws Exception {
        server = LocalServer.startAsProxy();
        // Obtains the player service from ServiceRunner before any test sends it commands.
        services.get(RadioChannelPlayerService.class);
    }

    @After
    public void stopPlayerAndServer() throws Exception {
        RadioChannelPlayerService.PlayerIntentBuilder.pausePlayer(app).start();
        services.runStartedServices();
        server.stop();
    }

    /** Places a widget set to the channel and lets the home screen ask for its drawing. */
    private int placeWidget(long channelId) throws Exception {
        // The channel is stored before the update broadcast, so the drawing sees it. The started
        // services are then run, so the widget's views exist by the time the id is returned.
        final int widgetId = host.place(RadioChannelPlayerAppWidgetProvider.class);
        AppWidgetsSettings.setRadioChannelId(app, widgetId, channelId);
        new RadioChannelPlayerAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        services.runStartedServices();
        return widgetId;
    }

    @Test
    public void whileAChannelPlaysItsWidgetAloneShowsPause() throws Exception {
        // Loads the regions and channels first, so channels 1001 and 1002 exist with their names.
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(app).start();
        services.runStartedServices();
        // Two widgets: only 1001 is played, and 1002 shows whether a widget for another channel is
        // left alone.
        final int capital = placeWidget(1001L), joya = placeWidget(1002L);
        assertEquals(PLAY, host.imageResource(capital, R.id.image__media_play_pause));

        // The player runs on, against the local server's endless stream; each of its states
        // refreshes the widgets.
        RadioChannelPlayerService.PlayerIntentBuilder.playChannel(app, 1001L).start();
        // Each poll runs the player's pending commands, then answers true once the first widget
        // shows PAUSE, and null until then.
        WidgetHost.waitFor("the pause control", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                services.runStartedServices(RadioChannelPlayerService.class);
                return host.imageResource(capital, R.id.image__media_play_pause) == PAUSE ? true : null;
            }
        });
        assertEquals("Radio Capital", String.valueOf(host.text(capital, R.id.text__title)));
        // The second widget keeps PLAY and its own title while channel 1001 plays.
        assertEquals(PLAY, host.imageResource(joya, R.id.image__media_play_pause));
        assertEquals("Stereo Joya", String.valueOf(host.text(joya, R.id.text__title)));
    }

    @Test
    public void volumeButtonsRaiseAndLowerTheVolume() throws Exception {
        final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5 leaves room both ways: one up click gives 6, then two down clicks give 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        final int widgetId = placeWidget(1001L);

        host.view(widgetId, R.id.image__media_volume_up).performClick();
        // Clicks only queue commands; running the started services applies them before the volume
        // is read.
        services.runStartedServices();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        host.view(widgetId, R.id.image__media_volume_down).performClick();
        host.view(widgetId, R.id.image__media_volume_down).performClick();
        services.runStartedServices();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
