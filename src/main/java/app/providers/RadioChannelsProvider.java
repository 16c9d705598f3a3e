/*
 * Defines the radio database, which holds channels, their stream URLs, regions, playback
 * schedules, podcasts, podcast episodes and episode app widgets, all as annotated contracts that
 * SimpleProvider turns into tables. The schema is at version 8. onDatabaseUpgrade brings older
 * files forward in two ways: a switch on the old version sets flags for single-column additions,
 * and threshold checks on the old version create tables that were added later. ScheduleTable also
 * encodes days of the week as one bit each and lazily caches two lookups between those bits and
 * the Calendar day constants.
 */
package app.providers;

import android.database.sqlite.SQLiteDatabase;
import android.util.SparseIntArray;

import app.App;

import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.tfp.TempFileCleanerService;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

public class RadioChannelsProvider extends SimpleProvider {

    private static final String TAG = RadioChannelsProvider.class.getName();

    /**
     * Used only to log the version pair when an upgrade starts.
     */
    private final bratania.android.log.Logger logger = App.createLogger("RadioChannelsProvider");

    @Override
    protected String getDatabaseName() {
        return "radio-channels.sqlite";
    }

    @Override
    protected int getDatabaseVersion() {
        // Raising this number makes onDatabaseUpgrade run on existing installs, so every schema
        // change needs a matching step there.
        return 8;
    }

    @Override
    protected void onDatabaseUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs the base class upgrade before the version-specific steps below.
        super.onDatabaseUpgrade(db, oldVersion, newVersion);
        logger.info("#onDatabaseUpgrade() >> oldVersion=" + oldVersion + " newVersion=" + newVersion);

        // The flags are v1 (add channels.last_played), v2 (add channel_urls.id) and v3 (add
        // schedules.enabled); they are set by the switch and applied after it, in that order.
        boolean v1 = false, v2 = false, v3 = false;
        switch (oldVersion) {
            case 1:
                // Every newVersion value falls into the same block, so an upgrade from version 1
                // always deletes all channel rows before region support is added.
                switch (newVersion) {
                    case 2:
                    case 3:
                    default:
                        // Drop all channel data, then add region support
                        db.delete(RadioChannelTable.TABLE_NAME, null, null);
                        // Starts a temp file cleaner with a fixed id at the same point where the
                        // channel rows are deleted.
                        TempFileCleanerService.Builder.newBuilder(getContext()).setId("e3561732-39d8-4887-8eb2-84f06046262f").start();
                        // The default of -1 matches the COLUMN_REGION_ID annotation, so upgraded
                        // rows and freshly created rows start with the same region value.
                        db.execSQL(bratania.android.simpleprovider.utils.SqlUtils.join(new Object[] {
                                "ALTER", "TABLE", RadioChannelTable.TABLE_NAME,
                                "ADD", "COLUMN", RadioChannelTable.COLUMN_REGION_ID,
                                "INTEGER", "NOT", "NULL", "DEFAULT", -1L }));
                        db.execSQL(SimpleProviderUtils.createTableStatement(RegionTable.class, null));
                        break;
                }//switch
                // Version 1 also lacks the columns added at later versions, so it needs both the
                // last_played and channel_urls.id additions.
                v1 = v2 = true;
                break;

            case 2:
                v1 = v2 = true;
                break;

            case 3:
                v2 = true;
                break;

            // Versions 4 and 6 need no column changes; their missing tables are created by the
            // threshold checks after the switch.
            case 4:
                break;

            case 5:
                v3 = true;
                break;

            case 6:
                break;
        }

        // Only old versions 1 and 2 set v1, so only those files get last_played added to an
        // existing channels table.
        if (v1)
            db.execSQL(bratania.android.simpleprovider.utils.SqlUtils.join(new Object[] {
                    "ALTER", "TABLE", RadioChannelTable.TABLE_NAME,
                    "ADD", "COLUMN", RadioChannelTable.COLUMN_LAST_PLAYED,
                    "INTEGER", "NOT", "NULL", "DEFAULT", 0L }));

