package app.utils;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import app.services.JobService;

import bratania.android.simpleprovider.utils.SqlUtils;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider.a_2;

import offline.radio.mexico.R;

/**
 * App settings. Just simple settings. For not-so-simple settings, please create another appropriate class.
 */
public final class AppSettings {

    /**
     * The time when radio channels list were updated on local device.
     * <p>
     * The value is in the format that you put in, for example, {@link System#currentTimeMillis()}.
     * </p>
     */
    @SuppressWarnings("unused")
    public static void setRadioChannelsLastUpdate(Context context, long timeInMillis) {
        // The key strings in this class are what gets persisted; renaming one makes values saved
        // under the old key unreachable.
        a_2.a(context, "radio_channels.last_update", Long.valueOf(timeInMillis));
    }

    /**
     * The time when podcasts list were updated on local device.
     * <p>
     * The value is in the format that you put in, for example, {@link System#currentTimeMillis()}.
     * </p>
     */
    @SuppressWarnings("unused")
    public static void setPodcastsLastUpdate(Context context, long timeInMillis) {
        a_2.a(context, "podcasts.last_update", Long.valueOf(timeInMillis));
    }

    public static int getAppStartCount(Context context) {
        return a_2.a(context, "app.start_count", 0);
    }

    /**
     * Static synchronized methods lock AppSettings.class, so within one process two callers cannot
     * both read the same count and write the same result. This lock is shared with
     * incrementAppWithNewFeaturesStartCount.
     */
    public static synchronized int incrementAppStartCount(Context context) {
        // Example: when nothing is stored, the read passes 0, so the first call stores 1 and
        // returns 1.
        final int result = getAppStartCount(context) + 1;
        a_2.a(context, "app.start_count", Integer.valueOf(result));
        return result;
    }

    public static int getAppWithNewFeaturesStartCount(Context context) {
        return a_2.a(context, "app.with_new_features.start_count", 0);
    }

    public static synchronized int incrementAppWithNewFeaturesStartCount(Context context) {
        final int result = getAppWithNewFeaturesStartCount(context) + 1;
        a_2.a(context, "app.with_new_features.start_count", Integer.valueOf(result));
        return result;
    }

    public static boolean isAcceptedToRateApp(Context context) {
        return a_2.a(context, "user.accepted_to_rate_app", false);
    }

    public static void setAcceptedToRateApp(Context context, boolean value) {
        a_2.a(context, "user.accepted_to_rate_app", Boolean.valueOf(value));
    }

    public static void setLastWorkingRadioRegionId(Context context, long regionId) {
        a_2.a(context, "user.last_working_radio_region_id", Long.valueOf(regionId));
    }

    public static int getChannelPlayedCount(Context context) {
        return a_2.a(context, "user.channel_played_count", 0);
    }

    public static int incrementChannelPlayedCount(Context context) {
        // Read, add, write: the value returned is the one just stored, e.g. 4 after three earlier
        // calls.
        final int result = getChannelPlayedCount(context) + 1;
        a_2.a(context, "user.channel_played_count", Integer.valueOf(result));
        return result;
    }

    /**
     * Get the number of times when user tapped on "Play" button on the player screen.
     */
    public static int getPlayTapCount(Context context) {
        return a_2.a(context, "player_screen.play_tap.count", 0);
    }

    /**
     * Increase the number of times when user tapped on "Play" button on the player screen.
     */
    public static int incrementPlayTapCount(Context context) {
        final int result = getPlayTapCount(context) + 1;
        a_2.a(context, "player_screen.play_tap.count", Integer.valueOf(result));
        return result;
    }

    /**
     * @return Get the stream ID that the user was playing in previous session. Default: {@code -1}.
     * @see #setLastPlayingStreamId(Context, long)
     */
    public static long getLastPlayingStreamId(Context context) {
        return a_2.a(context, "user.last_playing_stream_id", -1L);
    }

    /**
     * @param streamId The stream ID. Default: {@code -1}.
     */
    public static void setLastPlayingStreamId(Context context, long streamId) {
        a_2.a(context, "user.last_playing_stream_id", Long.valueOf(streamId));
    }

