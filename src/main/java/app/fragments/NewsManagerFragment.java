/*
 * Hosts a three-level news browser in one child container: a newspaper list at the root, a single
 * newspaper pushed above it, and a web page for a feed pushed above that. Item-click broadcasts
 * drive the pushes through showNewspaper() and showFeed(), and each push also records what was
 * opened in the shared state bundle. The back-stack listener trims that record as entries are
 * popped, copies the matching title into the arguments, and broadcasts the new depth. On a fresh
 * creation, onActivityCreated() reads the record back and pushes the same levels again.
 */
package app.fragments;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.activities.MainActivity;
import pellarex.android.rssnews.ui.NewspaperFragment;
import pellarex.android.rssnews.ui.NewspapersFragment;
import pellarex.android.rssnews.ui.WebPageFragment;
import bratania.android.broadcast.Broadcasts;
import offline.radio.mexico.R;

/**
 * Back-stack depth stands for the level shown: 0 is the newspaper list, 1 a newspaper, 2 a feed's
 * web page.
 */
public final class NewsManagerFragment extends AdsFragment {

    //==============================================================================================
    // CONSTANTS
    //==============================================================================================

    private static final String CLASS_NAME = NewsManagerFragment.class.getName();

    /**
     * This action will be broadcast when the back stack changes.
     */
    public static final String ACTION_BACK_STACK_CHANGED =
            CLASS_NAME + "aa2b324c-5f58-4dde-b922-a3e311be1057.BACK_STACK_CHANGED";

    /**
     * <p>Key to get the number of back stack entries.</p>
     *
     * <p>Type: {@code int}</p>
     */
    public static final String EXTRA_BACK_STACK_ENTRY_COUNT =
            CLASS_NAME + ".BACK_STACK_ENTRY_COUNT";

    /**
     * This key and the three below it are written to getStateBundle(), not to savedInstanceState,
     * because they are read back in onActivityCreated() only when savedInstanceState is null.
     */
    private static final String STATE_LAST_SELECTED_NEWSPAPER_ID =
            CLASS_NAME + ".LAST_SELECTED_NEWSPAPER_ID";

    private static final String STATE_LAST_SELECTED_NEWSPAPER_TITLE =
            CLASS_NAME + ".LAST_SELECTED_NEWSPAPER_TITLE";

    private static final String STATE_LAST_VIEWED_FEED_URL =
            CLASS_NAME + ".LAST_VIEWED_FEED_URL";

    private static final String STATE_LAST_VIEWED_FEED_TITLE =
            CLASS_NAME + ".LAST_VIEWED_FEED_TITLE";

    /**
     * <p>Key to get back the description at runtime.</p>
     *
     * <p>With one back stack entry, this is the selected newspaper's title; with two, it is the
     * viewed feed's title. It is removed when the back stack is empty.</p>
     *
     * <p>Type: {@code CharSequence}</p>
     */
    public static final String EXTRA_DESCRIPTION = CLASS_NAME + ".DESCRIPTION";

