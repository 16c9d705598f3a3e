/*
 * Robolectric tests of what the main screen shows by itself: the unlock offer fragment and the
 * exit popup. Before each test a LocalServer is started as a proxy and the channels updater and
 * player services are obtained through ServiceRunner; after each, a pause is sent to the player
 * and run before the server stops. The offer is reached either through the played-channel count or
 * through the reminder broadcast, and a reward is delivered through the offer's rewardedAd field
 * by reflection. exitPopup finds the popup fragment and checks its title, and the popup tests then
 * press its buttons, including after a recreate.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import app.ServiceRunner;
import app.fragments.FullFeaturesEnablerFragment;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;
import app.utils.AppSettings.FeatureSettings;

import bratania.android.broadcast.Broadcasts;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import offline.radio.mexico.R;
import pellarex.android.rssnews.services.RssNewsUpdaterService;
import stubs.server.LocalServer;

/**
 * What the main screen offers on its own: the unlock offer (FullFeaturesEnablerFragment) when the
 * player reminds of the locked features, and the exit popup.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityOffersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by setup, teardown and the tests, which call it to run the service intents that the
     * screen and the intent builders start.
     */
    private final ServiceRunner services = new ServiceRunner();
    private LocalServer server;

    @Before
    public void startServerAndServices() throws Exception {
        server = LocalServer.startAsProxy();
        services.get(RadioChannelsUpdaterService.class);
        services.get(RadioChannelPlayerService.class);
    }

    @After
    public void stopServer() throws Exception {
        // The pause is started and run while the server still answers, so the player handles it
        // before the server goes away.
        RadioChannelPlayerService.PlayerIntentBuilder.pausePlayer(app).start();
        services.runStartedServices();
        server.stop();
    }

    @Test
    public void theFifthPlayedChannelWithTheFeaturesLockedOpensTheOffer() throws Exception {
        // Fills the channel data before the screen opens and before channel 1001 is played.
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(app).start();
        services.runStartedServices();
        // Five plays are recorded up front and the play below adds one, which is why the count
        // read at the end is 6.
        for (int i = 0; i < 5; i++) AppSettings.incrementChannelPlayedCount(app);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        RadioChannelPlayerService.PlayerIntentBuilder.playChannel(app, 1001).start();
        services.runStartedServices(RadioChannelPlayerService.class);
        Fragment offer = null;
        // The offer appears only after the player's work and the main-thread posts, so the test
        // polls: up to 500 rounds of idling plus a 20 ms sleep, about 10 s at most, stopping once
        // a fragment tagged with the offer's class name exists.
        for (int i = 0; i < 500 && offer == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            offer = main.getSupportFragmentManager().findFragmentByTag(FullFeaturesEnablerFragment.class.getName());
        }
        assertNotNull("the main screen did not offer the features", offer);
        assertEquals(6, AppSettings.getChannelPlayedCount(app));
    }

    @Test
    public void theUnlockEntryOpensTheOfferScreen() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // clickMenuItem returns true when the item was found and handled; the entry must start the
        // enabler screen.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action__unlock_all_features));
        assertEquals(FullFeaturesEnablerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theOffersRewardTurnsTheFeaturesOnAndOpensTheMainScreen() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(app).getNextStartedService() != null) ;
        // The queue of started services was drained on the line above, so the service read after
        // the reward is one the reward started; the reminder broadcast adds the offer fragment
        // under its class name.
        Broadcasts.sendBroadcast(app, MainActivity.ACTION_SHOW_FULL_FEATURES_REMINDER);
        shadowOf(Looper.getMainLooper()).idle();
        final Fragment offer = main.getSupportFragmentManager().findFragmentByTag(FullFeaturesEnablerFragment.class.getName());
        final Menu menu = ((Toolbar) main.findViewById(R.id.action_bar)).getMenu();
        // While the features are locked the toolbar shows the unlock entry; the last assert checks
        // that it is hidden afterwards.
        assertTrue(menu.findItem(R.id.action__unlock_all_features).isVisible());

        // The test's own call: the video the offer holds was watched.
        final Field field = FullFeaturesEnablerFragment.class.getDeclaredField("rewardedAd");
        // setAccessible lets the test read the field whatever its declared access.
        field.setAccessible(true);
        ((RewardedVideoAd) field.get(offer)).deliverReward(new RewardItem() {
        });
        // Runs the work the reward callback posted before the results below are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(FeatureSettings.isAllFeaturesEnabled(app));
        // The earliest service started after the drain is the news update.
        assertEquals(RssNewsUpdaterService.ACTION_UPDATE, shadowOf(app).getNextStartedService().getAction());
        final Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        boolean sent = false;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents())
            sent |= MainActivity.ACTION_ALL_FEATURES_ENABLED.equals(broadcast.getAction());
        assertTrue("ALL_FEATURES_ENABLED was not sent", sent);
        // The main screen heard it: the unlock entry is gone from its menu.
        assertFalse(menu.findItem(R.id.action__unlock_all_features).isVisible());
    }

    /** The popup the main screen shows once its native ad (AdMob's failed: StartApp's) has come. */
    private static Dialog exitPopup(MainActivity main) {
        // Lets posted main-thread work run so the popup fragment is attached before it is looked
        // up by its class name.
        shadowOf(Looper.getMainLooper()).idle();
        final BaseAdsActivity.AdsExitDialogFragment popup = (BaseAdsActivity.AdsExitDialogFragment)
                main.getSupportFragmentManager().findFragmentByTag(BaseAdsActivity.AdsExitDialogFragment.class.getName());
        assertNotNull("no exit popup", popup);
        final Dialog dialog = popup.getDialog();
        assertEquals("Ad", ((TextView) dialog.findViewById(R.id.text__title)).getText().toString());
        return dialog;
    }

    @Test
    public void backOnTheMainScreenShowsTheAdPopupWhoseStayKeepsTheScreen() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Back on the main screen opens the popup instead of leaving; its negative and positive
        // buttons read minimize and stay.
        main.onBackPressed();
        final Dialog popup = exitPopup(main);
        assertEquals(main.getString(R.string.msg__minimize_app), ((TextView) popup.findViewById(R.id.text__negative)).getText().toString());
        assertEquals(main.getString(R.string.msg__stay_in_app), ((TextView) popup.findViewById(R.id.text__positive)).getText().toString());

        // The positive button, stay, dismisses the popup and leaves the screen running.
        popup.findViewById(R.id.cmd__positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void theExitPopupOutlivesTurningTheScreenBeforeItsAdIsBack() {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().onBackPressed();
        exitPopup(controller.get());

        // recreate destroys the activity and builds a new one; controller.get() then returns the
        // new instance, whose fragment manager must hold the restored popup, still showing.
        controller.recreate();
        final BaseAdsActivity.AdsExitDialogFragment popup = (BaseAdsActivity.AdsExitDialogFragment) controller.get()
                .getSupportFragmentManager().findFragmentByTag(BaseAdsActivity.AdsExitDialogFragment.class.getName());
        assertTrue(popup.getDialog().isShowing());
        popup.getDialog().findViewById(R.id.cmd__positive).performClick();
        // Stay on the restored popup keeps the new instance running.
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void theExitPopupsLeaveButtonPausesThePlayer() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(app).getNextStartedService() != null) ;
        // The service queue was drained on the line above, so the pause read at the end comes from
        // the popup.
        shadowOf(Looper.getMainLooper()).idle();

        // The exit menu entry opens the same popup, whose negative button reads yes here.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action__exit));
        final Dialog popup = exitPopup(main);
        assertEquals(main.getString(android.R.string.yes), ((TextView) popup.findViewById(R.id.text__negative)).getText().toString());
        // Leaving finishes the screen and starts the player service with the pause action.
        popup.findViewById(R.id.cmd__negative).performClick();

        assertTrue(main.isFinishing());
        final Intent pause = shadowOf(app).getNextStartedService();
        assertEquals(RadioChannelPlayerService.class.getName(), pause.getComponent().getClassName());
        assertEquals(RadioChannelPlayerService.PAUSE_ACTION, pause.getAction());
    }
}
