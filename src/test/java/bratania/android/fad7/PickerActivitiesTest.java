/*
 * Checks two picker activities under Robolectric. The package picker is fed two fake installed
 * packages through the shadow package manager, and its list is checked by binding every adapter
 * row by hand. The activity picker forwards its EXTRA_INTENT and EXTRA_TITLE to a system activity
 * chooser started for a result. That chosen result is then passed back to its own caller, and the
 * picker finishes.
 */
package bratania.android.fad7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickerActivitiesTest {

    /**
     * Registers a fake package whose nonLocalizedLabel is the name the picker is expected to show.
     */
    private static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void packagePickerListsTheInstalledAppsNames() {
        install("com.example.first", "First App");
        install("com.example.second", "Second App");
        // AsyncTask work runs inline on the calling thread. Only its posted results still wait for
        // the main looper, which is idled just below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        PackagePickerActivity activity = Robolectric.setupActivity(PackagePickerActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        // The picker's fragment is expected to be the first and only one in the manager.
        PackagePickerActivity.PackagePickerFragment fragment = (PackagePickerActivity.PackagePickerFragment)
                activity.getSupportFragmentManager().getFragments().get(0);
        RecyclerView recycler = fragment.getRecyclerView();
        RecyclerView.Adapter adapter = recycler.getAdapter();
        List<String> names = new ArrayList<>();
        // Each row is created and bound by hand, since the RecyclerView is not laid out here. Item
        // view type 0 is passed for every row.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, 0);
            adapter.bindViewHolder(holder, i);
            // Each bound row's item view is expected to be a TextView holding the app name.
            names.add(((TextView) holder.itemView).getText().toString());
        }
        // Uses contains rather than an exact list because other packages, such as the test app
        // itself, may be listed too. The message shows the whole list on failure.
        assertTrue(names.toString(), names.contains("First App") && names.contains("Second App"));
    }

    @Test
    public void activityPickerReturnsThePickersResultToItsCaller() {
        Intent target = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // The caller's intent carries the intent to pick for and the title to show over the
        // chooser.
        ActivityPicker activity = Robolectric.buildActivity(ActivityPicker.class,
                new Intent().putExtra(Intent.EXTRA_INTENT, target).putExtra(Intent.EXTRA_TITLE, "Share with"))
                .setup().get();
        ShadowActivity picker = shadowOf(activity);
        // Advances the main looper clock by 500 ms, running work posted with a delay within it.
        // After that, the forwarded chooser start is expected to have happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        ShadowActivity.IntentForResult forwarded = picker.getNextStartedActivityForResult();
        // The chooser start must carry the same title and wrap an intent with the target's MIME
        // type.
        assertEquals(Intent.ACTION_PICK_ACTIVITY, forwarded.intent.getAction());
        assertEquals("Share with", forwarded.intent.getCharSequenceExtra(Intent.EXTRA_TITLE));
        assertEquals(target.getType(), ((Intent) forwarded.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // The chosen intent is the target with a concrete component set, as a chooser would return
        // it.
        Intent chosen = new Intent(target).setClassName("com.example.first", "com.example.first.Share");
        // Feeds the result back as if the chooser had returned it for the forwarded request.
        picker.receiveResult(forwarded.intent, Activity.RESULT_OK, chosen);

        assertEquals(Activity.RESULT_OK, picker.getResultCode());
        assertEquals("com.example.first", picker.getResultIntent().getComponent().getPackageName());
        // The picker must pass the result code and chosen component on to its caller and then
        // finish.
        assertTrue(activity.isFinishing());
    }
}
