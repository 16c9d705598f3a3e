/*
 * Adapts a cursor of radio channels into a RecyclerView list, mixing in ad slots and, in
 * single-column layouts, separator rows between items. getItemCount, isAdPosition and
 * toDataPosition share one position scheme that maps adapter positions to ad slots, separators and
 * cursor rows. getItemId both derives stable ids and moves the cursor to the row that
 * bindChannelViewHolder then reads. Ad views are created in bindAdViewHolder and kept in a cache
 * keyed by item id, next to loaded flags and native ad objects; they are resumed or paused as
 * holders attach or detach, and paused or destroyed on recycle. Data arrives through swapCursor,
 * and close releases the cursor and the ads.
 */
package app.ads;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.App;
import app.ads2.AdMobHelper;
import app.ads2.AdsBase;
import app.utils.TypefaceCache;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import bratania.android.fad7.utils.ViewUtils;
import bratania.android.log.Logger;
import bratania.android.util.ResourceUtils;

import java.io.Closeable;
import java.io.IOException;

import offline.radio.mexico.R;

/**
 * Closeable so the owner can release the cursor and every ad object held in the cache and the
 * native ad maps.
 */
public final class RadioChannelsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Closeable {

    private static final String TAG = RadioChannelsAdapter.class.getName();

    private final Logger logger = App.createLogger("RadioChannelsAdapter");

    /**
     * Theme accent color, falling back to white; it tints the playing indicator of the selected
     * channel.
     */
    private final int accentColor;

    /**
     * Null when the font resource string is empty, in which case the text views keep their own
     * fonts.
     */
    private final Typeface typeface;

    /**
     * A fully transparent value means no color filter is applied to the favorite icon.
     */
    private final int favoriteTint;

    private final Context context;

    private final boolean showFavorites;

    /**
     * A value of 1 or less selects the single-column scheme, where every odd position is a
     * separator row.
     */
    private final int spanCount;

    /**
     * Null until swapCursor is called and again after close; getItemCount then reports zero rows.
     */
    private Cursor cursor;
    /**
     * Column indices are looked up by name in swapCursor; a missing column gives -1.
     */
    private int channelIdColumn;
    private int displayNameColumn;
    private int favoriteColumn;
    private int logoUriColumn;
    private int regionColumn;

    /**
     * Fixed at construction; when false the cache and the three ad maps stay null, which is fine
     * because no position is then an ad slot.
     */
    private final boolean adsEnabled;

    /**
     * Can use this flag to temporary disable ads.
     */
    private boolean adsVisible;

    /**
     * Number of channel rows that follow each ad slot; the first ad sits at position 0.
     */
    private final int itemsPerBanner;

    /**
     * Maps an item id to its ad view; its eviction callback also drops the matching loaded flag.
     */
    private final AdViewCache adViewCache;
    /**
     * Holds true for an id once its ad has loaded, so a cached view can be shown at once on
     * rebind.
     */
    private final LongSparseArray<Boolean> adLoadedFlags;
    /**
     * Native ad objects by item id; for a given id at most one of these two maps keeps an entry
     * once a load succeeds, since each load callback destroys the other kind.
     */
    private final LongSparseArray<NativeAppInstallAd> appInstallAds;
    private final LongSparseArray<NativeContentAd> contentAds;

    /**
     * Starts at -1; the row whose channel id equals this value shows the animated playing
     * indicator.
     */
    private long selectedChannelId = -1;

    private OnChannelClickListener onChannelClickListener;

