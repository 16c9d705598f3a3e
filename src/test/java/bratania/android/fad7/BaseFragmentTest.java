/*
 * Exercises BaseFragment and its dialog subclasses inside a test activity. Host gives every
 * fragment the same Messenger and records each message and request code it receives, so a test can
 * read what a dialog sent back. Each test starts a Host (or the app's DialogWhenLargeActivity),
 * shows or adds fragments, runs the main looper so dialogs appear and messages arrive, then checks
 * the recorded results. Other tests check that the state bundle and extras survive recreation, and
 * that child fragments are offered the back press.
 */
package bratania.android.fad7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.fragments.TimePickerFragment;
import offline.radio.mexico.R;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

    /** A host that takes its fragments' results. */
    public static class Host extends ActivityWithFragments {
        /**
         * Filled in arrival order, so index 0 is the first result of a test and index 1 the
         * second.
         */
        final List<Message> received = new ArrayList<>();
        /**
         * Runs in step with received: entry i is the request code that came with message i.
         */
        final List<Integer> requestCodes = new ArrayList<>();
        private final Messenger messenger = new Messenger(new FragmentMessageHandler() {
            @Override
            public void handleFragmentMessage(BaseFragment fragment, int requestCode, Message msg) {
                // Message.obtain(msg) keeps a copy rather than msg itself, because a message
                // delivered through a looper may be recycled once its handling returns.
                received.add(Message.obtain(msg));
                requestCodes.add(requestCode);
            }
        });

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that it is in place when the activity and
            // its AppCompat dialogs are built.
            setTheme(R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }

        @Override
        public Messenger getMessenger(BaseFragment caller) {
            // The caller is ignored, so results from every fragment land in the same two lists.
            return messenger;
        }
    }

    public static class BackTaker extends BaseFragment {
        /**
         * Counts the calls, so the test can tell that exactly one back press reached this
         * fragment.
         */
        int backPresses;

        @Override
        public boolean onBackPressed() {
            backPresses++;
            // Returning true claims the press, which should stop the activity from finishing.
            return true;
        }
    }

    private static ActivityController<Host> startHost() {
        // setup() drives the activity through create, start, resume and the visible state.
        return Robolectric.buildActivity(Host.class).setup();
    }

    private static void idle() {
        // Runs every task queued on the main looper. Dialogs are shown and messages handled
        // through it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogButtonsDeliverTheirMessagesToTheTarget() {
        Host host = startHost().get();
        // Request code 5 is expected to come back beside the button's message.
        TimePickerFragment picker = new TimePickerFragment().setRequestCode(5);
        picker.show(host.getSupportFragmentManager());
        // show only queues the transaction, so the dialog exists only after the looper has run.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The TimePicker is found by walking the dialog's view tree, since the test has no id for
        // it.
        TimePicker timePicker = findTimePicker(dialog.getWindow().getDecorView());
        timePicker.setHour(21);
        timePicker.setMinute(15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Per these assertions, the positive button yields what -3 and the negative one what -1.
        // In both cases obj is the fragment itself.
        assertEquals(-3, host.received.get(0).what);
        assertSame(picker, host.received.get(0).obj);
        assertEquals(5, (int) host.requestCodes.get(0));
        Calendar picked = Calendar.getInstance();
        // getSelectedTime(0) returns milliseconds. Reading them in a default-zone Calendar must
        // give back 21:15 as set on the picker.
        picked.setTimeInMillis(picker.getSelectedTime(0));
        assertEquals(21, picked.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, picked.get(Calendar.MINUTE));

        // A second dialog with request code 6 is expected to add its message at index 1, after the
        // first one.
        new TimePickerFragment().setRequestCode(6).show(host.getSupportFragmentManager());
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(-1, host.received.get(1).what);
        assertEquals(6, (int) host.requestCodes.get(1));
    }

    /**
     * Depth-first search that returns the first TimePicker found, or null if the tree has none.
     */
    private static TimePicker findTimePicker(View view) {
        if (view instanceof TimePicker) return (TimePicker) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TimePicker found = findTimePicker(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void singleChoicePickComesBackWithItsIndex() {
        Host host = startHost().get();
        // The 3 passed to the constructor is what comes back as the request code. An initial
        // choice of -1 leaves no item checked, and the template message has what 0.
        BaseFragment dialogFragment = new BaseFragment(3, host)
                .setSingleChoiceItems(new String[]{"a", "b", "c"}, -1, Message.obtain(null, 0));
        dialogFragment.show(host.getSupportFragmentManager());
        idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Simulates a tap on the third row (position 2), using a view the adapter builds for it.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        idle();

        assertEquals(0, host.received.get(0).what);
        // The template's what is kept and the picked index is carried in arg1.
        assertEquals(2, host.received.get(0).arg1);
        assertEquals(3, (int) host.requestCodes.get(0));
        // The pick is also written into the fragment's arguments under EXTRA_CHECKED_ITEM.
        assertEquals(2, dialogFragment.getArguments().getInt(BaseFragment.EXTRA_CHECKED_ITEM));
    }

    @Test
    public void stateBundleAndExtrasSurviveRecreation() {
        ActivityController<Host> controller = startHost();
        BaseFragment first = new BaseFragment();
        // The tag "f" is what lets the restored fragment be found again after recreation.
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, first, "f").commitNow();
        // Both bundles are changed after the fragment was added, so only saved state can carry
        // them across.
        first.getStateBundle().putInt("position", 42);
        first.getExtras().putString("edit", "kept");

        // recreate() destroys the activity and builds a new one from its saved state, restoring
        // the fragments with it.
        controller.recreate();
        BaseFragment second = (BaseFragment) controller.get().getSupportFragmentManager().findFragmentByTag("f");

        // A different instance proves the values came through saved state, not through a shared
        // object.
        assertNotSame(first, second);
        assertEquals(42, second.getStateBundle().getInt("position"));
        assertEquals("kept", second.getExtras().getString("edit"));
    }

    @Test
    public void backIsOfferedToTheFragmentsChildrenIncluded() {
        // The app's BaseActivity walks the fragments and their children.
        app.activities.DialogWhenLargeActivity host = Robolectric.buildActivity(app.activities.DialogWhenLargeActivity.class).setup().get();
        // The parent fragment is hosted in the activity's content view so that its child manager
        // is attached.
        BaseFragment parent = new BaseFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, parent).commitNow();
        BackTaker child = new BackTaker();
        // The child is added with no container, so showsDialog is turned off to keep it from being
        // shown as a dialog.
        child.setShowsDialog(false);
        parent.getChildFragmentManager().beginTransaction().add(child, "child").commitNow();

        host.onBackPressed();

        // The press went down to the child of the activity's fragment once, and since the child
        // claimed it, the activity keeps running.
        assertEquals(1, child.backPresses);
        assertFalse(host.isFinishing());
    }
}