    /**
     * @return The last player type: {@code -1}, {@code 0} or {@code 1}. Any other stored value gives {@code -1}.
     */
    public static int getLastPlayerType(Context context) {
        // Any stored value outside -1..1, e.g. 2, is reported as -1, so callers only ever see the
        // three known types.
        final int result = a_2.a(context, "user.last_player_type", -1);
        switch (result) {
            case -1:
            case 0:
            case 1:
                return result;
            default:
                return -1;
        }
    }

    public static void setLastPlayerType(Context context, int playerType) {
        // Values other than -1, 0 and 1 are dropped without error, and the previously stored type
        // stays in place.
        switch (playerType) {
            case -1:
            case 0:
            case 1:
                a_2.a(context, "user.last_player_type", Integer.valueOf(playerType));
                break;
        }
    }

    /**
     * @return The time in milliseconds.
     */
    public static long getLastAppUse(Context context) {
        return a_2.a(context, "user.last_app_use", 0L);
    }

    public static void setLastAppUse(Context context, long millis) {
        a_2.a(context, "user.last_app_use", Long.valueOf(millis));
    }

    public static void recordAppUseAndStartJob(Context context) {
        // The time is written before the job is started, so the write has already happened when
        // the job runs.
        setLastAppUse(context, System.currentTimeMillis());
        JobService.JobIntentBuilder.appUseReminderUpdaterIntent(context)
                .start();
    }

    public static String getCountryCode(Context context) {
        // Both a null and an empty stored value fall back to the
        // R.string.web_service__country_code resource.
        final String result = SqlUtils.normalize(a_2.a(context, "web_service.country_code"), true);
        if (TextUtils.isEmpty(result))
            return context.getString(R.string.web_service__country_code);
        return result;
    }

    public static void setCountryCode(Context context, String value) {
        // An empty result after SqlUtils.normalize is ignored rather than stored, so this setter cannot clear the
        // code. getCountryCode keeps returning the last non-empty value or the resource.
        value = SqlUtils.normalize(value);
        if (TextUtils.isEmpty(value))
            return;
        a_2.a(context, "web_service.country_code", value);
    }

    ///////////////////////////////////////////////////////////////////////////
    // INNER CLASSES
    ///////////////////////////////////////////////////////////////////////////

    public static final class FirebaseSettings {

        /**
         * @see #setListenedOneMinuteLastSent(Context, long)
         */
        public static long getListenedOneMinuteLastSent(Context context) {
            // The getter and the setter spell out this key separately; both copies must stay
            // identical.
            return a_2.a(context, "firebase.event_user_listened_to_radio_for_1_plus_minutes_last_sent", 0L);
        }

        /**
         * @see #getListenedOneMinuteLastSent(Context)
         */
        public static void setListenedOneMinuteLastSent(Context context, long listenedOneMinuteLastSent) {
            a_2.a(context, "firebase.event_user_listened_to_radio_for_1_plus_minutes_last_sent",
                    Long.valueOf(listenedOneMinuteLastSent));
        }

    }

    public static final class FeatureSettings {

        public static boolean isAudioEffectsEnabled(Context context) {
            // The third argument is a bool resource, so the fallback can differ per build or
            // configuration.
            return a_2.a(context,
                    KEY__AUDIO_EFFECTS_ENABLED,
                    context.getResources().getBoolean(R.bool.feature__audio_effects__enabled));
        }

        public static void setAudioEffectsEnabled(Context context, boolean value) {
            a_2.a(context, KEY__AUDIO_EFFECTS_ENABLED, Boolean.valueOf(value));
        }

        public static boolean isSchedulesEnabled(Context context) {
            return a_2.a(context,
                    KEY__SCHEDULES_ENABLED,
                    context.getResources().getBoolean(R.bool.feature__schedules__enabled));
        }

        public static void setSchedulesEnabled(Context context, boolean value) {
            a_2.a(context, KEY__SCHEDULES_ENABLED, Boolean.valueOf(value));
        }

        public static boolean isNewsEnabled(Context context) {
            return a_2.a(context,
                    KEY__NEWS_ENABLED,
                    context.getResources().getBoolean(R.bool.feature__news__enabled));
        }

        public static void setNewsEnabled(Context context, boolean value) {
            a_2.a(context, KEY__NEWS_ENABLED, Boolean.valueOf(value));
        }