    public RadioChannelsAdapter(Context context, boolean showFavorites, int spanCount) {
        this.context = context;
        this.showFavorites = showFavorites;
        this.spanCount = spanCount;

        accentColor = ResourceUtils.getThemeColor(context, R.attr.colorAccent, Color.WHITE);

        // Ids come from getItemId(): channel ids for channel rows, -position * 2 for ad slots and separators.
        setHasStableIds(true);

        final String sTypeface = context.getResources().getString(R.string
                .adapter__radio_channels__text_views__asset_font);
        typeface = TextUtils.isEmpty(sTypeface) ? null : TypefaceCache.getTypeface(context, sTypeface);
        favoriteTint = ResourceUtils.getColor(context, R.color.adapter__radio_channels__favorite_icon__filter);

        /*
         * AD MOB STUFF
         * -------------------------------------------------------------------------------------------------------------
         */
        adsEnabled = AdMobHelper.SDK_SUPPORTS_ADS && context.getResources().getBoolean(R.bool.ads__show_banners_in_lists);
        adsVisible = adsEnabled;
        itemsPerBanner = context.getResources().getInteger(R.integer.ads__lists__items_per_banner);
        // When the cache evicts an entry the loaded flag is removed too, so a later bind of that
        // id builds and loads a fresh ad.
        adViewCache = adsEnabled ? new AdViewCache() {

            @Override
            protected void entryRemoved(boolean evicted, Long key, View oldValue, View newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                if (evicted)
                    adLoadedFlags.remove(key);
            }

        } : null;
        adLoadedFlags = adsEnabled ? new LongSparseArray<Boolean>() : null;
        appInstallAds = adsEnabled ? new LongSparseArray<NativeAppInstallAd>() : null;
        contentAds = adsEnabled ? new LongSparseArray<NativeContentAd>() : null;
    }

    /**
     * Example, single column with 10 channels and 5 items per banner: 2 ad slots plus 11
     * separators between the 12 non-separator rows gives 23 positions.
     */
    @Override
    public int getItemCount() {
        final int dataCount = cursor == null ? 0 : cursor.getCount();
        // One ad slot per started block of items, so 11 channels with 5 per banner give 3 ads.
        final int adsCount = adsVisible && adsEnabled //
                ? (int) Math.ceil((float) dataCount / itemsPerBanner) //
                : 0;
        // Separators only exist in single-column mode, one between each pair of neighboring
        // non-separator rows.
        final int spacing = dataCount == 0 ? 0 : spanCount <= 1 ? dataCount + adsCount - 1 : 0;

        return dataCount + adsCount + spacing;
    }

    /**
     * Multi-column: every (itemsPerBanner + 1)-th position, e.g. 0 and 6 for 5 per banner. Single
     * column: positions are doubled by separators, so ads sit at even multiples of itemsPerBanner
     * * 2 + 2, e.g. 0 and 12.
     */
    private boolean isAdPosition(int position) {
        if (spanCount > 1)
            return adsVisible && adsEnabled //
                    ? position % (itemsPerBanner + 1) == 0 //
                    : false;
        else
            return adsVisible && adsEnabled //
                    ? position % 2 != 1 && position % (itemsPerBanner * 2 + 2) == 0 //
                    : false;
    }

    /**
     * Returns the cursor row for a channel position, or -1 for an ad slot; for separator positions
     * the result is not a real row and callers check parity first.
     */
    private int toDataPosition(int position) {
        if (isAdPosition(position))
            return -1;

        // Subtracts the ad slots at or before this position; with 5 per banner, position 7 gives 7
        // - ceil(7 / 6) = 5.
        if (spanCount > 1)
            return adsVisible && adsEnabled //
                    ? (int) (position - Math.ceil((float) position / (itemsPerBanner + 1))) //
                    : position;
        else
            return adsVisible && adsEnabled //
                    ? (int) (position / 2 - Math.ceil((float) position / (itemsPerBanner * 2 + 2))) //
                    : (position / 2);
    }

    /**
     * Returns layout resource ids, which onCreateViewHolder inflates directly and uses to pick the
     * holder class.
     */
    @Override
    public int getItemViewType(int position) {
        if (isAdPosition(position)) return R.layout.ad_view_container;
        else if (spanCount <= 1 && position % 2 != 0)
            return R.layout.adapter__radio_channels__list_item__separator;
        else return R.layout.adapter__radio_channels__list_item__radio_channel;
    }

