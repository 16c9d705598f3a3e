package app.fragments;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import app.ServiceRunner;
import app.activities.MainActivity;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import offline.radio.mexico.R;
import stubs.server.LocalServer;

/**
 * The main screen as the browsing tests use it: started with the services its pages bind, the
 * shipped data loaded by the updater the regions page starts, and what its pages show.
 */
public final class MainScreen {

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceRunner services = new ServiceRunner();
    final LocalServer server;
    MainActivity activity;

    MainScreen() throws Exception {
        server = LocalServer.startAsProxy();
        services.get(RadioChannelsUpdaterService.class);
        services.get(RadioChannelPlayerService.class);
    }

    /** Starts MainActivity; with {@code load}, runs the updater it starts and waits for the regions. */
    MainScreen start(boolean load) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (load) {
            runServices();
            waitUntil("the regions are listed", () -> texts(page(MainActivity.PAGE_RADIO)).contains("JALISCO"));
        }
        return this;
    }

    void runServices() throws Exception {
        services.runStartedServices(RadioChannelPlayerService.class);
    }

    /** The page's fragment; it becomes the current page first. */
    Fragment page(int index) {
        final ViewPager pager = activity.findViewById(R.id.pager);
        if (pager.getCurrentItem() != index) {
            pager.setCurrentItem(index, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
    }

    /** What page 0 shows now: the regions or a region's channels. */
    Fragment radioPageContent() {
        return page(MainActivity.PAGE_RADIO).getChildFragmentManager()
                .findFragmentById(R.id.fragment__radio_channel_manager__sub_fragment);
    }

    /** Waits for the next command that has the player play, dropping the commands before it. */
    Intent nextPlayCommand() throws Exception {
        final Intent[] play = new Intent[1];
        waitUntil("the player is started", () -> {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null)
                if (RadioChannelPlayerService.PLAY_ACTION.equals(intent.getAction())) play[0] = intent;
            return play[0] != null;
        });
        return play[0];
    }

    /** Runs the main looper until the condition holds, for at most thirty seconds. */
    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("timed out waiting until " + what);
    }

    /** Home, then back: the activity stops and starts, and its loaders hand over their cursors again. */
    public static void leaveAndOpenAgain(Activity activity) {
        final Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
    }

    /** The texts of the fragment's visible views, in order. */
    static List<String> texts(Fragment fragment) {
        return texts(fragment.getView(), new ArrayList<String>());
    }

    static List<String> texts(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** The row of the list that shows the text. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i), new ArrayList<String>()).contains(text)) return list.getChildAt(i);
        throw new AssertionError("no row shows " + text);
    }

    /** Stops the player, so that no playing thread outlives the test, and the server. */
    void stop() {
        services.get(RadioChannelPlayerService.class).onDestroy();
        server.stop();
    }
}