        public static boolean isAllFeaturesEnabled(Context context) {
            // True only when all three features are on; evaluation stops at the first disabled
            // one.
            return isAudioEffectsEnabled(context)
                    && isSchedulesEnabled(context)
                    && isNewsEnabled(context);
        }

        /**
         * These keys are stored data; changing a string makes values saved under the old string
         * unreachable.
         */
        public static final String KEY__AUDIO_EFFECTS_ENABLED = "features.audio_effects.enabled";
        public static final String KEY__SCHEDULES_ENABLED = "features.schedules.enabled";
        public static final String KEY__NEWS_ENABLED = "features.news.enabled";
    }

    public static final class AdsSettings {

        public static final String KEY__LAST_SERVER_SYNCED = "ads.last_server_synced";
        public static final String KEY__POPUP_NATIVE_ENABLED = "ads.popup_native.enabled";
        public static final String KEY__INTERSTITIAL_START_AT = "ads.interstitial.start_at";
        public static final String KEY__INTERSTITIAL_FREQUENCY = "ads.interstitial.frequency";

        public static final String KEY__START_APP__INTERSTITIAL__START_AT = "ads.start_app.interstitial.start_at";
        public static final String KEY__START_APP__INTERSTITIAL__FREQUENCY = "ads.start_app.interstitial.frequency";
        /**
         * The constant's name and its stored key differ ("interstitial_on_player_screen"). Refer
         * to it through the constant and keep the string as is.
         */
        public static final String KEY__START_APP__INTERSTITIAL_AD_ON_PLAYER_SCREEN = "ads.start_app.interstitial_on_player_screen";

        /**
         * @return Timestamp {@code long} value in milliseconds.
         */
        public static long getLastServerSynced(Context context) {
            return a_2.a(context, KEY__LAST_SERVER_SYNCED, 0L);
        }

        /**
         * @param millis Timestamp in milliseconds.
         */
        public static void setLastServerSynced(Context context, long millis) {
            a_2.a(context, KEY__LAST_SERVER_SYNCED, Long.valueOf(millis));
        }

        public static boolean isPopupNativeEnabled(Context context) {
            return a_2.a(context, KEY__POPUP_NATIVE_ENABLED, true);
        }

        public static void setPopupNativeEnabled(Context context, boolean value) {
            a_2.a(context, KEY__POPUP_NATIVE_ENABLED, Boolean.valueOf(value));
        }

        /**
         * The session at which the interstitial ad starts. Default is {@code 1}.
         *
         * @see #setInterstitialStartAt(Context, int)
         */
        public static int getInterstitialStartAt(Context context) {
            return a_2.a(context, KEY__INTERSTITIAL_START_AT, 1);
        }

        /**
         * @see #getInterstitialStartAt(Context)
         */
        public static void setInterstitialStartAt(Context context, int value) {
            a_2.a(context, KEY__INTERSTITIAL_START_AT, Integer.valueOf(value));
        }

        /**
         * The frequency of the interstitial ad. Default is {@code 3}.
         *
         * @see #setInterstitialFrequency(Context, int)
         */
        public static int getInterstitialFrequency(Context context) {
            return a_2.a(context, KEY__INTERSTITIAL_FREQUENCY, 3);
        }

        /**
         * @see #getInterstitialFrequency(Context)
         */
        public static void setInterstitialFrequency(Context context, int value) {
            a_2.a(context, KEY__INTERSTITIAL_FREQUENCY, Integer.valueOf(value));
        }

        ///////////////////////////////////////////////////////////////////////////
        // START.APP
        ///////////////////////////////////////////////////////////////////////////

        /**
         * The session at which start.app's Interstitial Ad starts. Default is {@code 3}.
         *
         * @see #setStartAppInterstitialStartAt(Context, int)
         */
        public static int getStartAppInterstitialStartAt(Context context) {
            return a_2.a(context, KEY__START_APP__INTERSTITIAL__START_AT, 3);
        }

        /**
         * @see #getStartAppInterstitialStartAt(Context)
         */
        public static void setStartAppInterstitialStartAt(Context context, int value) {
            a_2.a(context, KEY__START_APP__INTERSTITIAL__START_AT, Integer.valueOf(value));
        }

