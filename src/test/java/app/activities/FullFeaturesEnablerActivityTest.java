/*
 * Robolectric tests of the full-features enabler screen, each building its own instance through
 * setup and driving it as a user or the ad callback would. The pager buttons are checked on the
 * first and last slides, errorDialogs counts the unknown-error dialog fragments, and a reward is
 * delivered by reading the screen's rewardedAd field reflectively. Outcomes are read back from
 * FeatureSettings, from the application's shadow (started services and sent broadcasts) and from
 * the screen's shadow (finishing and the next activity).
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import app.utils.AppSettings.FeatureSettings;

import bratania.android.fad7.BaseFragment;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import offline.radio.mexico.R;
import pellarex.android.rssnews.services.RssNewsUpdaterService;

@RunWith(RobolectricTestRunner.class)
public class FullFeaturesEnablerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The error dialogs the screen shows. */
    static List<BaseFragment> errorDialogs(android.support.v4.app.FragmentActivity activity) {
        // Keeps only BaseFragment instances whose message argument is the unknown-error string;
        // the null check on getArguments stops argument-less fragments from throwing, and
        // Bundle.getInt yields 0 for a missing key, so other dialogs are skipped.
        final List<BaseFragment> result = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof BaseFragment && f.getArguments() != null && f.getArguments().getInt(BaseFragment.ARG_MESSAGE) == R.string.msg__unknown_error_try_again)
                result.add((BaseFragment) f);
        return result;
    }

    @Test
    public void theFirstSlideShowsOnlyNextWhichGoesToTheSecond() {
        final FullFeaturesEnablerActivity screen = Robolectric.buildActivity(FullFeaturesEnablerActivity.class).setup().get();
        // On the first slide back is INVISIBLE, which keeps its space, while done is GONE, so
        // forward is the only usable button.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.button__go_back).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.button__ok).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button__go_forward).getVisibility());

        screen.findViewById(R.id.button__go_forward).performClick();
        // Pager items count from 0, so item 1 is the second slide.
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void doneWithoutALoadedAdShowsTheErrorDialogWhoseOkFinishesAndLeavesTheFeaturesLocked() {
        final FullFeaturesEnablerActivity screen = Robolectric.buildActivity(FullFeaturesEnablerActivity.class).setup().get();
        // The stand-in's load failed: the screen said so already.
        final int shown = errorDialogs(screen).size();

        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(2);
        // On item 2 done takes forward's place; it starts disabled, yet View.performClick calls
        // the listener without checking isEnabled, so the click still reaches the screen's
        // handler.
        final View done = screen.findViewById(R.id.button__ok);
        assertEquals(View.VISIBLE, done.getVisibility());
        assertFalse(done.isEnabled());
        done.performClick();
        // Runs posted main-thread work so the dialog's fragment transaction is committed before
        // the fragments are listed.
        shadowOf(Looper.getMainLooper()).idle();

        final List<BaseFragment> dialogs = errorDialogs(screen);
        // Exactly one dialog more than the count taken before the click, whatever the screen
        // showed on start.
        assertEquals(shown + 1, dialogs.size());
        ((AlertDialog) dialogs.get(dialogs.size() - 1).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's OK ends the screen, and none of the three features was switched on and no
        // other screen was opened.
        assertTrue(screen.isFinishing());
        assertFalse(FeatureSettings.isAudioEffectsEnabled(app) || FeatureSettings.isSchedulesEnabled(app)
                || FeatureSettings.isNewsEnabled(app));
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aRewardTurnsTheFeaturesOnStartsTheNewsBroadcastsAndOpensTheMainScreen() throws Exception {
        final FullFeaturesEnablerActivity screen = Robolectric.buildActivity(FullFeaturesEnablerActivity.class).setup().get();
        // The features start locked, so the later asserts show a change made by the reward.
        assertFalse(FeatureSettings.isAllFeaturesEnabled(app));

        // The test's own call: the video the screen holds was watched.
        final Field field = FullFeaturesEnablerActivity.class.getDeclaredField("rewardedAd");
        // setAccessible lets the test read the field whatever its declared access.
        field.setAccessible(true);
        ((RewardedVideoAd) field.get(screen)).deliverReward(new RewardItem() {
        });
        // Lets the work the reward callback posted run before its results are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(FeatureSettings.isAudioEffectsEnabled(app) && FeatureSettings.isSchedulesEnabled(app)
                && FeatureSettings.isNewsEnabled(app));
        // getNextStartedService takes the earliest recorded service intent, which must be the news
        // updater asked to update.
        final Intent updater = shadowOf(app).getNextStartedService();
        assertEquals(RssNewsUpdaterService.class.getName(), updater.getComponent().getClassName());
        assertEquals(RssNewsUpdaterService.ACTION_UPDATE, updater.getAction());
        boolean sent = false;
        // Scans every broadcast sent so far, since others may come before or after the one sought.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents())
            sent |= MainActivity.ACTION_ALL_FEATURES_ENABLED.equals(broadcast.getAction());
        assertTrue("ALL_FEATURES_ENABLED was not sent", sent);

        assertTrue(screen.isFinishing());
        final Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Masking keeps only the two task flags, so other flags on the intent don't matter while
        // both of these must be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                main.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
