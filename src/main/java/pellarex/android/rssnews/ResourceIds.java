package pellarex.android.rssnews;

/**
 * The module's resources, by kind: the values of its R ({@code pellarex.android.rssnews.R}, which
 * the build makes with the app's resources).
 */
public final class ResourceIds {

    public static final class Bools {
        public static final int rn__650a8c99__web_service__use_embedded_databases_if_available =
                R.bool.rn__650a8c99__web_service__use_embedded_databases_if_available;
    }

    public static final class Drawables {
        public static final int rn__650a8c99__ic__stat__main = R.drawable.rn__650a8c99__ic__stat__main;
    }

    public static final class IntegerIds {
        public static final int rn__650a8c99__notification_ids__starting_value =
                R.integer.rn__650a8c99__notification_ids__starting_value;
        public static final int rn__650a8c99__web_service__server_id = R.integer.rn__650a8c99__web_service__server_id;
    }

    public static final class Raws {
        public static final int rn__650a8c99__rss_news__json = R.raw.rn__650a8c99__rss_news__json;
    }

    public static final class Strings {
        public static final int rn__650a8c99__msg__updating_news = R.string.rn__650a8c99__msg__updating_news;
        public static final int rn__650a8c99__web_service__country_code = R.string.rn__650a8c99__web_service__country_code;
    }

    private ResourceIds() {
    }
}