    /**
     * Ads and separators get -position * 2 so they do not clash with each other as positions
     * change; channel rows get the channel id column.
     */
    @Override
    public long getItemId(int position) {
        final long id;

        if (isAdPosition(position))
            id = -position * 2;
        else {
            final int dataPosition = toDataPosition(position);
            if (dataPosition < 0 || spanCount <= 1 && position % 2 != 0)
                id = -position * 2;
            else {
                // Leaves the cursor on this row, which bindChannelViewHolder relies on when it
                // reads the other columns right after calling this method.
                cursor.moveToPosition(dataPosition);
                id = cursor.getLong(channelIdColumn);
            }
        }

        return id;
    }

    /**
     * Any layout id other than the three returned by getItemViewType yields a null holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        final RecyclerView.ViewHolder holder;

        switch (viewType) {
            case R.layout.adapter__radio_channels__list_item__separator:
                holder = new SeparatorViewHolder(itemView);
                break;
            case R.layout.adapter__radio_channels__list_item__radio_channel:
                holder = new RadioChannelViewHolder(itemView);
                break;
            case R.layout.ad_view_container:
                holder = new AdViewHolder(itemView);
                break;
            default:
                holder = null;
        }

        return holder;
    }

    /**
     * Separator holders need no binding.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof AdViewHolder) bindAdViewHolder((AdViewHolder) holder, position);

        else if (holder instanceof RadioChannelViewHolder) bindChannelViewHolder((RadioChannelViewHolder)
                holder, position);
    }

    /**
     * Reuses a cached view for this item id when present; otherwise creates a banner or starts a
     * native ad load, caching the view so later binds of the same id skip loading.
     */
    private void bindAdViewHolder(final AdViewHolder holder, int position) {
        final AdRequest adRequest = AdMobHelper.buildAdRequest();

        final long id = getItemId(position);
        holder.adView = adViewCache.get(id);
        final boolean fromCache = holder.adView != null;

        if (fromCache) {
            logger.debug("Getting AdView #" + id + " from cache");

            // A cached view is shown only once its ad has loaded; native views also need their ad
            // object, which destroyAdView or the other load callback may have removed.
            if (adLoadedFlags.get(id, false))
                if (holder.adView instanceof AdView)
                    holder.setAdVisible(true);

                else if (holder.adView instanceof NativeAppInstallAdView) {
                    final NativeAppInstallAd nativeAppInstallAd = appInstallAds.get(id);
                    if (nativeAppInstallAd != null) {
                        logger.debug("... restoring NativeAppInstallAdView");

                        AdMobHelper.populateAppInstallAdView(nativeAppInstallAd, (NativeAppInstallAdView) holder
                                .adView);
                        holder.setAdVisible(true);
                    }

                } else if (holder.adView instanceof NativeContentAdView) {
                    final NativeContentAd nativeContentAd = contentAds.get(id);
                    if (nativeContentAd != null) {
                        logger.debug("... restoring NativeContentAdView");

                        AdMobHelper.populateContentAdView(nativeContentAd, (NativeContentAdView) holder.adView);
                        holder.setAdVisible(true);
                    }
                }
        } else {
            /*
             * Create a new view and load the ad!
             */
            logger.debug("Creating AdView #" + id);

            // Clears whatever an earlier bind left in the reused container before a new ad is
            // attached.
            holder.adContainer.removeAllViews();

            // The normal banner takes precedence over native ads when both are enabled; with
            // neither, holder.adView stays null and nothing loads.
            if (AdsBase.isNormalBannerEnabled(context)) {
                holder.adView = new AdView(context);
                // Banners are cached at creation, before loading, while native views are cached
                // only in the load callbacks.
                adViewCache.put(id, holder.adView);
                ((AdView) holder.adView).setAdUnitId(AdMobHelper.getBannerAdUnitId(context));
                ((AdView) holder.adView).setAdSize(AdMobHelper.bannerAdSize);

            } else if (AdsBase.isNativeBannerEnabled(context)) {
                final AdLoader.Builder builder = new AdLoader.Builder(context, AdMobHelper
                        .getNativeAdUnitId(context));
                // id and holder are captured from this bind, so a late callback still files the ad
                // under the id that requested it.
                builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
                        appInstallAds.put(id, nativeAppInstallAd);

                        final View adView = LayoutInflater.from(context).inflate(R.layout
                                .google__ad_mob__native_ad_advanced__app_install, null);
                        adViewCache.put(id, adView);
                        AdMobHelper.populateAppInstallAdView(nativeAppInstallAd, (NativeAppInstallAdView) adView);

                        // A content ad loaded earlier for the same id is destroyed so only the
                        // newest native ad is kept.
                        final NativeContentAd nativeContentAd = contentAds.get(id);
                        if (nativeContentAd != null) {
                            nativeContentAd.destroy();
                            contentAds.remove(id);
                        }

                        // A holder since rebound to another row keeps what it shows.
                        if (holder.getItemId() == id) {
                            holder.adView = adView;
                            holder.setAdVisible(true);
                        }
                    }
                });
                // Mirror of the app install callback for content ads, also dropping any app
                // install ad kept for this id.
                builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                        contentAds.put(id, nativeContentAd);

