/*
 * Holds fixed int constants in two nested classes. b_2 pairs each int[] table with constants
 * naming positions in it, so code can read an entry by name: RecyclerView_spanCount = 9 picks the
 * tenth value of RecyclerView. a_3 holds single named int values. Some of the values are assigned
 * in static blocks rather than at declaration.
 */
package android.support.v7.e;

public final class a_2 {
    /**
     * Each index constant must stay in step with its array's order: FontFamily has six entries for
     * indices 0 to 5, FontFamilyFont three for 0 to 2, and RecyclerView eleven for 0 to 10.
     */
    public static final class b_2 {
        /**
         * Set in the static block below, like FontFamilyFont and RecyclerView. Array fields cannot
         * be compile-time constants in any case.
         */
        public static final int[] FontFamily;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont;
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int[] RecyclerView;
        /**
         * These RecyclerView index fields get their values in the static block, so they are not
         * compile-time constants. Callers read them at run time and cannot use them as switch case
         * labels.
         */
        public static final int RecyclerView_android_descendantFocusability;
        public static final int RecyclerView_android_orientation;
        public static final int RecyclerView_fastScrollEnabled;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable;
        public static final int RecyclerView_layoutManager;
        public static final int RecyclerView_reverseLayout;
        public static final int RecyclerView_spanCount;
        public static final int RecyclerView_stackFromEnd;

        static {
            // Runs once when b_2 is initialized. Index values follow array order, not declaration
            // order: android_orientation is 0 and android_descendantFocusability is 1.
            RecyclerView_android_descendantFocusability = 1;
            RecyclerView_android_orientation = 0;
            RecyclerView_fastScrollEnabled = 2;
            RecyclerView_fastScrollHorizontalThumbDrawable = 3;
            RecyclerView_fastScrollHorizontalTrackDrawable = 4;
            RecyclerView_fastScrollVerticalThumbDrawable = 5;
            RecyclerView_fastScrollVerticalTrackDrawable = 6;
            RecyclerView_layoutManager = 7;
            RecyclerView_reverseLayout = 8;
            RecyclerView_spanCount = 9;
            RecyclerView_stackFromEnd = 10;
            FontFamily = new int[]{2130968774, 2130968775, 2130968776, 2130968777, 2130968778, 2130968779};
            FontFamilyFont = new int[]{2130968772, 2130968780, 2130968781};
            // Eleven entries. Position 9 is the one RecyclerView_spanCount names and position 10
            // the one RecyclerView_stackFromEnd names.
            RecyclerView = new int[]{16842948, 16842993, 2130968766, 2130968767, 2130968768, 2130968769, 2130968770, 2130968813, 2130968895, 2130968928, 2130968934};
        }
    }

    /**
     * Named single int values with no array. Those initialized at declaration are compile-time
     * constants, which the compiler copies into any code that reads them.
     */
    public static final class a_3 {
        public static final int compat_button_inset_horizontal_material = 2131165299;
        public static final int compat_button_inset_vertical_material = 2131165300;
        public static final int compat_button_padding_horizontal_material = 2131165301;
        public static final int compat_button_padding_vertical_material = 2131165302;
        public static final int compat_control_corner_material = 2131165303;
        /**
         * The three fastscroll_ fields are blank finals filled in the static block below, so
         * unlike their neighbours they are read from this class at run time.
         */
        public static final int fastscroll_default_thickness;
        public static final int fastscroll_margin;
        public static final int fastscroll_minimum_range;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165380;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165381;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165382;
        public static final int notification_action_icon_size = 2131165393;
        public static final int notification_action_text_size = 2131165394;
        public static final int notification_big_circle_margin = 2131165395;
        public static final int notification_content_margin_start = 2131165396;
        public static final int notification_large_icon_height = 2131165397;
        public static final int notification_large_icon_width = 2131165398;
        public static final int notification_main_column_padding_top = 2131165399;
        public static final int notification_media_narrow_margin = 2131165400;
        public static final int notification_right_icon_size = 2131165401;
        public static final int notification_right_side_padding_top = 2131165402;
        public static final int notification_small_icon_background_padding = 2131165403;
        public static final int notification_small_icon_size_as_large = 2131165404;
        public static final int notification_subtext_size = 2131165405;
        public static final int notification_top_pad = 2131165406;
        public static final int notification_top_pad_large_text = 2131165407;

        static {
            // Runs once on first use of a_3. A blank final added above must also be assigned here,
            // or the class will not compile.
            fastscroll_default_thickness = 2131165367;
            fastscroll_margin = 2131165368;
            fastscroll_minimum_range = 2131165369;
        }
    }
}
