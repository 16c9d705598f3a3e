/*
 * Edits one radio schedule row: a CursorLoader reads the row for the schedule id argument, and the
 * views show each of its fields. Each picker (switch, time dialog, days dialog, channel picker,
 * document picker, stop-after dialog) stores its result in the extras bundle under a private
 * EXTRA_* key. Every getter and update method prefers that bundle value over the cursor column, so
 * an edit survives a reload of the row. Binding the schedule row starts a second loader for the
 * chosen channel's name and logo. Saving sends one insert or update through the CPOExecutor
 * service, followed by a JobService pending intent.
 */
package app.fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import app.App;
import app.activities.DialogWhenLargeActivity;
import app.providers.RadioChannelsProvider;
import app.services.JobService;
import app.utils.TimeUtils;
import app.utils.UriUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.FragmentMessageHandler;
import bratania.android.fad7.MessengerProvider;
import bratania.android.fad7.utils.ViewUtils;
import bratania.android.log.Logger;
import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.OperationBuilders;
import bratania.android.simpleprovider.utils.SqlUtils;
import bratania.android.util.RequestCodes;
import bratania.android.intent.IntentUtils;

import offline.radio.mexico.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the loader callbacks for both loaders, and MessengerProvider so the dialog fragments
 * it shows can send their button results back through the messenger field.
 */
@SuppressWarnings("unused")
public final class ScheduleItemFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        MessengerProvider<bratania.android.fad7.BaseFragment> {

    /**
     * Every extra key below is built from this full class name plus a suffix, which keeps the keys
     * distinct from keys of other classes in the same bundle.
     */
    private static final String TAG = ScheduleItemFragment.class.getName();

    /**
     * Read from getArguments(), never from the extras; -1 marks a new schedule and makes
     * saveSchedule insert a row instead of updating one.
     */
    public static final String EXTRA_SCHEDULE_ID = TAG + ".SCHEDULE_ID";

    /**
     * Read by shouldFinishOnSaved; start always sets it, so a screen opened there closes after
     * saving.
     */
    public static final String EXTRA_FINISH_ACTIVITY_ON_SAVED = TAG + ".FINISH_ACTIVITY_ON_SAVED";

    /**
     * The private EXTRA_* keys hold the user's edits. The presence of a key means the field was
     * set here, and saveSchedule writes only the fields whose keys are present.
     */
    private static final String EXTRA_ENABLED = TAG + ".ENABLED";

    private static final String EXTRA_RADIO_CHANNEL_ID = TAG + ".RADIO_CHANNEL_ID";

    private static final String EXTRA_TIME_IN_DAY = TAG + ".TIME_IN_DAY";

    private static final String EXTRA_DAYS_IN_WEEK = TAG + ".DAYS_IN_WEEK";

    private static final String EXTRA_BACKUP_MEDIA_URI = TAG + ".BACKUP_MEDIA_URI";

    private static final String EXTRA_STOP_AFTER = TAG + ".STOP_AFTER";

    /**
     * Durations in milliseconds offered by the stop-after dialog. Entry 0 means no limit and is
     * shown as "none". A dialog index maps straight back into this array, so pickStopAfter and the
     * messenger handler both depend on this order.
     */
    private static final long[] STOP_AFTER_OPTIONS = { 0L,
            1000L * 60L * 5L, /* 5 minutes */
            1000L * 60L * 10L, /* 10 minutes */
            1000L * 60L * 20L, /* 20 minutes */
            1000L * 60L * 30L, /* 30 minutes */
            1000L * 60L * 60L /* 1 hour */
    };

    /**
     * Request codes for activity results, matched in onActivityResult.
     */
    private static final int REQUEST_PICK_RADIO_CHANNEL = 0;

    private static final int REQUEST_PICK_BACKUP_MUSIC = 1;

    /**
     * Request codes handed to the dialog fragments; the messenger handler switches on them to tell
     * the two dialogs apart.
     */
    private static final int DIALOG_PICK_DAYS_IN_WEEK = 0;

    private static final int DIALOG_PICK_STOP_AFTER = 1;

    /**
     * Hosts this fragment in DialogWhenLargeActivity with the given id and the finish-on-saved
     * flag set.
     */
    public static void start(Context context, long scheduleId) {
        Bundle extras = new Bundle();
        extras.putLong(EXTRA_SCHEDULE_ID, scheduleId);
        extras.putBoolean(EXTRA_FINISH_ACTIVITY_ON_SAVED, true);
        new ActivityWithFragments.IntentBuilder(context, DialogWhenLargeActivity.class)
                .withDefaults()
                .setFragment(ScheduleItemFragment.class, extras)
                .setTitle(R.string.schedules)
                .start();
    }