                        final View adView = LayoutInflater.from(context).inflate(R.layout
                                .google__ad_mob__native_ad_advanced__content, null);
                        adViewCache.put(id, adView);
                        AdMobHelper.populateContentAdView(nativeContentAd, (NativeContentAdView) adView);

                        final NativeAppInstallAd nativeAppInstallAd = appInstallAds.get(id);
                        if (nativeAppInstallAd != null) {
                            nativeAppInstallAd.destroy();
                            appInstallAds.remove(id);
                        }

                        if (holder.getItemId() == id) {
                            holder.adView = adView;
                            holder.setAdVisible(true);
                        }
                    }
                });
                builder.withNativeAdOptions(AdMobHelper.buildNativeAdOptions());
                // The load outcome only updates the loaded flag; showing the view is done by the
                // per-type callbacks above.
                builder.withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        logger.debug("AdMob native ad advanced >> onAdFailedToLoad() >> " + errorCode);

                        adLoadedFlags.remove(id);
                    }

                    @Override
                    public void onAdLoaded() {
                        logger.debug("AdMob native ad advanced >> onAdLoaded()");

                        adLoadedFlags.put(id, true);
                    }
                }).build().loadAd(adRequest);
            }
        }

        // Set AdListener if it's a normal banner
        if (holder.adView instanceof AdView)
            ((AdView) holder.adView).setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    logger.debug("AdMob banner ad >> onAdFailedToLoad() >> " + errorCode);

                    // Clearing the flag means a later bind from cache shows nothing for this
                    // banner unless it loads again.
                    adLoadedFlags.remove(id);
                    holder.setAdVisible(false);
                }

                @Override
                public void onAdLoaded() {
                    logger.debug("AdMob banner ad >> onAdLoaded()");

                    adLoadedFlags.put(id, true);
                    holder.setAdVisible(true);
                }
            });

        // A cached banner already holds its request, so it is only resumed; a new one starts
        // loading here.
        if (holder.adView instanceof AdView) {
            if (fromCache)
                ((AdView) holder.adView).resume();
            else
                ((AdView) holder.adView).loadAd(adRequest);
        }
    }

    /**
     * Reads the cursor row that getItemId has just moved to, so the call order at the top matters.
     */
    private void bindChannelViewHolder(RadioChannelViewHolder holder, int position) {
        final long id = getItemId(position);
        final String displayName = cursor.getString(displayNameColumn);
        final int favorite = cursor.getInt(favoriteColumn);
        final String logoUri = cursor.getString(logoUriColumn);
        // The region column is optional; without it the subtitle is set to null.
        final String region = regionColumn < 0 ? null : cursor.getString(regionColumn);

        holder.titleView.setText(displayName);
        holder.subtitleView.setText(region);

        // Keeps each view's own style (e.g. bold) while swapping in the font family from the
        // asset.
        if (typeface != null)
            for (TextView textView : new TextView[]{holder.titleView, holder.subtitleView}) {
                final Typeface currentTypeface = textView.getTypeface();
                final int tfStyle = currentTypeface != null ? currentTypeface.getStyle() : Typeface.NORMAL;
                textView.setTypeface(Typeface.create(typeface, tfStyle));
            }

        // Only a value of exactly 1 counts as favorite; the image is cleared otherwise so a
        // recycled row shows no stale icon.
        if (showFavorites && favorite == 1) {
            holder.favoriteView.setVisibility(View.VISIBLE);
            if (Color.alpha(favoriteTint) > 0)
                holder.favoriteView.setColorFilter(favoriteTint);
            holder.favoriteView.setImageResource(R.drawable.adapter__radio_channels__favorite_icon);

        } else {
            holder.favoriteView.setVisibility(View.GONE);
            holder.favoriteView.setImageBitmap(null);
        }

        // Rows without a logo URI fall back to a bundled radio icon.
        if (TextUtils.isEmpty(logoUri))
            holder.thumbnailView.setImageResource(R.drawable.ic_tabletop_radio);
        else holder.thumbnailView.setImageURI(Uri.parse(logoUri));

        // The playing drawable is cast to AnimationDrawable and started, so that resource has to
        // be an animation list.
        if (id == selectedChannelId) {
            holder.playingView.setColorFilter(accentColor);
            holder.playingView.setImageResource(R.drawable.ic__anim__music_playing__24dp);
            ((AnimationDrawable) holder.playingView.getDrawable()).start();
            holder.playingView.setVisibility(View.VISIBLE);

        } else {
            holder.playingView.setImageBitmap(null);
            holder.playingView.setVisibility(View.GONE);
        }

        // The listener is fetched at click time, so a listener set after binding still receives
        // clicks, with the channel id captured here.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final OnChannelClickListener listener = getOnChannelClickListener();
                if (listener != null)
                    listener.onChannelClick(id);
            }
        });
    }

    /**
     * Banners resume when scrolled into view and pause when scrolled out; native views are left
     * alone.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof AdViewHolder) resumeAdView((AdViewHolder) holder);
    }

    private void resumeAdView(AdViewHolder holder) {
        if (holder.adView instanceof AdView) ((AdView) holder.adView).resume();
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof AdViewHolder) pauseAdView((AdViewHolder) holder);
    }

    private void pauseAdView(AdViewHolder holder) {
        if (holder.adView instanceof AdView) ((AdView) holder.adView).pause();
    }

    /**
     * Recycled ad holders release their view through destroyAdView.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof AdViewHolder) destroyAdView((AdViewHolder) holder);
    }

    private void destroyAdView(AdViewHolder holder) {
        final ViewGroup adContainer = holder.adContainer;
        // The ad view is detached from the container first, so a cached view can later be added to
        // another container.
        adContainer.removeAllViews();
        final View adView = holder.adView;

        if (adView != null) {
            if (adView instanceof AdView)
                ((AdView) adView).setAdListener(null);

            // The id the holder was last bound with, not its current position's, looks up the cache
            // and the native ad maps.
            final long id = holder.getItemId();

            // A view that is still held by the cache is only paused, so it can be reused
            if (adViewCache.get(id) == adView) {
                // Cached banners are only paused so a later bind of the same id can resume them
                // without a new request.
                if (adView instanceof AdView) {
                    logger.debug("#onAdViewHolderRecycled() >> pausing #" + id);
                    ((AdView) adView).pause();
                }

            } else { // Only destroy view if it's not from cache
                logger.debug("#onAdViewHolderRecycled() >> destroying #" + id);

                // Native views are not destroyed themselves; the ad object kept for this id is
                // destroyed and removed from its map.
                if (adView instanceof AdView)
                    ((AdView) adView).destroy();

                else if (adView instanceof NativeAppInstallAdView) {
                    final NativeAppInstallAd nativeAppInstallAd = appInstallAds.get(id);
                    if (nativeAppInstallAd != null) {
                        nativeAppInstallAd.destroy();
                        appInstallAds.remove(id);
                    }

                } else if (adView instanceof NativeContentAdView) {
                    final NativeContentAd nativeContentAd = contentAds.get(id);
                    if (nativeContentAd != null) {
                        nativeContentAd.destroy();
                        contentAds.remove(id);
                    }
                }
            }
        }
    }

    /**
     * A change moves every position (ad slots appear or vanish), so the whole list is refreshed;
     * the same value is ignored.
     */
    public void setAdsVisible(boolean adsVisible) {
        if (this.adsVisible != adsVisible) {
            this.adsVisible = adsVisible;
            notifyDataSetChanged();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void close() throws IOException {
        // After close getItemCount reports zero because the cursor is null.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        // The ads go with the list: the cached banners and the native ads are destroyed.
        if (adsEnabled) {
            // Cached native views need no call here, since their ad objects are destroyed through
            // the two maps below.
            for (View adView : adViewCache.snapshot().values())
                if (adView instanceof AdView) ((AdView) adView).destroy();
            for (int i = 0; i < appInstallAds.size(); i++) appInstallAds.valueAt(i).destroy();
            for (int i = 0; i < contentAds.size(); i++) contentAds.valueAt(i).destroy();
        }
    }


    /**
     * Synchronized with close so a swap and a close do not interleave on the cursor field.
     */
    public synchronized void swapCursor(Cursor newCursor) {
        final Cursor oldCursor = cursor;

        cursor = newCursor;

        // With a null cursor the indices keep their old values, but nothing reads them because the
        // count is zero.
        if (cursor != null) {
            channelIdColumn = cursor.getColumnIndex("channel_id");
            displayNameColumn = cursor.getColumnIndex("display_name");
            favoriteColumn = cursor.getColumnIndex("favorite");
            logoUriColumn = cursor.getColumnIndex("logo_uri");
            // Read as optional: bindChannelViewHolder checks for -1 before using it.
            regionColumn = cursor.getColumnIndex("d21a5a88_bf51_4200_b91e_cf52d1b4a4e1_region_display_name");
        }

        notifyDataSetChanged();

        // The old cursor is closed only after the new one is installed and observers are notified,
        // and not when it is handed again.
        if (oldCursor != null && oldCursor != newCursor)
            oldCursor.close();
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void setOnChannelClickListener(OnChannelClickListener onChannelClickListener) {
        this.onChannelClickListener = onChannelClickListener;
    }

    public OnChannelClickListener getOnChannelClickListener() {
        return onChannelClickListener;
    }

    /**
     * The whole list is refreshed so both the old and the new selected rows rebind their playing
     * indicator.
     */
    public void setSelectedChannelId(long selectedChannelId) {
        if (this.selectedChannelId != selectedChannelId) {
            this.selectedChannelId = selectedChannelId;
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up the row's views once, so each bind only sets their contents.
     */
    protected static final class RadioChannelViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView subtitleView;
        private final ImageView favoriteView;
        private final ImageView playingView;
        private final SimpleDraweeView thumbnailView;

        public RadioChannelViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) ViewUtils.findView(itemView, R.id
                    .adapter__radio_channels__list_item__radio_channel__text__title);
            subtitleView = (TextView) ViewUtils.findView(itemView, R.id
                    .adapter__radio_channels__list_item__radio_channel__text__sub_title);
            favoriteView = (ImageView) ViewUtils.findView(itemView, R.id
                    .adapter__radio_channels__list_item__radio_channel__image__favorite);
            playingView = (ImageView) ViewUtils.findView(itemView, R.id
                    .adapter__radio_channels__list_item__radio_channel__image__playing_effect);
            thumbnailView = (SimpleDraweeView) ViewUtils.findView(itemView, R.id
                    .adapter__radio_channels__list_item__radio_channel__image__thumbnail);
        }
    }

    /**
     * Separator rows only need the inflated layout; there is nothing to bind.
     */
    protected static final class SeparatorViewHolder extends RecyclerView.ViewHolder {

        public SeparatorViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Receives the value of the channel id column of the clicked row.
     */
    public interface OnChannelClickListener {

        void onChannelClick(long channelId);
    }
}
