/*
 * Shows one newspaper as a tab strip over a ViewPager, with one page per feed. onCreateView()
 * finds the views, onViewCreated() installs the pager adapter, and onActivityCreated() starts a
 * CursorLoader over FeedsTable, filtered by the newspaper id argument. Each load result rebuilds
 * the tabs from the display_name column when the titles changed, then swaps the cursor into the
 * pager adapter, which creates a FeedContainerFragment per row from its feed_id. The select-topic
 * menu item opens a single-choice dialog over the same titles, and the choice comes back as a
 * message to the messenger, which moves the pager.
 */
package pellarex.android.rssnews.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import pellarex.android.rssnews.Config;
import pellarex.android.rssnews.ResourceIds.LayoutIds;
import pellarex.android.rssnews.ResourceIds.MenuIds;
import pellarex.android.rssnews.ResourceIds.StringIds;
import pellarex.android.rssnews.ResourceIds.ViewIds;
import pellarex.android.rssnews.providers.RssNewsProvider;

import bratania.android.fad7.BaseFragment;
import bratania.android.fad7.MessengerProvider;
import bratania.android.fad7.utils.ViewUtils;
import bratania.android.util.RequestCodes;
import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.utils.SqlUtils;

import java.util.Arrays;

/**
 * This is only a {@link Fragment} that contains a {@link ViewPager} to show a <em>newspaper</em>.
 */
public final class NewspaperFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, MessengerProvider<BaseFragment> {

    private static final String TAG = NewspaperFragment.class.getName();

    /**
     * Argument key for the newspaper id; the loader filters with -1 when it is absent.
     */
    public static final String NEWSPAPER_ID_KEY = TAG + ".NEWSPAPER_ID";

    /**
     * Tab titles from the last load, or null when it had no rows; they fill both the tab strip and
     * the topic dialog.
     */
    private String[] topics;
    @Override
    public void onCreate (Bundle savedInstanceState) {
        // Makes onCreateOptionsMenu() and onOptionsItemSelected() get called for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuIds.rn__650a8c99__fragment__newspaper_feeds, menu);
        // Disabled until a load has produced at least one topic; onLoadFinished() invalidates the
        // menu, so this is re-evaluated whenever the titles change.
        menu.findItem(ViewIds.rn__650a8c99__action__select_topic).setEnabled(
                topics != null && topics.length > 0);
    }//onCreateOptionsMenu()

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean ret = false;

        if (item.getItemId() == ViewIds.rn__650a8c99__action__select_topic) {
            ret = true;//we handled the item
            // The dialog's choice is built from a what = 0 message, the case the messenger's
            // handler acts on, reading the chosen index from arg1.
            new BaseFragment(0, NewspaperFragment.this)
                    .setTitle(StringIds.rn__650a8c99__text__select_topic)
                    .setSingleChoiceItems(topics, -1, Message.obtain(null, 0))
                    .setNegativeButton(android.R.string.cancel)
                    .show(getFragmentManager());

        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }//onOptionsItemSelected()

    private final int loaderId = RequestCodes.nextCode();