        // Old versions 1 through 3 set v2. For example, an upgrade from 3 adds channel_urls.id,
        // then creates schedules, podcasts, podcast_episodes and the widget table below.
        if (v2)
            db.execSQL(bratania.android.simpleprovider.utils.SqlUtils.join(new Object[] {
                    "ALTER", "TABLE", ChannelUrlTable.TABLE_NAME,
                    "ADD", "COLUMN", ChannelUrlTable.COLUMN_ID,
                    "INTEGER", "NOT", "NULL", "DEFAULT", 0L }));

        // Only old version 5 sets v3. Version 5 already has a schedules table without this column,
        // while versions up to 4 get the table created from ScheduleTable further down.
        if (v3)
            db.execSQL(bratania.android.simpleprovider.utils.SqlUtils.join(new Object[] {
                    "ALTER", "TABLE", ScheduleTable.TABLE_NAME,
                    "ADD", "COLUMN", ScheduleTable.COLUMN_ENABLED,
                    "INTEGER", "DEFAULT", 1 }));

        // The schedules table arrived at version 5, so any file at version 4 or older creates it
        // here.
        if (oldVersion <= 4)
            db.execSQL(SimpleProviderUtils.createTableStatement(ScheduleTable.class, null));

        // The podcast and episode tables arrived at version 7, so files older than that create
        // both.
        if (oldVersion < 7) {
            db.execSQL(SimpleProviderUtils.createTableStatement(PodcastTable.class, null));
            db.execSQL(SimpleProviderUtils.createTableStatement(PodcastEpisodeTable.class, null));
        }

