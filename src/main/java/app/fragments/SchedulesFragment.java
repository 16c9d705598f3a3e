/*
 * Lists the saved schedules as cards in a RecyclerView, each joined with its radio channel's name
 * and logo and sorted by time of day. A CursorLoader with an id from RequestCodes runs one raw SQL
 * join against the schedules content URI, and its cursor reaches the adapter through swapCursor,
 * which caches column indexes before the rows are bound. Each card's switch and its popup delete
 * item send an update or delete for that schedule's id through CPOExecutor. Tapping a card opens
 * ScheduleItemFragment for that id, and the add action opens it for a new schedule.
 */
package app.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.activities.DialogWhenLargeActivity;
import app.providers.RadioChannelsProvider;
import app.utils.TimeUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.fragment.RecyclerViewFragment;
import bratania.android.fad7.utils.ViewUtils;
import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.OperationBuilders;
import bratania.android.simpleprovider.utils.SqlUtils;
import bratania.android.util.RequestCodes;
import bratania.android.util.ResourceUtils;

import offline.radio.mexico.R;

/**
 * A fragment that shows list of schedules
 */
public final class SchedulesFragment extends RecyclerViewFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = SchedulesFragment.class.getName();

    /**
     * Launches {@link SchedulesFragment} in new Activity.
     *
     * @param context the context
     */
    public static void launch(Context context) {
        // Opens the fragment in DialogWhenLargeActivity with the schedules title.
        new ActivityWithFragments.IntentBuilder(context, DialogWhenLargeActivity.class).withDefaults()
                .setFragment(SchedulesFragment.class).setTitle(R.string.schedules).start();
    }

    /**
     * A fresh code per instance; the loader callbacks compare against it and ignore any other
     * loader id.
     */
    private final int loaderId = RequestCodes.nextCode();
    private ScheduleAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new ScheduleAdapter(getContext());
        // The adapter exists before onActivityCreated starts the loader, so onLoadFinished always
        // has an adapter to feed.
        setAdapter(adapter);
        setEmptyMessage(R.string.text__no_schedules);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment__schedules, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action__add:
                // Opens the editor without an id, for a new schedule.
                ScheduleItemFragment.startNew(getContext());
                result = true;
                break;
        }//switch
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with this id across configuration changes instead
        // of querying again.
        getLoaderManager().initLoader(loaderId, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The whole SELECT statement goes in the selection argument, built by SqlUtils.join from
        // words and punctuation, with a query parameter set to PARAM_VALUE_ENABLED. The INNER JOIN
        // drops any schedule whose channel_id has no matching radio channel. The two channel
        // columns are aliased, and swapCursor looks them up by exactly those alias names, so the
        // two must change together. Any other id gets null.
        return id == loaderId
                ? new CursorLoader(getContext(),
                SimpleProviderUtils.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.ScheduleTable.class)
                        .buildUpon()
                        .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql", SimpleProviderUtils.PARAM_VALUE_ENABLED)
                        .build(),
                null,
                SqlUtils.join(new Object[]{"SELECT", "schedules.*",
                        ',', "radio_channels.display_name", "AS",
                        "d62b2738_db2f_4d43_80b8_2b688110f352__channel_display_name", ',',
                        "radio_channels.logo_uri", "AS", "d62b2738_db2f_4d43_80b8_2b688110f352__channel_logo_uri",
                        "FROM", "schedules",
                        "INNER", "JOIN", "radio_channels",
                        "ON", "schedules.channel_id", '=',
                        "radio_channels.channel_id",
                        "ORDER", "BY", "time_in_day"}),
                null, null) : null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == loaderId)
            adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null makes the adapter let go of the cursor the loader is about to close.
        if (loader.getId() == loaderId)
            adapter.swapCursor(null);
    }

    /**
     * Rows come straight from the loader's cursor, and column indexes are cached once per cursor.
     */
    private final class ScheduleAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {

        public final class ScheduleViewHolder extends RecyclerView.ViewHolder {

            public final SimpleDraweeView logoView;
            public final CompoundButton enabledSwitch;
            public final ImageView menuButton;
            public final TextView titleText, timeText, daysText, stopAfterText;

            public ScheduleViewHolder(View itemView) {
                super(itemView);
                logoView = (SimpleDraweeView) ViewUtils.findView(itemView, R.id.fragment__schedules__list_item__schedule__drawee__radio_logo);
                enabledSwitch = (CompoundButton) ViewUtils.findView(itemView, R.id.fragment__schedules__list_item__schedule__switch__enabled);
                menuButton = (ImageView) ViewUtils.findView(itemView, R.id.fragment__schedules__list_item__schedule__image__menu);
                titleText = (TextView) ViewUtils.findView(itemView, R.id.fragment__schedules__list_item__schedule__text__title);
                timeText = (TextView) ViewUtils.findView(itemView, R.id.fragment__schedules__list_item__schedule__text__time_in_day);
                daysText = (TextView) ViewUtils.findView(itemView, R.id.fragment__schedules__list_item__schedule__text__days_in_week);
                stopAfterText = (TextView) ViewUtils.findView(itemView, R.id.fragment__schedules__list_item__schedule__text__stop_after);
            }//ScheduleViewHolder()
        }//ScheduleViewHolder

        /**
         * Set in swapCursor from the current cursor's column names; a missing column gives -1, and
         * a null cursor leaves the previous values in place.
         */
        private int idColumn, enabledColumn, timeColumn, daysColumn, stopAfterColumn, channelNameColumn, channelLogoColumn;
        private final int iconTint;

        /**
         * Sole constructor.
         *
         * @param context the context.
         */
        public ScheduleAdapter(Context context) {
            super(context);
            setHasStableIds(true);
            // The theme's colorControlNormal, falling back to white when the theme lacks it; used
            // to tint each row's menu icon.
            iconTint = ResourceUtils.getThemeColor(context, R.attr.colorControlNormal, Color.WHITE);
        }//ScheduleAdapter()

        @Override
        public synchronized void swapCursor(Cursor newCursor) {
            // Indexes are refreshed only for a non-null cursor, before super.swapCursor, so the
            // cached indexes already match when rows are rebound.
            if (newCursor != null) {
                idColumn = newCursor.getColumnIndex("_id");
                enabledColumn = newCursor.getColumnIndex("enabled");
                timeColumn = newCursor.getColumnIndex("time_in_day");
                daysColumn = newCursor.getColumnIndex("days_in_week");
                stopAfterColumn = newCursor.getColumnIndex("stop_after");
                channelNameColumn = newCursor.getColumnIndex("d62b2738_db2f_4d43_80b8_2b688110f352__channel_display_name");
                channelLogoColumn = newCursor.getColumnIndex("d62b2738_db2f_4d43_80b8_2b688110f352__channel_logo_uri");
            }//if

            super.swapCursor(newCursor);
        }//swapCursor()

        @Override
        public long getItemId(int position) {
            // Moves the cursor to the row as a side effect. bindItem reads every other column
            // right after calling this, so the read order there depends on it. A cursor must be
            // present.
            getCursor().moveToPosition(position);
            return getCursor().getLong(idColumn);
        }//getItemId()

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.fragment__schedules__list_item__schedule, parent, false);

            return new ScheduleViewHolder(itemView);
        }//onCreateViewHolder()

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // onCreateViewHolder only ever makes ScheduleViewHolder, so the check always passes
            // here.
            if (holder instanceof ScheduleViewHolder)
                bindItem((ScheduleViewHolder) holder, position);
        }//onBindViewHolder()

        private void bindItem(final ScheduleViewHolder holder, int position) {
            // Called first so the cursor sits on this position for the reads below; the id is also
            // captured for the listeners.
            final long itemId = getItemId(position);
            final int enabled = getCursor().getInt(enabledColumn);
            long timeInDay = getCursor().getLong(timeColumn);
            int daysInWeek = getCursor().getInt(daysColumn);
            long stopAfter = getCursor().getLong(stopAfterColumn);
            String channelName = getCursor().getString(channelNameColumn);
            String channelLogo = getCursor().getString(channelLogoColumn);

            // A recycled holder still carries the previous row's listener. Clearing it before
            // setChecked stops that listener from firing an update for the wrong schedule id.
            holder.enabledSwitch.setOnCheckedChangeListener(null);
            // Only a stored value of 1 counts as on.
            holder.enabledSwitch.setChecked(1 == enabled);
            holder.enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Writes 1 or 0 to the enabled column of this one schedule row. The change
                    // reaches the list through the content URI the loader watches, not through the
                    // adapter.
                    Uri uri = SimpleProviderUtils.getContentItemUri(getContext(), RadioChannelsProvider.class,
                            RadioChannelsProvider.ScheduleTable.class, itemId);
                    CPOExecutor.IntentBuilder.newInstance(getContext(), null, uri.getAuthority())
                            .addOperation(OperationBuilders.newUpdate(uri).withValue("enabled", isChecked ? 1 : 0).build())
                            .start();
                }
            });

            // An empty or null logo URI falls back to a fixed android.resource URI inside the app
            // package.
            if (TextUtils.isEmpty(channelLogo))
                holder.logoView.setImageURI(Uri.parse("android.resource://offline.radio.mexico/2131231082"));
            else
                holder.logoView.setImageURI(Uri.parse(channelLogo));
            holder.titleText.setText(channelName);

            holder.menuButton.setColorFilter(iconTint);
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new popup is built on each click and anchored to the tapped icon.
                    PopupMenu popupMenu = new PopupMenu(getContext(), view);
                    popupMenu.inflate(R.menu.fragment__schedules__list_item__schedule);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            boolean result = false;
                            switch (item.getItemId()) {
                                case R.id.action__delete:
                                    // Deletes only this schedule's row, by the id captured when
                                    // the card was bound.
                                    Uri uri = SimpleProviderUtils.getContentItemUri(getContext(), RadioChannelsProvider.class,
                                            RadioChannelsProvider.ScheduleTable.class, itemId);
                                    CPOExecutor.IntentBuilder.newInstance(getContext(), null, uri.getAuthority())
                                            .addOperation(OperationBuilders.newDelete(uri).build())
                                            .start();
                                    result = true;
                                    break;
                            }//switch
                            return result;
                        }
                    });
                    popupMenu.show();
                }
            });

            // time_in_day is an offset in milliseconds from midnight, added to today's day start.
            // For example, an offset of 27,000,000 ms added to today's midnight formats as 07:30
            // today.
            holder.timeText.setText(TimeUtils.formatDateTimeNow(timeInDay + TimeUtils.getDayStartCalendar().getTimeInMillis()));
            CharSequence daysInWeekText = ScheduleItemFragment.formatDaysInWeek(daysInWeek);
            // An empty result from formatDaysInWeek hides the line entirely instead of leaving a
            // blank row.
            if (TextUtils.isEmpty(daysInWeekText))
                holder.daysText.setVisibility(View.GONE);
            else {
                holder.daysText.setText(daysInWeekText);
                holder.daysText.setVisibility(View.VISIBLE);
            }//if
            // Only a positive stop_after shows a duration; zero or a negative value hides the
            // line.
            if (0 < stopAfter) {
                holder.stopAfterText.setText(TimeUtils.formatDuration(getContext(), stopAfter));
                holder.stopAfterText.setVisibility(View.VISIBLE);
            } else
                holder.stopAfterText.setVisibility(View.GONE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the editor on the existing schedule with this id.
                    ScheduleItemFragment.start(getContext(), itemId);
                }
            });
        }//bindItem()
    }//ScheduleAdapter
}