    public static void startNew(Context context) {
        // An id of -1 makes the screen create a new schedule on save.
        start(context, -1L);
    }

    private final Logger logger = App.createLogger("ScheduleItemFragment");

    private CompoundButton enabledSwitch;

    private SimpleDraweeView radioLogoView;

    private TextView timeInDayText;

    private TextView daysInWeekText;

    private TextView radioChannelText;

    private TextView backupMusicText;

    private TextView stopAfterText;

    /**
     * Each instance draws its own ids from RequestCodes; onLoadFinished and onLoaderReset compare
     * a loader's id against these fields to route the cursor.
     */
    private final int scheduleLoaderId = RequestCodes.nextCode();

    private final int channelLoaderId = RequestCodes.nextCode();

    /**
     * Held so the getters can read row columns. bindScheduleCursor replaces it and closes the
     * previous cursor.
     */
    private Cursor scheduleCursor;

    private Cursor channelCursor;

    @Override
    protected final Object getStateKey() {
        return TAG + ".e48f0384_f841_4d4a_9c9a_d7ee0d1aa5cf";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this call the framework does not invoke onCreateOptionsMenu, so the save action
        // would never appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view fields are filled here, before onActivityCreated starts the first loader,
        // because both bind methods write into them.
        final View result = inflater.inflate(R.layout.fragment__schedule_item, container, false);

        enabledSwitch = (CompoundButton) ViewUtils.findView(result, R.id.fragment__schedule_item__switch__enabled);
        radioLogoView = (SimpleDraweeView) ViewUtils.findView(result,
                R.id.fragment__schedule_item__drawee__radio_logo);
        timeInDayText = (TextView) ViewUtils.findView(result, R.id.fragment__schedule_item__text__time_in_day);
        daysInWeekText = (TextView) ViewUtils.findView(result, R.id.fragment__schedule_item__text__days_in_week);
        radioChannelText = (TextView) ViewUtils.findView(result, R.id.fragment__schedule_item__text__radio_channel);
        backupMusicText = (TextView) ViewUtils.findView(result, R.id.fragment__schedule_item__text__backup_music);
        stopAfterText = (TextView) ViewUtils.findView(result, R.id.fragment__schedule_item__text__stop_after);

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toggle writes into the extras at once. If the setChecked call in bindScheduleCursor
        // changes the state, it also fires this listener and stores EXTRA_ENABLED.
        enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getExtras().putBoolean(EXTRA_ENABLED, isChecked);
            }
        });

        // All five rows share one listener, which dispatches on the clicked view's id.
        for (int i: new int[] {
                R.id.fragment__schedule_item__view_group__time_in_day,
                R.id.fragment__schedule_item__view_group__days_in_week,
                R.id.fragment__schedule_item__view_group__radio_channel,
                R.id.fragment__schedule_item__view_group__backup_music,
                R.id.fragment__schedule_item__view_group__stop_after }) {
            view.findViewById(i).setOnClickListener(onClickListener);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment__schedule_item, menu);

        // Uses the same precedence as the getters: an edited channel id first, then the row's
        // channel_id column.
        Bundle arguments = getExtras();
        long radioChannelId = -1L;
        if (arguments.containsKey(EXTRA_RADIO_CHANNEL_ID)) {
            radioChannelId = arguments.getLong(EXTRA_RADIO_CHANNEL_ID, -1L);
        } else if (scheduleCursor != null && scheduleCursor.moveToFirst()) {
            radioChannelId = scheduleCursor.getLong(scheduleCursor.getColumnIndex("channel_id"));
        }

        // Save stays disabled until both a channel and a time exist. For a new schedule with an
        // empty cursor both are -1, so the user must pick a channel and a time first.
        menu.findItem(R.id.action__save).setEnabled(radioChannelId != -1L && getTimeInDay() >= 0L);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the save action is consumed; any other item falls through to the framework.
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.action__save:
                saveSchedule();
                break;
            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the schedule loader starts here. The channel loader starts from bindScheduleCursor,
        // once a channel id is known.
        getLoaderManager().initLoader(scheduleLoaderId, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_PICK_RADIO_CHANNEL:
                // Any result code other than RESULT_OK leaves the extras unchanged.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // parseId takes the trailing numeric segment of the picked URI as the
                        // channel id. The restart reloads the name and logo, and bindChannelCursor
                        // then refreshes the save action.
                        getExtras().putLong(EXTRA_RADIO_CHANNEL_ID, ContentUris.parseId(data.getData()));
                        getLoaderManager().restartLoader(channelLoaderId, null, this);
                        break;
                }
                break;
            case REQUEST_PICK_BACKUP_MUSIC:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // On KitKat and later, the picked document is opened with
                        // ACTION_OPEN_DOCUMENT. Taking a persistable read grant keeps the
                        // URI readable after a restart, when the schedule later plays it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            IntentUtils.takePersistableUriPermission(getContext(), data, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // The full URI string is stored; updateBackupMusic resolves a display name
                        // from it.
                        getExtras().putString(EXTRA_BACKUP_MEDIA_URI, data.getDataString());
                        updateBackupMusic();
                        break;
                }
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == scheduleLoaderId) {
            // Queries the single-item URI built from the schedule id argument, with no projection,
            // selection or sort order.
            return new CursorLoader(getContext(),
                    SimpleProviderUtils.getContentItemUri(getContext(), RadioChannelsProvider.class,
                            RadioChannelsProvider.ScheduleTable.class,
                            getArguments().getLong(EXTRA_SCHEDULE_ID, -1L)),
                    null, null, null, null);
        }

        if (id == channelLoaderId) {
            // Selects channel_id equal to the id currently in the extras, which is -1 when none is
            // set. The query uses the table URI with an extra query parameter whose value is 1.
            return new CursorLoader(getContext(),
                    SimpleProviderUtils.getContentUri(getContext(), RadioChannelsProvider.class,
                            RadioChannelsProvider.RadioChannelTable.class)
                    .buildUpon()
                    .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.limit", Integer.toString(1))
                    .build(),
                    null,
                    SqlUtils.join(new Object[] { "channel_id", Character.valueOf('='),
                            Long.valueOf(getExtras().getLong(EXTRA_RADIO_CHANNEL_ID, -1L)) }),
                    null,
                    null);
        }

        // Any other id has no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final int loaderId = loader.getId();
        if (loaderId == scheduleLoaderId) {
            // The returned cursor goes to the bind method that matches the loader id.
            bindScheduleCursor(data);
        } else if (loaderId == channelLoaderId) {
            bindChannelCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        final int loaderId = loader.getId();
        if (loaderId == scheduleLoaderId) {
            // Binding null closes the held cursor and clears row-derived values, while values
            // already in the extras still take precedence.
            bindScheduleCursor(null);
        } else if (loaderId == channelLoaderId) {
            bindChannelCursor(null);
        }
    }

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fragment__schedule_item__view_group__time_in_day:
                    pickTimeInDay();
                    break;
                case R.id.fragment__schedule_item__view_group__days_in_week:
                    pickDaysInWeek();
                    break;
                case R.id.fragment__schedule_item__view_group__radio_channel:
                    // The flag asks the channel list not to play the tapped channel. The pick then
                    // comes back through onActivityResult as REQUEST_PICK_RADIO_CHANNEL.
                    Bundle extras = new Bundle();
                    extras.putBoolean(RadioChannelsFragment.EXTRA_DONT_PLAY_CHANNEL_ON_CLICKED, true);
                    RadioChannelsFragment.launch(getContext(), extras, ScheduleItemFragment.this,
                            REQUEST_PICK_RADIO_CHANNEL);
                    break;
                case R.id.fragment__schedule_item__view_group__backup_music:
                    pickBackupMusic();
                    break;
                case R.id.fragment__schedule_item__view_group__stop_after:
                    pickStopAfter();
                    break;
            }
        }
    };

    private boolean shouldFinishOnSaved() {
        // False whenever the screen was opened with arguments other than those set by start.
        return getArguments().getBoolean(EXTRA_FINISH_ACTIVITY_ON_SAVED, false);
    }

    private synchronized void bindScheduleCursor(Cursor cursor) {
        Bundle arguments = getExtras();

        // The cursor is stored before the update calls below, because getTimeInDay, getDaysInWeek,
        // updateBackupMusic and getStopAfter all read scheduleCursor.
        if (scheduleCursor != null) scheduleCursor.close();
        scheduleCursor = cursor;

        // False for a null or empty cursor, as for a new schedule; the fields then keep their
        // defaults (enabled true, time -1, days 0).
        final boolean movedToFirst = cursor != null && cursor.moveToFirst();

        boolean enabled = true;
        if (arguments.containsKey(EXTRA_ENABLED)) {
            enabled = arguments.getBoolean(EXTRA_ENABLED, true);
        } else if (movedToFirst) {
            int colIndex = cursor.getColumnIndex("enabled");
            // The column is an integer flag, and only the value 1 counts as enabled.
            enabled = (cursor.getInt(colIndex) == 1);
        }
        enabledSwitch.setChecked(enabled);

        updateTimeInDay(getTimeInDay());
        updateDaysInWeek(getDaysInWeek());

        // A channel already in the extras bundle wins; otherwise the id comes from the row, or -1
        // when there is none. The channel loader is then restarted so the name and logo follow it.
        final long radioChannelId = arguments.containsKey(EXTRA_RADIO_CHANNEL_ID) ?
                arguments.getLong(EXTRA_RADIO_CHANNEL_ID, -1L) : (movedToFirst ?
                cursor.getLong(cursor.getColumnIndex("channel_id")) :
                -1L);
        // The id is written back into the extras even when it came from the row. As a result
        // onCreateOptionsMenu and the channel loader read it there, and saveSchedule always writes
        // channel_id.
        arguments.putLong(EXTRA_RADIO_CHANNEL_ID, radioChannelId);
        getLoaderManager().restartLoader(channelLoaderId, null, this);

        updateBackupMusic();

        updateStopAfter();

        final FragmentActivity activity = getActivity();
        // Invalidating the menu re-runs onCreateOptionsMenu, so the save action reflects the newly
        // loaded values.
        if (activity != null) activity.supportInvalidateOptionsMenu();
    }

    private synchronized void bindChannelCursor(Cursor cursor) {
        if (channelCursor != null) channelCursor.close();
        channelCursor = cursor;

        // False when no channel matches, for example for id -1, which clears both the name and the
        // logo.
        final boolean movedToFirst = cursor != null && cursor.moveToFirst();

        radioChannelText.setText(movedToFirst ?
                cursor.getString(cursor.getColumnIndex("display_name")) : null);

        final String logoUri = (movedToFirst ?
                cursor.getString(cursor.getColumnIndex("logo_uri")) : null);
        // An empty or missing logo clears the image instead of parsing an empty URI.
        if (TextUtils.isEmpty(logoUri))
            radioLogoView.setImageBitmap(null);
        else
            radioLogoView.setImageURI(Uri.parse(logoUri));

        final FragmentActivity activity = getActivity();
        // The channel id may have just become valid, so the save action's state is recomputed.
        if (activity != null) activity.supportInvalidateOptionsMenu();
    }

    /**
     * Returns milliseconds since the start of the day, or -1 when neither the extras nor the row
     * supplies a time; -1 keeps save disabled and blanks the time text.
     */
    private long getTimeInDay() {
        Bundle arguments = getExtras();
        long result = -1L;
        if (arguments.containsKey(EXTRA_TIME_IN_DAY)) {
            result = arguments.getLong(EXTRA_TIME_IN_DAY, 0L);
        } else if (scheduleCursor != null && scheduleCursor.moveToFirst()) {
            final int colIndex = scheduleCursor.getColumnIndex("time_in_day");
            result = scheduleCursor.getLong(colIndex);
        }
        return result;
    }

    private void updateTimeInDay(long timeInDay) {
        // Adds the offset to today's start to format a clock time. For 8:30, 30,600,000 ms is
        // added to midnight; a negative value clears the text.
        timeInDayText.setText(timeInDay >= 0L ?
                TimeUtils.formatDateTimeNow(TimeUtils.getDayStartCalendar().getTimeInMillis() + timeInDay) :
                null);
    }

    /**
     * Returns the weekday bitmask, with 0 meaning no days selected.
     */
    private int getDaysInWeek() {
        Bundle arguments = getExtras();
        int result = 0;
        if (arguments.containsKey(EXTRA_DAYS_IN_WEEK)) {
            result = arguments.getInt(EXTRA_DAYS_IN_WEEK, 0);
        } else if (scheduleCursor != null && scheduleCursor.moveToFirst()) {
            final int colIndex = scheduleCursor.getColumnIndex("days_in_week");
            result = scheduleCursor.getInt(colIndex);
        }
        return result;
    }

    /**
     * Walks DAYS_IN_WEEK in array order. For each entry whose bits are all set, it maps the bit to
     * a Calendar day, sets that day on a calendar and appends the abbreviated day name. Two
     * matching entries give two names joined by ", ". Returns null when no entry matches.
     */
    public static CharSequence formatDaysInWeek(int daysInWeek) {
        Calendar calendar = TimeUtils.getDayStartCalendar();
        // The "EE" pattern gives the abbreviated weekday name in the default locale.
        DateFormat df = new SimpleDateFormat("EE");
        SparseIntArray bitToCalendarDay = RadioChannelsProvider.ScheduleTable.bitToCalendarDay();

        StringBuilder result = null;
        for (int i = 0; i < RadioChannelsProvider.ScheduleTable.DAYS_IN_WEEK.length; i++) {
            if ((RadioChannelsProvider.ScheduleTable.DAYS_IN_WEEK[i] & daysInWeek) ==
                    RadioChannelsProvider.ScheduleTable.DAYS_IN_WEEK[i]) {
                if (result == null) {
                    result = new StringBuilder();
                } else {
                    result.append(',').append(' ');
                }
                calendar.set(Calendar.DAY_OF_WEEK, bitToCalendarDay.get(RadioChannelsProvider.ScheduleTable.DAYS_IN_WEEK[i]));
                result.append(df.format(calendar.getTime()));
            }
        }

        return result;
    }

    private void updateDaysInWeek(int daysInWeek) {
        CharSequence s = formatDaysInWeek(daysInWeek);
        // isEmpty also covers the null returned for a mask of 0, which is shown as "none".
        if (TextUtils.isEmpty(s))
            daysInWeekText.setText(R.string.none);
        else
            daysInWeekText.setText(s);
    }

    @Override
    public Messenger getMessenger(bratania.android.fad7.BaseFragment dialog) {
        // Every dialog receives the same messenger; the handler tells them apart by request code.
        return messenger;
    }

    private final Messenger messenger = new Messenger(new FragmentMessageHandler() {
        @Override
        public void handleFragmentMessage(bratania.android.fad7.BaseFragment dialog, int requestCode, Message msg) {
            super.handleFragmentMessage(dialog, requestCode, msg);

            switch (requestCode) {
                case DIALOG_PICK_DAYS_IN_WEEK:
                    switch (msg.what) {
                        // Only a message whose what is BUTTON_NEUTRAL changes anything. The
                        // selection is read from the dialog's arguments, not from the message.
                        case DialogInterface.BUTTON_NEUTRAL:
                            final boolean[] checked = dialog.getArguments()
                                    .getBooleanArray(BaseFragment.EXTRA_CHECKED_ITEMS);
                            // Rebuilds the mask so that checked[i] maps to DAYS_IN_WEEK[i];
                            // checked items 0 and 2 give DAYS_IN_WEEK[0] | DAYS_IN_WEEK[2].
                            int daysInWeek = 0;
                            for (int i = 0; i < checked.length; i++) {
                                if (checked[i])
                                    daysInWeek |= RadioChannelsProvider.ScheduleTable.DAYS_IN_WEEK[i];
                            }
                            // The mask is stored only when it differs, so confirming an unchanged
                            // selection adds no key and saveSchedule leaves days_in_week alone.
                            if (getDaysInWeek() != daysInWeek) {
                                getExtras().putInt(EXTRA_DAYS_IN_WEEK, daysInWeek);
                                updateDaysInWeek(daysInWeek);
                            }
                            break;
                    }
                    break;
                case DIALOG_PICK_STOP_AFTER:
                    switch (msg.what) {
                        case DialogInterface.BUTTON_NEUTRAL:
                            // Index i picks STOP_AFTER_OPTIONS[i], so index 2 gives 600,000 ms. An
                            // index of -1 (nothing chosen) stores 0, meaning no limit. The value
                            // is stored even when it is unchanged.
                            final int stopAfterIndex = dialog.getArguments()
                                    .getInt(BaseFragment.EXTRA_CHECKED_ITEM, -1);
                            final long stopAfter = (stopAfterIndex >= 0 ?
                                    STOP_AFTER_OPTIONS[stopAfterIndex] :
                                    0L);
                            getExtras().putLong(EXTRA_STOP_AFTER, stopAfter);
                            updateStopAfter();
                            break;
                    }
                    break;
            }
        }
    }.withFragment(this));

    private void pickTimeInDay() {
        // The dialog opens at the current wall-clock time rather than the saved time, in 12-hour
        // mode.
        Calendar calendar = Calendar.getInstance();
        new TimePickerDialog(getContext(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The long literals keep the arithmetic in long. For 14:05: 14 × 3,600,000
                        // + 5 × 60,000 = 50,700,000 ms.
                        long timeInDay = hourOfDay * 1000L * 60L * 60L + minute * 1000L * 60L;
                        getExtras().putLong(EXTRA_TIME_IN_DAY, timeInDay);
                        updateTimeInDay(timeInDay);

                        // Setting a time can make save available, so the menu is rebuilt.
                        final FragmentActivity activity = getActivity();
                        if (activity != null) activity.supportInvalidateOptionsMenu();
                    }
                },
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false)
                .show();
    }

    private void pickDaysInWeek() {
        Calendar calendar = Calendar.getInstance();
        // Full weekday names, Monday through Sunday. Label i must match DAYS_IN_WEEK[i] both here
        // and in the messenger handler.
        DateFormat df = new SimpleDateFormat("EEEE");
        List<String> days = new ArrayList<>();
        for (int i : new int[] {
                Calendar.MONDAY,
                Calendar.TUESDAY,
                Calendar.WEDNESDAY,
                Calendar.THURSDAY,
                Calendar.FRIDAY,
                Calendar.SATURDAY,
                Calendar.SUNDAY }) {
            calendar.set(Calendar.DAY_OF_WEEK, i);
            days.add(df.format(calendar.getTime()));
        }

        boolean[] checked = new boolean[days.size()];
        final int daysInWeek = getDaysInWeek();
        // checked[i] pre-selects label i when all bits of DAYS_IN_WEEK[i] are present in the
        // current mask.
        for (int i = 0; i < RadioChannelsProvider.ScheduleTable.DAYS_IN_WEEK.length; i++) {
            checked[i] = (RadioChannelsProvider.ScheduleTable.DAYS_IN_WEEK[i] & daysInWeek) ==
                    RadioChannelsProvider.ScheduleTable.DAYS_IN_WEEK[i];
        }

        // The dialog's result comes back through getMessenger under DIALOG_PICK_DAYS_IN_WEEK;
        // cancel produces no change.
        new bratania.android.fad7.BaseFragment(DIALOG_PICK_DAYS_IN_WEEK, this)
                .setTitle(R.string.repeat)
                .setMultiChoiceItems(days.toArray(new String[days.size()]), checked, null)
                .setPositiveButton(android.R.string.ok)
                .setNegativeButton(android.R.string.cancel)
                .show(getFragmentManager());
    }

    private void pickBackupMusic() {
        // On KitKat and later, ACTION_OPEN_DOCUMENT allows the persistable grant taken in
        // onActivityResult; older versions fall back to ACTION_GET_CONTENT. The picker asks for
        // local, openable audio, with the ogg type added through EXTRA_MIME_TYPES.
        Intent intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                Intent.ACTION_OPEN_DOCUMENT :
                Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("audio/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "application/ogg" })
                .putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(intent, REQUEST_PICK_BACKUP_MUSIC);
    }

    private void updateBackupMusic() {
        // An edited URI wins over the row's backup_media_uri column.
        final Bundle arguments = getExtras();
        String uri = null;
        if (arguments.containsKey(EXTRA_BACKUP_MEDIA_URI)) {
            uri = arguments.getString(EXTRA_BACKUP_MEDIA_URI);
        } else if (scheduleCursor != null && scheduleCursor.moveToFirst()) {
            uri = scheduleCursor.getString(scheduleCursor.getColumnIndex("backup_media_uri"));
        }

        // An empty or missing URI clears the label.
        if (TextUtils.isEmpty(uri)) {
            backupMusicText.setText(null);
        } else {
            // Any failure to resolve the name is logged and leaves the label as it was.
            try {
                backupMusicText.setText(UriUtils.getDisplayName(getContext(), Uri.parse(uri)));
            } catch (Throwable e) {
                logger.error(e);
            }
        }
    }

    /**
     * Returns milliseconds, with 0 meaning no limit, whether that 0 is stored or comes from the
     * default when no source has a value.
     */
    private long getStopAfter() {
        Bundle arguments = getExtras();
        long result = 0L;
        if (arguments.containsKey(EXTRA_STOP_AFTER)) {
            result = arguments.getLong(EXTRA_STOP_AFTER, 0L);
        } else if (scheduleCursor != null && scheduleCursor.moveToFirst()) {
            final int colIndex = scheduleCursor.getColumnIndex("stop_after");
            result = scheduleCursor.getLong(colIndex);
        }
        return result;
    }

    private void updateStopAfter() {
        long stopAfter = getStopAfter();
        // Any non-positive duration is shown as "none".
        if (stopAfter <= 0L)
            stopAfterText.setText(R.string.none);
        else
            stopAfterText.setText(TimeUtils.formatDuration(getContext(), stopAfter));
    }

    private void pickStopAfter() {
        List<String> labels = new ArrayList<>();
        long stopAfter = getStopAfter();
        int itemChecked = -1;
        // Builds one label per option in array order and pre-selects the option equal to the
        // current value. A value matching no option leaves itemChecked at -1, so nothing is
        // selected.
        for (int i = 0; i < STOP_AFTER_OPTIONS.length; i++) {
            if (STOP_AFTER_OPTIONS[i] <= 0L) {
                labels.add(getString(R.string.none));
            } else {
                labels.add(TimeUtils.formatDuration(getContext(), STOP_AFTER_OPTIONS[i]));
            }

            if (STOP_AFTER_OPTIONS[i] == stopAfter)
                itemChecked = i;
        }

        new bratania.android.fad7.BaseFragment(DIALOG_PICK_STOP_AFTER, this)
                .setTitle(R.string.text__stop_after)
                .setSingleChoiceItems(labels.toArray(new String[labels.size()]), itemChecked, null)
                .setPositiveButton(android.R.string.ok)
                .setNegativeButton(android.R.string.cancel)
                .show(getFragmentManager());
    }

    private void saveSchedule() {
        final Bundle arguments = getExtras();
        final Uri scheduleTableUri = SimpleProviderUtils.getContentUri(getContext(), RadioChannelsProvider.class,
                RadioChannelsProvider.ScheduleTable.class);
        // The id comes from getArguments(), like shouldFinishOnSaved. It chooses between inserting
        // into the table and updating the item URI.
        final long scheduleId = getArguments().getLong(EXTRA_SCHEDULE_ID, -1L);

        ContentProviderOperation.Builder builder;
        if (scheduleId == -1L) {
            builder = OperationBuilders.newInsert(scheduleTableUri);
        } else {
            builder = OperationBuilders.newUpdate(ContentUris.withAppendedId(scheduleTableUri, scheduleId));
        }

        // Only fields whose keys are present become column values, so an update leaves other
        // columns as they are in the row.
        if (arguments.containsKey(EXTRA_ENABLED))
            builder.withValue("enabled", arguments.getBoolean(EXTRA_ENABLED, true) ? 1 : 0);

        if (arguments.containsKey(EXTRA_RADIO_CHANNEL_ID))
            builder.withValue("channel_id", arguments.getLong(EXTRA_RADIO_CHANNEL_ID, -1L));

        if (arguments.containsKey(EXTRA_TIME_IN_DAY))
            builder.withValue("time_in_day", arguments.getLong(EXTRA_TIME_IN_DAY, 0L));

        if (arguments.containsKey(EXTRA_DAYS_IN_WEEK))
            builder.withValue("days_in_week", arguments.getInt(EXTRA_DAYS_IN_WEEK, 0));

        if (arguments.containsKey(EXTRA_BACKUP_MEDIA_URI))
            builder.withValue("backup_media_uri", arguments.getString(EXTRA_BACKUP_MEDIA_URI));

        if (arguments.containsKey(EXTRA_STOP_AFTER))
            builder.withValue("stop_after", arguments.getLong(EXTRA_STOP_AFTER));

        // The operation runs in the CPOExecutor service for the table's authority. The service
        // then fires the JobService pending intent that updates the schedule alarms.
        // FLAG_UPDATE_CURRENT with request code 0 refreshes any existing matching pending intent.
        CPOExecutor.IntentBuilder.newInstance(getContext(), null, scheduleTableUri.getAuthority())
                .addOperation(builder.build())
                .addPostPendingIntents(JobService.JobIntentBuilder.alarmsUpdaterForRadioSchedulesIntent(getContext())
                        .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                .startService();

        // The activity finishes right after the service is started, without waiting for the write
        // to complete.
        if (shouldFinishOnSaved()) finishActivity();
    }
}