        // The widget table is the version 8 addition, so every file up to and including 7 creates
        // it.
        if (oldVersion <= 7)
            db.execSQL(SimpleProviderUtils.createTableStatement(PodcastEpisodeAppWidgetTable.class, null));

    }

    /**
     * <p>
     * {@code "radio_channels"} table contains general info of a channel.
     *
     * @see RegionTable
     * @see ChannelUrlTable
     */
    @Table(name = "radio_channels", defaultSortOrder = RadioChannelTable.COLUMN_DISPLAY_NAME + " COLLATE NOCASE")
    public interface RadioChannelTable extends bratania.android.simpleprovider.database.BaseTable {

        public static final String TABLE_NAME = "radio_channels";

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_DISPLAY_NAME = "display_name";

        /**
         * Required on every channel row; the same column name is used by channel_urls and
         * schedules.
         */
        @Column(type = Column.Type.INTEGER, notNull = true)
        public static final String COLUMN_CHANNEL_ID = "channel_id";

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_LOCAL_IMAGE_FILE = "local_image_file";

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_LOGO_URI = "logo_uri";

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_DIAL = "dial";

        @Column(type = Column.Type.INTEGER, hasDefault = true, defaultValue = 0)
        public static final String COLUMN_UPDATED_AT = "updated_at";

        /**
         * Last time this channel was played.
         */
        @Column(type = Column.Type.INTEGER, hasDefault = true, defaultValue = 0)
        public static final String COLUMN_LAST_PLAYED = "last_played";

        @Column(type = Column.Type.INTEGER, hasDefault = true, defaultValue = 0)
        public static final String COLUMN_FAVORITE = "favorite";

        @Column(type = Column.Type.INTEGER, hasDefault = true, defaultValue = 0)
        public static final String COLUMN_CREATED_AT = "created_at";

        /**
         * The -1 default is also what the version 1 upgrade writes into existing rows.
         */
        @Column(type = Column.Type.INTEGER, notNull = true, hasDefault = true, defaultValue = -1L)
        public static final String COLUMN_REGION_ID = "region_id";
    }

    /**
     * <p>
     * {@code "channel_urls"} table contains channel urls.
     *
     * @see RadioChannelTable
     */
    @Table(name = "channel_urls")
    public interface ChannelUrlTable extends BaseTable {

        public static final String TABLE_NAME = "channel_urls";

        /**
         * For files upgraded from versions 1 to 3, this column is added with a default of 0.
         */
        @Column(type = Column.Type.INTEGER, notNull = true, hasDefault = true)
        public static final String COLUMN_ID = "id";

        @Column(type = Column.Type.INTEGER, notNull = true)
        public static final String COLUMN_CHANNEL_ID = "channel_id";

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_TYPE = "type";

        /**
         * Required, so inserting a URL row with no url fails.
         */
        @Column(type = Column.Type.TEXT, notNull = true)
        public static final String COLUMN_URL = "url";

        /**
         * This is used to determine the order of channel urls.
         */
        @Column(type = Column.Type.INTEGER, notNull = true)
        public static final String COLUMN_ITEM_ORDER = "item_order";
    }

    /**
     * {@code "regions"}
     *
     * @see RadioChannelTable
     */
    @Table(name = "regions", defaultSortOrder = RegionTable.COLUMN_DISPLAY_NAME + " COLLATE NOCASE")
    public interface RegionTable extends bratania.android.simpleprovider.database.BaseTable {

        public static final String TABLE_NAME = "regions";

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_DISPLAY_NAME = "display_name";

        /**
         * Both region counters are NOT NULL with a default of 0, so rows inserted without them
         * read as 0.
         */
        @Column(type = Column.Type.INTEGER, notNull = true, hasDefault = true, defaultValue = 0)
        public static final String COLUMN_LAST_UPDATE = "last_update";

        @Column(type = Column.Type.INTEGER, notNull = true, hasDefault = true, defaultValue = 0)
        public static final String COLUMN_SUB_CHANNEL_COUNT = "sub_channel_count";
    }

    /**
     * This stores schedules.
     */
    @Table(name = "schedules", defaultSortOrder = ScheduleTable.COLUMN_TIME_IN_DAY)
    public static final class ScheduleTable implements bratania.android.simpleprovider.database.BaseTable {

        /**
         * Rows are returned ordered by time_in_day unless the query gives another order.
         */
        public static final String TABLE_NAME = "schedules";

        /*
         * From Monday to Sunday, there will be 7 bit indexes which represent 7 days in week.
         * If a day's bit is 1 -> included in {@link #COLUMN_DAYS_IN_WEEK}.
         * If a day's bit is 0 -> excluded from {@link #COLUMN_DAYS_IN_WEEK}.
         */
        public static final int MONDAY = 0x01;
        public static final int TUESDAY = 0x02;
        public static final int WEDNESDAY = 0x04;
        public static final int THURSDAY = 0x08;
        public static final int FRIDAY = 0x10;
        public static final int SATURDAY = 0x20;
        public static final int SUNDAY = 0x40;

        /**
         * Lists the day bits from Monday to Sunday; OR-ing all seven gives 0x7F, which means every
         * day.
         */
        public static final int[] DAYS_IN_WEEK = {
                MONDAY,
                TUESDAY,
                WEDNESDAY,
                THURSDAY,
                FRIDAY,
                SATURDAY,
                SUNDAY
        };

        /**
         * Stays empty until the first call to bitToCalendarDay, which builds the map.
         */
        private static final AtomicReference<SparseIntArray> cachedBitToCalendarDay
                = new AtomicReference<>();

        /**
         * Returns days, mapped (<i>bit</i>, Calendar.<i>day</i>)
         *
         * @return days, mapped (<i>bit</i>, Calendar.<i>day</i>)
         */
        public static SparseIntArray bitToCalendarDay() {
            // Two threads can both find the cache empty and build a map. compareAndSet keeps the
            // first one stored, and the loser returns that stored map, so every caller shares a
            // single instance.
            SparseIntArray result = cachedBitToCalendarDay.get();
            if (result == null) {
                result = new SparseIntArray();
                result.put(MONDAY, Calendar.MONDAY);
                result.put(TUESDAY, Calendar.TUESDAY);
                result.put(WEDNESDAY, Calendar.WEDNESDAY);
                result.put(THURSDAY, Calendar.THURSDAY);
                result.put(FRIDAY, Calendar.FRIDAY);
                result.put(SATURDAY, Calendar.SATURDAY);
                result.put(SUNDAY, Calendar.SUNDAY);

                if (!cachedBitToCalendarDay.compareAndSet(null, result))
                    result = cachedBitToCalendarDay.get();
            }//if

            return result;
        }//bitToCalendarDay()

        /**
         * Filled lazily by calendarDayToBit, in the same way as the cache above.
         */
        private static final AtomicReference<SparseIntArray> cachedCalendarDayToBit
                = new AtomicReference<>();

        /**
         * Returns days, mapped (Calendar.<i>day</i>, <i>bit</i>)
         *
         * @return days, mapped (Calendar.<i>day</i>, <i>bit</i>)
         */
        public static SparseIntArray calendarDayToBit() {
            // Uses the same build-then-compareAndSet pattern as bitToCalendarDay, but maps
            // Calendar day constants to bits.
            SparseIntArray result = cachedCalendarDayToBit.get();
            if (result == null) {
                result = new SparseIntArray();
                result.put(Calendar.MONDAY, MONDAY);
                result.put(Calendar.TUESDAY, TUESDAY);
                result.put(Calendar.WEDNESDAY, WEDNESDAY);
                result.put(Calendar.THURSDAY, THURSDAY);
                result.put(Calendar.FRIDAY, FRIDAY);
                result.put(Calendar.SATURDAY, SATURDAY);
                result.put(Calendar.SUNDAY, SUNDAY);

                if (!cachedCalendarDayToBit.compareAndSet(null, result))
                    result = cachedCalendarDayToBit.get();
            }//if

            return result;
        }//calendarDayToBit()

        @Column(type = Column.Type.INTEGER, notNull = true)
        public static final String COLUMN_CHANNEL_ID = "channel_id";

        /**
         * Time in day at which the schedule plays.
         */
        @Column(type = Column.Type.INTEGER, notNull = true)
        public static final String COLUMN_TIME_IN_DAY = "time_in_day";

        /**
         * Bits of 7 logical days in week started from Monday, Tuesday, Wednesday, etc. to Sunday.
         *
         * @see #MONDAY
         * @see #TUESDAY
         * @see #WEDNESDAY
         * @see #THURSDAY
         * @see #FRIDAY
         * @see #SATURDAY
         * @see #SUNDAY
         */
        @Column(type = Column.Type.INTEGER, hasDefault = true, defaultValue = 0)
        public static final String COLUMN_DAYS_IN_WEEK = "days_in_week";

        /**
         * <p>
         * true if this schedule is enabled, otherwise false.
         */
        @Column(type = Column.Type.INTEGER, hasDefault = true, defaultValue = 1L)
        public static final String COLUMN_ENABLED = "enabled";

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_BACKUP_MEDIA_URI = "backup_media_uri";

        /**
         * <p>
         * Time after {@link #COLUMN_TIME_IN_DAY} at which the schedule stops.
         */
        @Column(type = Column.Type.INTEGER, hasDefault = true, defaultValue = 0)
        public static final String COLUMN_STOP_AFTER = "stop_after";

        /**
         * @param daysBitForm one (or combined) of {@link #DAYS_IN_WEEK}
         * @return if today is included in {@code daysBitForm}
         * @see Calendar
         * @see Calendar#DAY_OF_WEEK
         */
        public static boolean isTodayIncluded(int daysBitForm) {
            // The day comes from a Calendar in the device's default time zone, so "today" follows
            // local time.
            int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            // For example, on a Wednesday Calendar.WEDNESDAY maps to bit 0x04. With daysBitForm
            // 0x15 (Monday, Wednesday and Friday), 0x04 & 0x15 gives 0x04, so the method returns
            // true.
            int todayBit = calendarDayToBit().get(today);
            return (todayBit & daysBitForm) == todayBit;
        }
    }//ScheduleTable

    /**
     * {@code "podcasts"}
     */
    @Table(name = "podcasts", defaultSortOrder = PodcastTable.COLUMN_TITLE + " COLLATE NOCASE")
    public interface PodcastTable extends bratania.android.simpleprovider.database.BaseTable {
        /**
         * Rows are returned sorted by title without regard to case, unless the query gives another
         * order.
         */
        String TABLE_NAME = "podcasts";

        /**
         * {@link Column.Type#TEXT}
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_TITLE = "title";

        /**
         * {@link Column.Type#TEXT}
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_IMAGE_URI = "image_uri";

        /**
         * {@link Column.Type#INTEGER}
         * <p>
         * Default: 0
         */
        @Column(type = Column.Type.INTEGER, notNull = true, hasDefault = true, defaultValue = 0L)
        String COLUMN_LAST_UPDATE = "last_update";

        /**
         * {@link Column.Type#INTEGER}
         * <p>
         * Default: 0
         */
        @Column(type = Column.Type.INTEGER, hasDefault = true, defaultValue = 0L)
        String COLUMN_CREATED_AT = "created_at";

        /**
         * {@link Column.Type#INTEGER}
         * <p>
         * Default: 0
         */
        @Column(type = Column.Type.INTEGER, hasDefault = true, defaultValue = 0L)
        String COLUMN_UPDATED_AT = "updated_at";
    }//PodcastTable

    /**
     * {@code "podcast_episodes"}
     */
    @Table(name = "podcast_episodes", defaultSortOrder = PodcastEpisodeTable.COLUMN_TITLE + " COLLATE NOCASE")
    public interface PodcastEpisodeTable extends BaseTable {
        String TABLE_NAME = "podcast_episodes";

        /**
         * {@link Column.Type#INTEGER}
         */
        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_PODCAST_ID = "podcast_id";

        /**
         * {@link Column.Type#TEXT}
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_TITLE = "title";

        /**
         * {@link Column.Type#TEXT}
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_IMAGE_URI = "image_uri";

        /**
         * {@link Column.Type#INTEGER}
         */
        @Column(type = Column.Type.INTEGER, hasDefault = true, defaultValue = 0L)
        String COLUMN_PUBLISHED_AT = "published_at";

        /**
         * {@link Column.Type#INTEGER}
         * <p>
         * Default: 0
         */
        @Column(type = Column.Type.INTEGER, hasDefault = true, defaultValue = 0L)
        String COLUMN_LAST_PLAYED = "last_played";

        /**
         * {@link Column.Type#INTEGER}
         * <p>
         * Default: 0
         */
        @Column(type = Column.Type.INTEGER, hasDefault = true, defaultValue = 0L)
        String COLUMN_FAVORITE = "favorite";

        /**
         * {@link Column.Type#TEXT}
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_URI = "uri";
    }//PodcastEpisodeTable

    /**
     * {@code "podcast_episode_app_widgets"}
     *
     * @see PodcastEpisodeTable
     */
    @Table(name = "podcast_episode_app_widgets")
    public interface PodcastEpisodeAppWidgetTable extends BaseTable {
        /**
         * This table is created by the upgrade for any file at version 7 or older.
         */
        String TABLE_NAME = "podcast_episode_app_widgets";

        @Column(type = Column.Type.INTEGER, primaryKey = true, notNull = true)
        String _ID = "_id";

        /**
         * {@link Column.Type#INTEGER}
         */
        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_EPISODE_ID = "episode_id";
    }
}//RadioChannelsProvider