    //==============================================================================================
    // FIELDS
    //==============================================================================================

    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        // Runs after each child back-stack change has been applied, so the count it reads is the
        // new depth.
        @Override
        public void onBackStackChanged() {
            // Counts above 2 match no case, so the state and description stay as they are, but the
            // broadcast below is still sent.
            int backStackEntryCount = getChildFragmentManager().getBackStackEntryCount();
            switch (backStackEntryCount) {
                case 0:
                    // Popping back to the list forgets both the newspaper and the feed, so the
                    // restore in onActivityCreated() will not push them again.
                    for (String key : new String[]{STATE_LAST_SELECTED_NEWSPAPER_ID,
                            STATE_LAST_SELECTED_NEWSPAPER_TITLE,
                            STATE_LAST_VIEWED_FEED_URL,
                            STATE_LAST_VIEWED_FEED_TITLE})
                        getStateBundle().remove(key);
                    // getArguments() is used without a null check, so the arguments bundle must
                    // exist before the back stack first changes.
                    getArguments().remove(EXTRA_DESCRIPTION);
                    break;
                case 1:
                    // Popping from the web page back to the newspaper drops only the feed, so a
                    // later restore pushes the newspaper alone.
                    for (String key : new String[]{STATE_LAST_VIEWED_FEED_URL,
                            STATE_LAST_VIEWED_FEED_TITLE})
                        getStateBundle().remove(key);
                    getArguments().putCharSequence(EXTRA_DESCRIPTION, getStateBundle().getCharSequence(STATE_LAST_SELECTED_NEWSPAPER_TITLE));
                    break;
                case 2:
                    getArguments().putCharSequence(EXTRA_DESCRIPTION, getStateBundle().getCharSequence(STATE_LAST_VIEWED_FEED_TITLE));
                    break;
            }

            Broadcasts.sendBroadcast(getContext(),
                    new Intent(ACTION_BACK_STACK_CHANGED)
                            .putExtra(EXTRA_BACK_STACK_ENTRY_COUNT, backStackEntryCount)
            );
        }
    };

    //==============================================================================================
    // METHODS
    //==============================================================================================

    @Override
    protected Object getStateKey() {
        return CLASS_NAME + ".aa2b324c-5f58-4dde-b922-a3e311be1057";
    }

    /**
     * Passes false for attachToRoot because the container attaches the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment__rss_news_manager, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listener is registered before the restore below commits its transactions, so the
        // replayed pushes also set the description and send the broadcast.
        getChildFragmentManager().addOnBackStackChangedListener(backStackListener);

        // On a recreate from saved state, the child fragment manager restores its own fragments
        // and back stack, and pushing them again would stack duplicates.
        if (savedInstanceState == null) {
            NewspapersFragment newspapersFragment = new NewspapersFragment();
            // Relies on getArguments() of a newly built NewspapersFragment returning a usable
            // bundle.
            newspapersFragment.getArguments().putParcelable(NewspapersFragment.EXTRA_NOTIFICATION_CONTENT_PENDING_INTENT,
                    MainActivity.getNewsFeeds(getContext()));
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment__rss_news_manager__sub_fragment, newspapersFragment)
                    .commit();
            // Restore the newspaper and feed that were shown last
            long newspaperId = getStateBundle().getLong(STATE_LAST_SELECTED_NEWSPAPER_ID, -1);
            // -1 marks "no newspaper". With a stored id of 7 and a stored feed URL, three
            // transactions are queued in order: the list, newspaper 7 (depth 1), then the web page
            // (depth 2). Replaying them sets the description to the feed title.
            if (newspaperId != -1)
                showNewspaper(newspaperId, getStateBundle().getCharSequence(STATE_LAST_SELECTED_NEWSPAPER_TITLE));

            CharSequence feedUrl = getStateBundle().getCharSequence(STATE_LAST_VIEWED_FEED_URL);
            // TextUtils.isEmpty() treats both null and "" as "no feed", so nothing is pushed for
            // either.
            if (!TextUtils.isEmpty(feedUrl))
                showFeed(feedUrl, getStateBundle().getCharSequence(STATE_LAST_VIEWED_FEED_TITLE));
        }//if

    }

    @Override
    public boolean onBackPressed() {
        if ((isAdded() || isResumed()) && !isRemoving() && !isDetached()) {
            FragmentManager fm = getChildFragmentManager();
            // Pops one level per press, for example from the web page at depth 2 back to the
            // newspaper at depth 1. Only at depth 0 does the press go to the superclass.
            if (fm != null && fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
                return true;
            }
        }

        return super.onBackPressed();
    }

    //==============================================================================================
    // BROADCASTS
    //==============================================================================================

    @Override
    protected IntentFilter createIntentFilter() {
        // These action strings must match those tested in onReceiveBroadcast(), or the clicks are
        // never handled.
        return Broadcasts.createIntentFilter(null,
                "99bce088-ebe8-4764-b5d3-bbe1c51adbb8.NEWSPAPER_ITEM_CLICKED",
                "b59c671e-cb18-4e52-a3a0-f43d948904e6.FEED_ITEM_CLICKED");
    }

    @Override
    protected void onReceiveBroadcast(BroadcastReceiver receiver, Intent intent, String action, Uri packageUri) {
        super.onReceiveBroadcast(receiver, intent, action, packageUri);

        // A missing id extra gives -1. That id is pushed now, but because -1 is stored, the
        // restore skips the newspaper.
        if ("99bce088-ebe8-4764-b5d3-bbe1c51adbb8.NEWSPAPER_ITEM_CLICKED".equals(action))
            showNewspaper(
                    intent.getLongExtra("99bce088-ebe8-4764-b5d3-bbe1c51adbb8.NEWSPAPER_ID", -1),
                    intent.getCharSequenceExtra("99bce088-ebe8-4764-b5d3-bbe1c51adbb8.NEWSPAPER_TITLE")
            );
        else if ("b59c671e-cb18-4e52-a3a0-f43d948904e6.FEED_ITEM_CLICKED".equals(action)) {
            // Unlike showNewspaper(), the URL and title are passed through without defaults, so a
            // missing extra reaches WebPageFragment and the state bundle as null.
            showFeed(
                    intent.getCharSequenceExtra("b59c671e-cb18-4e52-a3a0-f43d948904e6.FEED_URL"),
                    intent.getCharSequenceExtra("b59c671e-cb18-4e52-a3a0-f43d948904e6.FEED_TITLE")
            );
        }//else
    }

    /**
     * Pushes a back-stack entry, so a back press returns to whichever level was showing.
     */
    private void showNewspaper(long newspaperId, CharSequence newspaperTitle) {
        NewspaperFragment newspaperFragment = new NewspaperFragment();
        newspaperFragment.getArguments().putLong(NewspaperFragment.NEWSPAPER_ID_KEY, newspaperId);
        getChildFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.fragment__rss_news_manager__sub_fragment, newspaperFragment)
                .commit();

        // commit() only schedules the transaction, so these values are stored before the listener
        // runs and reads the newspaper title for depth 1.
        getStateBundle().putLong(STATE_LAST_SELECTED_NEWSPAPER_ID, newspaperId);
        getStateBundle().putCharSequence(STATE_LAST_SELECTED_NEWSPAPER_TITLE, newspaperTitle);
    }

    private void showFeed(CharSequence feedUrl, CharSequence feedTitle) {
        WebPageFragment webPageFragment = new WebPageFragment();
        webPageFragment.getArguments().putCharSequence(WebPageFragment.TARGET_KEY, feedUrl);
        getChildFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.fragment__rss_news_manager__sub_fragment, webPageFragment)
                .commit();

        // Written after commit() for the same reason: the listener for depth 2 reads the feed
        // title from here once the transaction has run.
        getStateBundle().putCharSequence(STATE_LAST_VIEWED_FEED_URL, feedUrl);
        getStateBundle().putCharSequence(STATE_LAST_VIEWED_FEED_TITLE, feedTitle);
    }

}