    /**
     * Handles dialog results: for request code 0 and what 0, msg.obj must be the dialog fragment
     * and arg1 the chosen topic index.
     */
    private final Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage (final Message msg) {
            super.handleMessage(msg);
            final BaseFragment target = (BaseFragment) msg.obj;
            switch (target.getRequestCode()) {
                case 0:
                    switch (msg.what) {
                        case 0:
                            final int position = msg.arg1;
                            // An index outside the current page count is ignored, e.g. 5 with four
                            // pages, but the dialog is still dismissed.
                            if (position >= 0 && position < pagerAdapter.getCount()) {
                                // Posted to the pager so the page switch, with smooth scrolling,
                                // runs after the current message has finished.
                                viewPager.post(new Runnable() {
                                    @Override
                                    public void run () {
                                        viewPager.setCurrentItem(position, true);
                                    }
                                });
                            }

                            target.dismiss();
                            break;//topic selected

                    }
                    break;
            }
        }
    });

    private NewspaperPagerAdapter pagerAdapter;

    private View contentView;
    private View progressView;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Config.DEBUG.get())
            Log.d("RN_650A8C99_4.0.0", TAG + "#onCreateView()");

        // Cleared for the new view so that the first load result never compares equal to stale
        // titles and always fills the new tab strip.
        topics = null;//reset

        final View root = inflater.inflate(
                LayoutIds.rn__650a8c99__fragment__newspaper_feeds, container, false);

        contentView = ViewUtils.findView(root, ViewIds.rn__650a8c99__content);
        progressView = ViewUtils.findView(root, ViewIds.rn__650a8c99__progress_bar);
        tabLayout = (TabLayout) ViewUtils.findView(root, ViewIds.rn__650a8c99__tab_layout);
        viewPager = (ViewPager) ViewUtils.findView(root, ViewIds.rn__650a8c99__pager);

        return root;
    }//onCreateView()

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        if (Config.DEBUG.get())
            Log.d("RN_650A8C99_4.0.0", TAG + "#onViewCreated()");

        super.onViewCreated(view, savedInstanceState);
        // Pages are child fragments of this fragment, and page changes move the tab selection.
        pagerAdapter = new NewspaperPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }//onViewCreated()

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        if (Config.DEBUG.get())
            Log.d("RN_650A8C99_4.0.0", TAG + "#onActivityCreated()");

        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(loaderId, null, this);
    }//onActivityCreated()

    @Override
    public Loader<Cursor> onCreateLoader (int id, Bundle args) {
        if (Config.DEBUG.get())
            Log.d("RN_650A8C99_4.0.0", TAG + "#onCreateLoader() >> " + id);

        Loader<Cursor> ret = null;
        if (id == loaderId) {
            // Hides the content behind the progress bar until onLoadFinished() shows it again.
            showLoading(true);
            ret = new CursorLoader(
                    getContext(),
                    SimpleProviderUtils.getContentUri(
                            getContext(),
                            RssNewsProvider.class,
                            RssNewsProvider.FeedsTable.class),
                    null,
                    SqlUtils.join(new Object[]{"newspaper_id", '=',
                            getArguments().getLong(NEWSPAPER_ID_KEY, -1L)}),
                    null,
                    null);
        }//loaderId

        return ret;
    }//onCreateLoader()

    @Override
    public void onLoadFinished (Loader<Cursor> loader, Cursor data) {
        final int loaderId = loader.getId();
        if (Config.DEBUG.get())
            Log.d("RN_650A8C99_4.0.0", TAG + "#onLoadFinished() >> " + loaderId);

        if (loaderId == this.loaderId) {
            String[] _topics = null;
            // An empty or null cursor leaves the titles null, so no tabs are added and the menu
            // item is disabled.
            if (data != null && data.moveToFirst()) {
                _topics = new String[data.getCount()];
                final int index = data.getColumnIndex("display_name");
                for (int i = 0; i < _topics.length; i++) {
                    data.moveToPosition(i);
                    _topics[i] = data.getString(index);
                }
            }

            // Update tabLayout if necessary: when the whole thing changed.
            if (!Arrays.equals(topics, _topics)) {
                if (Config.DEBUG.get())
                    Log.d("RN_650A8C99_4.0.0", TAG + "#onLoadFinished() >> updating tabLayout... with " +
                            (_topics != null ? _topics.length : 0) + " tabs");

                topics = _topics;//update

                // The tab listener is removed first so that clearing and adding tabs, which
                // changes the selection, does not move the pager.
                tabLayout.setOnTabSelectedListener(null);
                tabLayout.removeAllTabs();
                if (topics != null) {
                    for (String title : topics) {
                        tabLayout.addTab(tabLayout.newTab().setText(title));
                    }
                }

                // Make sure we select the correct tab
                final int currentItem = viewPager.getCurrentItem();
                // Selects the tab for the pager's current page when that index still exists; e.g.
                // page 2 with only two tabs leaves the default selection.
                if (tabLayout.getTabCount() > currentItem)
                    tabLayout.getTabAt(currentItem).select();

                // Reattached only after the rebuild, so that tab taps drive the pager again.
                tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    // Rebuilds the menu so that the select-topic item's enabled state follows the
                    // new titles.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run () {
                            activity.supportInvalidateOptionsMenu();
                        }
                    });
                }
            }

            // The tabs are rebuilt before this swap, so the pager's current item used above still
            // refers to the previous pages.
            pagerAdapter.swapCursor(data);
            showLoading(false);
        }//loaderId
    }//onLoadFinished()

    @Override
    public void onLoaderReset (Loader<Cursor> loader) {
        if (Config.DEBUG.get())
            Log.d("RN_650A8C99_4.0.0", TAG + "#onLoaderReset()");

        if (loader.getId() == loaderId)
            pagerAdapter.swapCursor(null);
    }//onLoaderReset()

    @Override
    public Messenger getMessenger (BaseFragment target) {
        return messenger;
    }//getMessenger()

    /**
     * Shows either the progress bar or the content, never both.
     */
    private void showLoading (boolean val) {
        if (val) {
            contentView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }//showLoading()

    /**
     * Supplies one page per cursor row and holds the cursor between loads.
     */
    private final class NewspaperPagerAdapter extends FragmentStatePagerAdapter {
        private Cursor cursor;
        private int feedIdColumn;

        public NewspaperPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // With no cursor there are no pages.
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public Fragment getItem(final int position) {
            // Reads the feed id of the requested row; getCount() returns 0 without a cursor, so
            // the pager asks for a position only while one is held.
            cursor.moveToPosition(position);
            return new FeedContainerFragment().setFeedId(cursor.getLong(feedIdColumn));
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt from the new rows, so none keeps an old feed under a new tab.
            return POSITION_NONE;
        }

        public synchronized void swapCursor (Cursor newCursor) {
            // The previous cursor is closed only when a different one replaces it, so swapping in
            // the same cursor keeps it open.
            if (cursor != null && cursor != newCursor) {
                cursor.close();
            }

            cursor = newCursor;
            // The column index is refreshed only when the cursor has rows; an empty cursor gives
            // zero pages, so getItem() never needs the index.
            if (cursor != null && cursor.moveToFirst()) {
                feedIdColumn = cursor.getColumnIndex("feed_id");
            }

            notifyDataSetChanged();
        }
    }//NewspaperPagerAdapter

}
