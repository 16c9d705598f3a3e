/*
 * Other code reads the module's resource IDs through these nested classes. The values are IDs, not
 * the resources themselves: a string, integer, bool or dimension still has to be resolved through
 * the app's Resources, and a layout or menu has to be inflated from its ID.
 */
package pellarex.android.rssnews;

/**
 * The module's resources by kind; each constant is the matching {@link R} value.
 */
public final class ResourceIds {

    /**
     * IDs from R.integer; Resources.getInteger gives each value.
     */
    public static final class IntegerIds {
        public static final int rn__650a8c99__notification_ids__starting_value = R.integer.rn__650a8c99__notification_ids__starting_value;
        public static final int rn__650a8c99__web_service__server_id = R.integer.rn__650a8c99__web_service__server_id;
    }

    /**
     * IDs from R.bool; Resources.getBoolean gives each value for the current configuration.
     */
    public static final class BoolIds {
        public static final int rn__650a8c99__web_service__use_embedded_databases_if_available =
                R.bool.rn__650a8c99__web_service__use_embedded_databases_if_available;
        public static final int rn__650a8c99__feed_fragment__interstitial_ads__enabled =
                R.bool.rn__650a8c99__feed_fragment__interstitial_ads__enabled;
    }

    /**
     * An ID from R.raw; the file's bytes come from Resources.openRawResource.
     */
    public static final class Raws {
        public static final int rn__650a8c99__rss_news__json = R.raw.rn__650a8c99__rss_news__json;
    }

    /**
     * IDs from R.string; Context.getString gives the text for the current locale.
     */
    public static final class StringIds {
        public static final int rn__650a8c99__msg__updating_news = R.string.rn__650a8c99__msg__updating_news;
        public static final int rn__650a8c99__web_service__country_code = R.string.rn__650a8c99__web_service__country_code;
        public static final int rn__650a8c99__msg__loading_news = R.string.rn__650a8c99__msg__loading_news;
        public static final int rn__650a8c99__text__select_topic = R.string.rn__650a8c99__text__select_topic;
    }

    /**
     * An ID from R.drawable.
     */
    public static final class Drawables {
        public static final int rn__650a8c99__ic__stat__main = R.drawable.rn__650a8c99__ic__stat__main;
    }

    /**
     * An ID from R.dimen; Resources.getDimensionPixelSize gives it in pixels for the device.
     */
    public static final class Dimen {
        public static final int rn__650a8c99__feed__item__image__size = R.dimen.rn__650a8c99__feed__item__image__size;
    }

    /**
     * IDs from R.layout, passed to a LayoutInflater or setContentView.
     */
    public static final class LayoutIds {
        public static final int rn__650a8c99__fragment__feed_container = R.layout.rn__650a8c99__fragment__feed_container;
        public static final int rn__650a8c99__fragment__feed = R.layout.rn__650a8c99__fragment__feed;
        public static final int rn__650a8c99__fragment__feed__list_item__feed_item =
                R.layout.rn__650a8c99__fragment__feed__list_item__feed_item;
        public static final int rn__650a8c99__fragment__loading = R.layout.rn__650a8c99__fragment__loading;
        public static final int rn__650a8c99__fragment__newspaper_feeds = R.layout.rn__650a8c99__fragment__newspaper_feeds;
    }

    public static final class MenuIds {
        /**
         * Shares its name with a layout field above but holds R.menu's value, so the enclosing
         * class decides which resource is meant.
         */
        public static final int rn__650a8c99__fragment__feed_container = R.menu.rn__650a8c99__fragment__feed_container;
        public static final int rn__650a8c99__fragment__newspaper_feeds = R.menu.rn__650a8c99__fragment__newspaper_feeds;
    }

    /**
     * The IDs of views and of menu items.
     */
    public static final class ViewIds {
        /**
         * IDs from R.id, looked up in an inflated view with findViewById or matched against a
         * MenuItem's getItemId.
         */
        public static final int rn__650a8c99__action__update = R.id.rn__650a8c99__action__update;
        public static final int rn__650a8c99__action__select_topic = R.id.rn__650a8c99__action__select_topic;
        public static final int rn__650a8c99__fragment__feed_container__sub_fragment =
                R.id.rn__650a8c99__fragment__feed_container__sub_fragment;
        public static final int rn__650a8c99__progress_bar__bottom = R.id.rn__650a8c99__progress_bar__bottom;
        public static final int rn__650a8c99__fragment__feed__list_item__feed_item__image =
                R.id.rn__650a8c99__fragment__feed__list_item__feed_item__image;
        public static final int rn__650a8c99__fragment__feed__list_item__feed_item__text__title =
                R.id.rn__650a8c99__fragment__feed__list_item__feed_item__text__title;
        public static final int rn__650a8c99__fragment__feed__list_item__feed_item__text__description =
                R.id.rn__650a8c99__fragment__feed__list_item__feed_item__text__description;
        public static final int rn__650a8c99__fragment__feed__list_item__feed_item__text__date =
                R.id.rn__650a8c99__fragment__feed__list_item__feed_item__text__date;
        public static final int rn__650a8c99__content = R.id.rn__650a8c99__content;
        public static final int rn__650a8c99__progress_bar = R.id.rn__650a8c99__progress_bar;
        public static final int rn__650a8c99__tab_layout = R.id.rn__650a8c99__tab_layout;
        public static final int rn__650a8c99__pager = R.id.rn__650a8c99__pager;
    }

    /**
     * The private constructor keeps ResourceIds itself from being instantiated; it only groups the
     * nested classes.
     */
    private ResourceIds() {
    }
}
