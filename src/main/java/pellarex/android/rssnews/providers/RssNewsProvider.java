/*
 * Declares the schema of a SimpleProvider content provider: three tables described by annotated
 * interfaces, whose string constants are also the column names used when reading cursors, plus a
 * mutable holder of query options. Feed rows carry a newspaper_id and RSS item rows carry a
 * feed_id, which link rows across tables by value.
 */
package pellarex.android.rssnews.providers;

import bratania.android.simpleprovider.annotation.Column;

/**
 * getDatabaseName() names the SQLite database file behind every table declared below.
 */
public final class RssNewsProvider
    extends bratania.android.simpleprovider.SimpleProvider {

    @Override
    protected String getDatabaseName() {
        // Changing this string points the provider at a different file, so rows stored under the
        // old name would no longer be read.
        return "41f21422-ed6f-46d4-8512-c40cc0883c13__rss-news.sqlite";
    }
    
    /**
     * The default order compares display_name without regard to case; NewspapersFragment's loader
     * passes no sort order of its own.
     */
    @bratania.android.simpleprovider.annotation.Table(name = "newspapers", defaultSortOrder = "display_name COLLATE NOCASE")
    public static interface NewspapersTable
      extends bratania.android.simpleprovider.database.BaseTable {
        /**
         * The fragment reads _id for stable item ids and this newspaper_id for its click
         * broadcast.
         */
        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_NEWSPAPER_ID = "newspaper_id";
        /**
         * favorite and updated_at take 0 when an insert leaves them out.
         */
        @Column(type = Column.Type.INTEGER, hasDefault = true, defaultValue = 0L)
        String COLUMN_FAVORITE = "favorite";
        @Column(type = Column.Type.TEXT)
        String COLUMN_URL = "url";
        @Column(type = Column.Type.TEXT)
        String COLUMN_DISPLAY_NAME = "display_name";
        @Column(type = Column.Type.TEXT)
        String COLUMN_LOGO_URI = "logo_uri";
        @Column(type = Column.Type.INTEGER, hasDefault = true, defaultValue = 0L)
        String COLUMN_UPDATED_AT = "updated_at";
    }
    
    /**
     * Sorted by item_order, which is required, so every feed row has a position in that order.
     */
    @bratania.android.simpleprovider.annotation.Table(name = "feeds", defaultSortOrder = "item_order")
    public static interface FeedsTable
      extends bratania.android.simpleprovider.database.BaseTable {
        /**
         * Values stored in content_type; 0 is also that column's default, so a feed inserted
         * without a type counts as unknown.
         */
        int CONTENT_TYPE_UNKNOWN = 0;
        int CONTENT_TYPE_RSS = 1;
        int CONTENT_TYPE_HTML = 2;
        
        // This identifies the feed.
        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_FEED_ID = "feed_id";
        // This identifies the newspaper.
        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_NEWSPAPER_ID = "newspaper_id";
        @Column(type = Column.Type.TEXT)
        String COLUMN_URL = "url";
        @Column(type = Column.Type.TEXT)
        String COLUMN_DISPLAY_NAME = "display_name";
        @Column(type = Column.Type.INTEGER, notNull = true, hasDefault = true, defaultValue = 0L)
        String COLUMN_CONTENT_TYPE = "content_type";
        /**
         * The last download time of this feed.
         */
        @Column(type = Column.Type.INTEGER, hasDefault = true, defaultValue = 0L)
        String COLUMN_LAST_DOWNLOAD = "last_download";
        /**
         * The order of the feed among the newspaper's feeds.
         */
        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_ITEM_ORDER = "item_order";
    }
    
    /**
     * Newest items come first because publish_date descends; an item stored without a date gets 0
     * and so sorts after every positive date.
     */
    @bratania.android.simpleprovider.annotation.Table(name = "rss_feeds", defaultSortOrder = "publish_date DESC")
    public static interface RssFeedsTable
      extends bratania.android.simpleprovider.database.BaseTable {
        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_FEED_ID = "feed_id";
        @Column(type = Column.Type.TEXT)
        String COLUMN_TITLE = "title";
        @Column(type = Column.Type.TEXT)
        String COLUMN_TARGET_URL = "target_url";
        @Column(type = Column.Type.TEXT)
        String COLUMN_DESCRIPTION = "description";
        @Column(type = Column.Type.TEXT)
        String COLUMN_IMAGE_URL = "image_url";
        @Column(type = Column.Type.INTEGER, hasDefault = true, defaultValue = 0L)
        String COLUMN_PUBLISH_DATE = "publish_date";
    }
    
    public static final class QueryOptions {
        
        public String sortOrder;
        
        public long feedId;
        
        /**
         * Both start at -1, and feedId starts at 0.
         */
        public long limit = -1, offset = -1;
        
        public int flags = 0;
    }
}
