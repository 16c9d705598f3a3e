/*
 * Feeds a RecyclerView with podcast rows read from a Cursor, mixed with ad rows when enabled and
 * with separator rows in single-column mode. isAdPosition maps a list position to its kind and
 * getDataPosition maps it to a cursor row. getItemId, getItemViewType and the bind methods all use
 * that mapping, so they must agree. Ad views live in an LRU cache keyed by item id, beside per-id
 * load flags and native ad objects, which binding, recycling and close() update. swapCursor
 * supplies data, and close() releases the cursor and the ads.
 */
package app.ads;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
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
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;

import bratania.android.fad7.utils.ViewUtils;
import bratania.android.log.Logger;
import bratania.android.util.ResourceUtils;

import java.io.Closeable;
import java.io.IOException;

import offline.radio.mexico.R;

public final class PodcastAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Closeable {
    @SuppressWarnings("unused")
    private static final String TAG = PodcastAdapter.class.getName();

    protected static final class PodcastViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView, subTitleView;
        public final SimpleDraweeView thumbnailView;
        public final ImageView navigateNextView;

        public PodcastViewHolder(View view) {
            super(view);

            titleView = (TextView) ViewUtils.findView(view, R.id.adapter__podcasts__list_item__podcast__text__title);
            subTitleView = (TextView) ViewUtils.findView(view, R.id.adapter__podcasts__list_item__podcast__text__sub_title);
            thumbnailView = (SimpleDraweeView) ViewUtils.findView(view, R.id.adapter__podcasts__list_item__podcast__image__thumbnail);
            navigateNextView = (ImageView) ViewUtils.findView(view, R.id.adapter__podcasts__list_item__podcast__image__navigate_next);
        }
    }

    /**
     * Separator rows carry no data and bind nothing.
     */
    protected static final class SeparatorViewHolder extends RecyclerView.ViewHolder {
        public SeparatorViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Receives the cursor _id and title captured when the row was bound.
     */
    public interface OnPodcastClickListener {
        void onPodcastClick(long id, CharSequence title);
    }

    private final Logger logger = App.createLogger("PodcastAdapter");

    private final Context context;
    /**
     * Owned by the adapter, since swapCursor and close() close it. getItemId moves its position as
     * a side effect.
     */
    private Cursor cursor;
    /**
     * Above 1 the list is a grid: there are no separator rows, and the position formulas change.
     */
    private final int spanCount;
    private final Typeface titleTypeface;
    private final int iconColor;

    /**
     * Fixed at construction. When false, the ad cache and the three ad maps stay null and no ad
     * rows are produced.
     */
    private final boolean showBanners;
    /**
     * Ad rows appear only when this and showBanners are both true. It starts equal to showBanners.
     */
    private boolean adsEnabled;
    /**
     * Podcast rows per ad row, used as a divisor in every position formula.
     */
    private final int itemsPerBanner;
    private final AdViewCache adViewCache;
    /**
     * Ids whose ad finished loading; a missing id reads as not loaded. An eviction or a failed
     * load removes the id.
     */
    private final LongSparseArray<Boolean> adLoadedStates;
    /**
     * Native ad objects kept per id, so cached native views can be refilled and later destroyed.
     * Each load callback removes the other map's entry for the same id.
     */
    private final LongSparseArray<com.google.android.gms.ads.formats.NativeAppInstallAd> nativeAppInstallAds;
    private final LongSparseArray<com.google.android.gms.ads.formats.NativeContentAd> nativeContentAds;

    private int idColumnIndex, titleColumnIndex, imageUriColumnIndex;

    private OnPodcastClickListener onPodcastClickListener;

    public PodcastAdapter(Context context, int spanCount) {
        this.context = context;
        this.spanCount = spanCount;

        // Stable ids make getItemId the row identity: the cursor _id for podcasts, and a value
        // derived from position for ads and separators.
        setHasStableIds(true);

        final String customFont = context.getResources().getString(R.string.adapter__podcasts__text_views__asset_font);
        // An empty font resource means no custom typeface, and text keeps its own font.
        titleTypeface = TextUtils.isEmpty(customFont) ? null : TypefaceCache.getTypeface(context, customFont);
        iconColor = ResourceUtils.getThemeColor(context, R.attr.colorControlNormal, Color.WHITE);
        // Both the ads SDK flag and the resource switch must allow banners.
        showBanners = AdMobHelper.SDK_SUPPORTS_ADS && context.getResources().getBoolean(R.bool.ads__show_banners_in_lists);
        adsEnabled = showBanners;
        itemsPerBanner = context.getResources().getInteger(R.integer.ads__lists__items_per_banner);

        // Evicting a view also drops its loaded flag, so a view created later for that id starts
        // as not loaded. Replacing a view through put() is not an eviction and keeps the flag.
        adViewCache = showBanners ? new AdViewCache() {
            @Override
            protected void entryRemoved(boolean evicted, Long key, View oldValue, View newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);

                if (evicted) {
                    PodcastAdapter.this.adLoadedStates.remove(key);
                }
            }
        } : null;
        adLoadedStates = showBanners ? new LongSparseArray<>() : null;
        nativeAppInstallAds = showBanners ? new LongSparseArray<>() : null;
        nativeContentAds = showBanners ? new LongSparseArray<>() : null;
    }

    // In single-column mode a separator row follows every row except the last one.
    @Override
    public int getItemCount() {
        final int numberOfItems = cursor == null ? 0 : cursor.getCount();
        // One ad row for each started group: 10 podcasts with 3 per banner give ceil(10/3) = 4
        // ads, so 14 rows.
        final int numberOfAds = adsEnabled && showBanners ? (int) Math.ceil(numberOfItems / (float) itemsPerBanner) : 0;
        final int totalOfItems = numberOfItems + numberOfAds;

        // Single-column mode adds totalOfItems - 1 separators, so 14 rows become 27. An empty
        // cursor gives 0 even with ads on.
        return totalOfItems + (numberOfItems == 0 || spanCount > 1 ? 0 : totalOfItems - 1);
    }

    // An ad row comes before every group of itemsPerBanner podcast rows.
    private boolean isAdPosition(int position) {
        // In a grid with 3 per banner, ads sit at 0, 4 and 8. A single column has separators at
        // odd positions, so ads fall on even multiples of 2*3+2 = 8: 0, 8, 16.
        return spanCount > 1 ? (adsEnabled && showBanners && position % (itemsPerBanner + 1) == 0)
                : (position % 2 != 1 && adsEnabled && showBanners && position % (itemsPerBanner * 2 + 2) == 0);
    }

    private int getDataPosition(int position) {
        // Subtracts the ad rows before the position. Grid with 3 per banner, position 5: 5 -
        // ceil(5/4) = 3. Single column, position 10: 10/2 - ceil(10/8) = 3. Without ads the result
        // is the position, or position/2 in a single column.
        return isAdPosition(position) ? -1
                : spanCount > 1 ? (adsEnabled && showBanners ? (int) (position - Math.ceil(position / (float) (itemsPerBanner + 1))) : position)
                : (adsEnabled && showBanners ? (int) (position / 2 - Math.ceil(position / (float) (itemsPerBanner * 2 + 2))) : position / 2);
    }

    @Override
    public int getItemViewType(int position) {
        // The returned value is a layout id, so onCreateViewHolder can inflate it directly. Odd
        // positions are separators only in single-column mode.
        return isAdPosition(position) ? R.layout.ad_view_container
                : spanCount <= 1 && position % 2 != 0 ? R.layout.adapter__podcasts__list_item__separator
                : R.layout.adapter__podcasts__list_item__podcast;
    }

    @Override
    public long getItemId(int position) {
        // Ad and separator ids are -2 * position, so they are zero or negative and change when
        // rows shift. The ad cache is keyed by this id.
        if (isAdPosition(position)) return -position * 2;

        final int dataPosition = getDataPosition(position);

        // Separator rows get such an id too; some of them also map to a negative index. For
        // example, position 1 with ads gives 0 - ceil(1/8) = -1.
        if (dataPosition < 0 || spanCount <= 1 && position % 2 != 0) return -position * 2;

        // Leaves the cursor on this row, and bindPodcastViewHolder reads its columns right after,
        // relying on that.
        cursor.moveToPosition(dataPosition);

        return cursor.getLong(idColumnIndex);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout id returned by getItemViewType(int), so it is inflated directly.
        final View holderView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        RecyclerView.ViewHolder viewHolder = null;

        // Only the three layouts from getItemViewType(int) arrive here. Any other value leaves the holder null.
        switch (viewType) {
            case R.layout.adapter__podcasts__list_item__podcast:
                viewHolder = new PodcastViewHolder(holderView);
                break;

            case R.layout.adapter__podcasts__list_item__separator:
                viewHolder = new SeparatorViewHolder(holderView);
                break;

            case R.layout.ad_view_container: {
                viewHolder = new AdViewHolder(holderView);
                break;
            }
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Separator holders need no binding.
        if (holder instanceof AdViewHolder) {
            bindAdViewHolder((AdViewHolder) holder, position);

        } else if (holder instanceof PodcastViewHolder) {
            bindPodcastViewHolder((PodcastViewHolder) holder, position);
        }
    }

    /**
     * Serves the slot from adViewCache under this row's id when it can; otherwise it creates a
     * banner or a native ad and requests it. This runs only when showBanners is true, so the cache
     * and maps exist.
     */
    private void bindAdViewHolder(final AdViewHolder holder, int position) {
        final com.google.android.gms.ads.AdRequest adRequest = AdMobHelper.buildAdRequest();
        final long itemId = getItemId(position);

        // A cache miss leaves adView null, and the native branch keeps it null until a load
        // callback supplies a view.
        holder.adView = adViewCache.get(itemId);
        final boolean cacheReused = holder.adView != null;

        if (cacheReused) {
            logger.debug("Getting AdView #" + itemId + " from cache");

            // A cached view is shown at once only if its id is flagged as loaded. Otherwise a
            // banner waits for the listener set below.
            if (adLoadedStates.get(itemId, false)) {
                if (holder.adView instanceof com.google.android.gms.ads.AdView) {
                    holder.setAdVisible(true);

                } else if (holder.adView instanceof NativeAppInstallAdView) {
                    final com.google.android.gms.ads.formats.NativeAppInstallAd appInstallAd = nativeAppInstallAds.get(itemId);
                    if (appInstallAd != null) {
                        logger.debug("... restoring NativeAppInstallAdView");
                        // A native view is filled again from its stored ad object before it is
                        // shown.
                        AdMobHelper.populateAppInstallAdView(appInstallAd, (NativeAppInstallAdView) holder.adView);
                        holder.setAdVisible(true);
                    }

                } else if (holder.adView instanceof NativeContentAdView) {
                    final com.google.android.gms.ads.formats.NativeContentAd contentAd = nativeContentAds.get(itemId);
                    if (contentAd != null) {
                        logger.debug("... restoring NativeContentAdView");
                        AdMobHelper.populateContentAdView(contentAd, (NativeContentAdView) holder.adView);
                        holder.setAdVisible(true);
                    }
                }
            }

        } else {
            logger.debug("Creating AdView #" + itemId);

            // Clears whatever this recycled holder showed before.
            holder.adContainer.removeAllViews();

            // Normal banners take precedence. With neither kind enabled, the slot stays empty.
            if (AdsBase.isNormalBannerEnabled(context)) {
                holder.adView = new com.google.android.gms.ads.AdView(context);

                // Cached before loading, so a later bind of the same id reuses this view instead
                // of sending a new request.
                adViewCache.put(itemId, holder.adView);

                ((com.google.android.gms.ads.AdView) holder.adView).setAdUnitId(AdMobHelper.getBannerAdUnitId(context));
                ((com.google.android.gms.ads.AdView) holder.adView).setAdSize(AdMobHelper.bannerAdSize);

            } else if (AdsBase.isNativeBannerEnabled(context)) {
                // The native loader may return either format. Each callback inflates its own
                // layout and caches it under the id.
                final com.google.android.gms.ads.AdLoader.Builder adLoaderBuilder = new com.google.android.gms.ads.AdLoader.Builder(context, AdMobHelper.getNativeAdUnitId(context));

                adLoaderBuilder.forAppInstallAd(new com.google.android.gms.ads.formats.NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(com.google.android.gms.ads.formats.NativeAppInstallAd appInstallAd) {
                        nativeAppInstallAds.put(itemId, appInstallAd);

                        final View adView = LayoutInflater.from(context).inflate(R.layout.google__ad_mob__native_ad_advanced__app_install, null);

                        adViewCache.put(itemId, adView);

                        AdMobHelper.populateAppInstallAdView(appInstallAd, (NativeAppInstallAdView) adView);

                        // Only one native format is kept per id, so the other format's ad is
                        // destroyed and dropped.
                        final com.google.android.gms.ads.formats.NativeContentAd contentAd = nativeContentAds.get(itemId);
                        if (contentAd != null) {
                            contentAd.destroy();
                            nativeContentAds.remove(itemId);
                        }

                        // A holder since rebound to another row keeps what it shows.
                        if (holder.getItemId() == itemId) {
                            holder.adView = adView;
                            holder.setAdVisible(true);
                        }
                    }
                });
                adLoaderBuilder.forContentAd(new com.google.android.gms.ads.formats.NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(com.google.android.gms.ads.formats.NativeContentAd contentAd) {
                        nativeContentAds.put(itemId, contentAd);

                        final View adView = LayoutInflater.from(context).inflate(R.layout.google__ad_mob__native_ad_advanced__content, null);

                        adViewCache.put(itemId, adView);

                        AdMobHelper.populateContentAdView(contentAd, (NativeContentAdView) adView);

                        // Same rule as in the app-install callback: the app-install ad for this id
                        // is destroyed and dropped.
                        final com.google.android.gms.ads.formats.NativeAppInstallAd appInstallAd = nativeAppInstallAds.get(itemId);
                        if (appInstallAd != null) {
                            appInstallAd.destroy();
                            nativeAppInstallAds.remove(itemId);
                        }

                        if (holder.getItemId() == itemId) {
                            holder.adView = adView;
                            holder.setAdVisible(true);
                        }
                    }
                });
                adLoaderBuilder.withNativeAdOptions(AdMobHelper.buildNativeAdOptions());
                // This listener only records the load result for the id.
                // Display is left to the format callbacks above.
                adLoaderBuilder.withAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        logger.debug("AdMob native ad advanced >> onAdFailedToLoad() >> " + errorCode);
                        adLoadedStates.remove(itemId);
                    }

                    @Override
                    public void onAdLoaded() {
                        logger.debug("AdMob native ad advanced >> onAdLoaded()");
                        adLoadedStates.put(itemId, true);
                    }
                }).build().loadAd(adRequest);
            }
        }

        // Set on new and reused banners alike, replacing any earlier listener so callbacks update
        // this holder and this id. A failed load hides the slot.
        if (holder.adView instanceof com.google.android.gms.ads.AdView) {
            ((com.google.android.gms.ads.AdView) holder.adView).setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    logger.debug("AdMob banner ad >> onAdFailedToLoad() >> " + errorCode);
                    adLoadedStates.remove(itemId);
                    holder.setAdVisible(false);
                }

                @Override
                public void onAdLoaded() {
                    logger.debug("AdMob banner ad >> onAdLoaded()");
                    adLoadedStates.put(itemId, true);
                    holder.setAdVisible(true);
                }
            });
        }

        // A reused banner is resumed; only a newly created one sends the request.
        if (holder.adView instanceof com.google.android.gms.ads.AdView) {
            if (cacheReused) {
                ((com.google.android.gms.ads.AdView) holder.adView).resume();

            } else {
                ((com.google.android.gms.ads.AdView) holder.adView).loadAd(adRequest);
            }
        }
    }

    /**
     * Relies on getItemId moving the cursor to the row before the columns are read.
     */
    private void bindPodcastViewHolder(PodcastViewHolder holder, int position) {
        final long itemId = getItemId(position);
        final String title = cursor.getString(titleColumnIndex);
        final String thumbnailUri = cursor.getString(imageUriColumnIndex);

        holder.titleView.setText(title);

        if (titleTypeface != null) {
            // The title typeface goes on both text views and keeps each view's current style, such
            // as bold. With no typeface set, NORMAL is used.
            for (TextView tv : new TextView[]{holder.titleView, holder.subTitleView}) {
                Typeface tf = tv.getTypeface();
                tv.setTypeface(Typeface.create(titleTypeface, tf == null ? Typeface.NORMAL : tf.getStyle()));
            }
        }

        // An empty or null URI shows the built-in podcast icon.
        if (TextUtils.isEmpty(thumbnailUri)) {
            holder.thumbnailView.setImageResource(R.drawable.ic__podcast);

        } else {
            holder.thumbnailView.setImageURI(Uri.parse(thumbnailUri));
        }

        holder.navigateNextView.setColorFilter(iconColor);

        // Id and title are captured at bind time. The listener is fetched on click, so one set
        // after binding still receives it.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final OnPodcastClickListener listener = getOnPodcastClickListener();
                if (listener != null)
                    listener.onPodcastClick(itemId, title);
            }
        });
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Ad holders resume their banner here. onViewDetachedFromWindow pauses it, and onViewRecycled
        // pauses or destroys it.
        if (holder instanceof AdViewHolder) resumeAdView((AdViewHolder) holder);
    }

    private void resumeAdView(AdViewHolder holder) {
        if (holder.adView instanceof com.google.android.gms.ads.AdView) {
            ((com.google.android.gms.ads.AdView) holder.adView).resume();
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof AdViewHolder) pauseAdView((AdViewHolder) holder);
    }

    private void pauseAdView(AdViewHolder holder) {
        if (holder.adView instanceof com.google.android.gms.ads.AdView) {
            ((com.google.android.gms.ads.AdView) holder.adView).pause();
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof AdViewHolder) destroyAdView((AdViewHolder) holder);
    }

    /**
     * Runs on recycle. It detaches the view and its banner listener, then keeps or destroys the ad
     * depending on whether the cache still holds this same view.
     */
    private void destroyAdView(AdViewHolder holder) {
        holder.adContainer.removeAllViews();

        final View adView = holder.adView;

        if (adView != null) {
            if (adView instanceof com.google.android.gms.ads.AdView) {
                ((com.google.android.gms.ads.AdView) adView).setAdListener(null);
            }

            // The id is the one the holder was last bound with. It must equal the id the view
            // was cached under for the view to be kept.
            final long itemId = holder.getItemId();

            // A different or absent cache entry means the view was evicted or replaced, so it is
            // destroyed together with any native ad object for the id.
            if (adViewCache.get(itemId) != adView) {
                logger.debug("#onAdViewHolderRecycled() >> destroying #" + itemId);

                if (adView instanceof com.google.android.gms.ads.AdView) {
                    ((com.google.android.gms.ads.AdView) adView).destroy();

                } else if (adView instanceof NativeAppInstallAdView) {
                    final com.google.android.gms.ads.formats.NativeAppInstallAd appInstallAd = nativeAppInstallAds.get(itemId);
                    if (appInstallAd != null) {
                        appInstallAd.destroy();
                        nativeAppInstallAds.remove(itemId);
                    }

                } else if (adView instanceof NativeContentAdView) {
                    final com.google.android.gms.ads.formats.NativeContentAd contentAd = nativeContentAds.get(itemId);
                    if (contentAd != null) {
                        contentAd.destroy();
                        nativeContentAds.remove(itemId);
                    }
                }
            } else {
                // Still cached: a banner is only paused, so a later bind can resume it. A cached
                // native view is left as it is.
                if (adView instanceof com.google.android.gms.ads.AdView) {
                    logger.debug("#onAdViewHolderRecycled() >> pausing #" + itemId);
                    ((com.google.android.gms.ads.AdView) adView).pause();
                }
            }
        }
    }

    /**
     * Synchronized with swapCursor. Once the cursor is null, getItemCount returns 0.
     */
    @Override
    public synchronized void close() throws IOException {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        // The ads go with the list: the cached banners and the native ads are destroyed.
        if (showBanners) {
            // snapshot() returns a copy, so destroying the banners does not disturb the cache.
            for (View adView : adViewCache.snapshot().values())
                if (adView instanceof com.google.android.gms.ads.AdView) ((com.google.android.gms.ads.AdView) adView).destroy();
            // Every native ad still kept is destroyed, including any whose view is no longer
            // cached.
            for (int i = 0; i < nativeAppInstallAds.size(); i++) nativeAppInstallAds.valueAt(i).destroy();
            for (int i = 0; i < nativeContentAds.size(); i++) nativeContentAds.valueAt(i).destroy();
        }
    }

    public synchronized void swapCursor(Cursor cursor) {
        // The new cursor and its column indices are set before notifyDataSetChanged() runs, and the old cursor is
        // closed last. A null cursor leaves the indices unchanged and yields zero rows. A missing
        // column gives index -1.
        final Cursor oldCursor = this.cursor;
        this.cursor = cursor;

        if (cursor != null) {
            idColumnIndex = cursor.getColumnIndex("_id");
            titleColumnIndex = cursor.getColumnIndex("title");
            imageUriColumnIndex = cursor.getColumnIndex("image_uri");
        }

        notifyDataSetChanged();

        // Passing the current cursor again refreshes the list without closing the cursor.
        if (oldCursor != null && oldCursor != cursor) oldCursor.close();
    }

    /**
     * Returns the live cursor, whose position depends on the last getItemId call.
     */
    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Read at click time, so the listener can be set or cleared at any moment.
     */
    public void setOnPodcastClickListener(OnPodcastClickListener onPodcastClickListener) {
        this.onPodcastClickListener = onPodcastClickListener;
    }

    public OnPodcastClickListener getOnPodcastClickListener() {
        return onPodcastClickListener;
    }
}
