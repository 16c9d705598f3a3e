/*
 * Robolectric tests for the radio channel player widget. One test checks that configuring a widget
 * stores the chosen channel and that the widget then draws its name; the other checks that
 * deleting a widget clears its stored channel. Each test places a bound widget with WidgetHost and
 * drives the settings screen through WidgetHost.clickItem. Between steps it runs the services the
 * app started, then asserts on the stored settings and the drawn views. The local proxy server is
 * started before each test and stopped after it.
 */
package app.appwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import app.ServiceRunner;
import app.activities.RadioChannelPlayerAppWidgetSettingsActivity;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppWidgetsSettings;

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
public class RadioChannelPlayerAppWidgetTest {

    private final ServiceRunner services = new ServiceRunner();
    /**
     * WidgetHost hands out widget ids from 1. JUnit makes a new test instance per test method, so
     * each test's first widget gets id 1.
     */
    private final WidgetHost host = new WidgetHost();
    private LocalServer server;

    @Before
    public void startServerAndServices() throws Exception {
        // Started as a proxy in @Before and paired with the stop in @After, so each test gets its
        // own server.
        server = LocalServer.startAsProxy();
        services.get(RadioChannelsUpdaterService.class);
        services.get(RadioChannelPlayerService.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void configuringWithAChannelStoresItAndDrawsItsName() throws Exception {
        // The widget is bound before the configure screen starts, as a home screen binds one
        // first.
        final int widgetId = host.place(RadioChannelPlayerAppWidgetProvider.class);
        // The configure intent carries the widget id, and setup() takes the activity through
        // create, start and resume.
        final Activity settings = Robolectric.buildActivity(RadioChannelPlayerAppWidgetSettingsActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();

        services.runStartedServices(); // the regions the empty list asks for
        // clickItem polls the main looper for up to about 10 s until a shown list row has this
        // text, case ignored. It then clicks that row and idles the looper again.
        WidgetHost.clickItem(settings.getWindow().getDecorView(), "Ciudad de México");
        services.runStartedServices(); // that region's channels
        WidgetHost.clickItem(settings.getWindow().getDecorView(), "Radio Capital");

        // Picking a channel must finish the screen with RESULT_OK and hand back the same widget id
        // in the result.
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(widgetId, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // 1001 is the id this test expects to be stored for the channel picked by name.
        assertEquals(1001L, AppWidgetsSettings.getRadioChannelId(RuntimeEnvironment.getApplication(), widgetId));
        // The widget is drawn only once the started services run. Before that, text() returns null
        // and String.valueOf would give "null".
        services.runStartedServices();
        assertEquals("Radio Capital", String.valueOf(host.text(widgetId, R.id.text__title)));
    }

    @Test
    public void deletingTheWidgetClearsItsChannel() throws Exception {
        final int widgetId = host.place(RadioChannelPlayerAppWidgetProvider.class);
        // Seeds the setting directly, so this test does not go through the configure screen.
        AppWidgetsSettings.setRadioChannelId(RuntimeEnvironment.getApplication(), widgetId, 1001L);

        // What the system sends the provider when the home screen removes the widget.
        new RadioChannelPlayerAppWidgetProvider().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        services.runStartedServices();
        // waitFor polls every 10 ms, up to 1000 times, and stops on any non-null answer. The
        // condition therefore returns null rather than false to keep waiting.
        WidgetHost.waitFor("the setting's delete", new Callable<Boolean>() { // CPOExecutor applies it on its own thread
            @Override
            public Boolean call() {
                // The test treats -1 from getRadioChannelId as no channel stored for the widget.
                return AppWidgetsSettings.getRadioChannelId(RuntimeEnvironment.getApplication(), widgetId) == -1L ? true : null;
            }
        });
    }
}
