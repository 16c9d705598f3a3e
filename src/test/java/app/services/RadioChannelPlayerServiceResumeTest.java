/*
 * Tests the three ways the player service plays the last channel again: the main activity opening
 * with a stored last play, a phone call ending, and the network coming back. Each test starts the
 * local server, loads channel data through PlayerClient, grants phone-state permissions, and then
 * watches the service through a PlayerClient. Calls and connectivity are faked with Robolectric
 * shadows, and the resume is triggered by firing the scheduled alarm or sending the connectivity
 * broadcast. After the player stops itself, destroyAndRenew destroys the old service and returns a
 * client on a new ServiceRunner, so the resumed play is seen in a fresh instance.
 */
package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;

import app.ServiceRunner;
import app.activities.MainActivity;
import app.fragments.RadioChannelPlayerServiceLoadingFragment;
import app.receivers.NetworkConnectivityReceiver;
import app.utils.AppSettings;

import com.brideria.radiostreams.core.radio.Radio;

import bratania.android.wls.CommandReceiver;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.server.LocalServer;

/**
 * The player plays the last channel again: when the main screen opens, when a call ends, when the
 * network comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioChannelPlayerServiceResumeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner services = new ServiceRunner();
    private LocalServer server;
    private PlayerClient player;

    @Before
    public void startServerAndPlayer() throws Exception {
        server = LocalServer.startAsProxy();
        PlayerClient.loadChannels(app, services);
        // Grants are made before the client is built, so the service they apply to is created with
        // them in place.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS);
        player = new PlayerClient(services);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The service has stopped itself: the system destroys it, and the next command makes a new one. */
    private PlayerClient destroyAndRenew() throws Exception {
        // Waits for stopSelf before calling onDestroy, in the order the system would use. The new
        // ServiceRunner keeps the returned client off the destroyed instance.
        player.waitUntil("the player stops itself", () -> shadowOf(player.service).isStoppedBySelf());
        player.service.onDestroy();
        return new PlayerClient(new ServiceRunner());
    }

    @Test
    public void theMainScreenResumesTheLastPlayWhileItsLoadingDialogWaitsForThePlayer() throws Exception {
        // As on a device, an unbound connection hears no onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Stores channel 1011 with player type 0 as the last play, which the opening activity is
        // expected to resume.
        AppSettings.setLastPlayingStreamId(app, 1011);
        AppSettings.setLastPlayerType(app, 0);
        // Only create() runs here, so the loading fragment can be checked before the activity
        // starts and resumes.
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        final FragmentManager fragments = main.get().getSupportFragmentManager();
        // Runs the transactions queued during create, so findFragmentByTag can see the loading
        // fragment.
        fragments.executePendingTransactions();
        final String loading = RadioChannelPlayerServiceLoadingFragment.class.getName();
        assertNotNull(fragments.findFragmentByTag(loading));
        main.start().resume().visible();

        player.waitUntilPlaying();
        assertEquals(1011L, player.state().getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));
        // The dialog is dismissed only after playback has started, so this waits rather than
        // asserting at once.
        player.waitUntil("the loading dialog goes", () -> fragments.findFragmentByTag(loading) == null);
        // The dismissed dialog no longer listens to the player.
        for (Object callback : ServiceRunner.callbacks(player.service))
            assertNotEquals(RadioChannelPlayerServiceLoadingFragment.class, callback.getClass().getEnclosingClass());
    }

    @Test
    public void aRingingCallStopsPlaybackAndTheEndOfTheCallResumesIt() throws Exception {
        RadioChannelPlayerService.PlayerIntentBuilder.playChannel(app, 1011).start();
        player.waitUntilPlaying();

        // Shadowed call states stand in for a real phone: RINGING here, IDLE further down.
        final TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        player.waitUntilStopped();
        // Replaces the client before the call ends, so the resume must come through a new service
        // instance.
        final PlayerClient resumed = destroyAndRenew();

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The IDLE state alone is not a broadcast; sending PHONE_STATE_CHANGED and idling the main
        // looper delivers it to the app's receivers.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // CommonReceiver has set the resume for a second later.
        final AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Fires only alarms whose PendingIntent targets CommandReceiver, skipping any others. This
        // brings the delayed resume forward without a real wait.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (new ComponentName(app, CommandReceiver.class).equals(shadowOf(alarm.operation).getSavedIntent().getComponent()))
                shadowOf(alarms).fireAlarm(alarm);
        resumed.waitUntilPlaying();
        assertEquals(1011L, resumed.state().getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));
    }

    @Test
    public void whenTheNetworkDropsThePlayEndsAndResumesWhenItComesBack() throws Exception {
        RadioChannelPlayerService.PlayerIntentBuilder.playChannel(app, 1011).start();
        player.waitUntilPlaying();

        final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The first network and its info are saved so the same network can be restored later.
        final Network network = connectivity.getAllNetworks()[0];
        final android.net.NetworkInfo info = connectivity.getNetworkInfo(network);
        shadowOf(connectivity).clearAllNetworks();
        // The stream's connection breaks off (LocalServer.stop would first end its streams cleanly).
        final Field http = LocalServer.class.getDeclaredField("server");
        http.setAccessible(true);
        ((HttpServer) http.get(server)).stop(0);
        player.waitUntilStopped();
        // The broken connection must show up as an error state, not only as a stop.
        assertTrue(player.states.contains(Radio.RadioState.RADIO_STATE_ERROR));
        final PlayerClient resumed = destroyAndRenew();
        final ComponentName receiver = new ComponentName(app, NetworkConnectivityReceiver.class);
        // The connectivity receiver is enabled after the failure, so the broadcast below can reach
        // it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));

        // A new server is started before the broken one's stop(), so the resumed play has a server
        // to reach.
        final LocalServer dropped = server;
        server = LocalServer.startAsProxy();
        dropped.stop();
        // Restores the saved network, then announces it with CONNECTIVITY_ACTION.
        shadowOf(connectivity).addNetwork(network, info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        resumed.waitUntilPlaying();
        assertEquals(1011L, resumed.state().getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));
    }
}