        /**
         * The frequency of start.app's Interstitial Ad. Default is {@code 3}.
         *
         * @see #setStartAppInterstitialFrequency(Context, int)
         */
        public static int getStartAppInterstitialFrequency(Context context) {
            return a_2.a(context, KEY__START_APP__INTERSTITIAL__FREQUENCY, 3);
        }

        /**
         * @see #getStartAppInterstitialFrequency(Context)
         */
        public static void setStartAppInterstitialFrequency(Context context, int value) {
            a_2.a(context, KEY__START_APP__INTERSTITIAL__FREQUENCY, Integer.valueOf(value));
        }

        /**
         * Whether or not, start.app Interstitial Ad will show on Player Screen.
         */
        public static boolean isStartAppInterstitialOnPlayerScreen(Context context) {
            return a_2.a(context, KEY__START_APP__INTERSTITIAL_AD_ON_PLAYER_SCREEN, true);
        }

        /**
         * @see #isStartAppInterstitialOnPlayerScreen(Context)
         */
        public static void setStartAppInterstitialOnPlayerScreen(Context context, boolean value) {
            a_2.a(context, KEY__START_APP__INTERSTITIAL_AD_ON_PLAYER_SCREEN, Boolean.valueOf(value));
        }

        ///////////////////////////////////////////////////////////////////////////
        // MISC
        ///////////////////////////////////////////////////////////////////////////

        public static final String KEY__BACK_BUTTON_EXIT_POPUP_ENABLED = "ads.back_button_exit.popup.enabled";
        public static final String KEY__EXIT_MENU_ITEM_POPUP_ENABLED = "ads.exit_menu_item.popup.enabled";

        public static boolean isBackButtonExitPopupEnabled(Context context) {
            return a_2.a(context, KEY__BACK_BUTTON_EXIT_POPUP_ENABLED, true);
        }

        public static void setBackButtonExitPopupEnabled(Context context, boolean value) {
            a_2.a(context, KEY__BACK_BUTTON_EXIT_POPUP_ENABLED, Boolean.valueOf(value));
        }

        public static boolean isExitMenuItemPopupEnabled(Context context) {
            return a_2.a(context, KEY__EXIT_MENU_ITEM_POPUP_ENABLED, true);
        }

        public static void setExitMenuItemPopupEnabled(Context context, boolean value) {
            a_2.a(context, KEY__EXIT_MENU_ITEM_POPUP_ENABLED, Boolean.valueOf(value));
        }
    }

    public static final class PlayerSettings {

        /**
         * Get preferred stream type. Value is one of {@link AudioManager#STREAM_MUSIC} (default) and
         * {@link AudioManager#STREAM_RING}.
         *
         * @return The stream type to use. Default: {@link AudioManager#STREAM_MUSIC}
         * @see #setStreamType(Context, int)
         */
        public static int getStreamType(Context context) {
            // A stored value other than STREAM_RING or STREAM_MUSIC is reported as STREAM_MUSIC.
            final int result = a_2.a(context, "player.stream_type", AudioManager.STREAM_MUSIC);
            switch (result) {
                case AudioManager.STREAM_RING:
                case AudioManager.STREAM_MUSIC:
                    return result;
                default:
                    return AudioManager.STREAM_MUSIC;
            }
        }

        /**
         * Set preferred stream type. You can use {@link AudioManager#STREAM_MUSIC} (default) or
         * {@link AudioManager#STREAM_RING}. A broadcast is sent when the value is saved.
         *
         * @see #getStreamType(Context)
         */
        public static void setStreamType(Context context, int streamType) {
            // Any other stream type is ignored: nothing is written and no broadcast is sent.
            switch (streamType) {
                case AudioManager.STREAM_RING:
                case AudioManager.STREAM_MUSIC:
                    a_2.a(context, "player.stream_type", Integer.valueOf(streamType));

                    // This is sent only after the write, so a receiver that calls getStreamType on
                    // this broadcast sees the new type.
                    bratania.android.broadcast.Broadcasts.sendBroadcast(context, "e18b3c55-6dd1-4d89-8349-47787b000567.stream_type_changed");
                    break;
            }
        }

    }

}
