/*
 * Feeds a RecyclerView with podcast episodes read from a Cursor. It puts an ad slot before each
 * run of itemsPerBanner episodes and, in a single-column layout, a separator row between every two
 * rows. Adapter positions are mapped to cursor rows by arithmetic in isAdPosition and
 * toDataPosition. getItemId both reports stable ids and leaves the cursor on the row that
 * bindEpisodeViewHolder then reads. Ad slots are keyed by their negative item ids across a view
 * cache and three sparse arrays, which the load callbacks, the recycle hook and close all update;
 * swapCursor must supply a cursor before episode rows can be bound.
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

public final class PodcastEpisodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Closeable {

    /**
     * Receives the cursor "_id" of a tapped episode row; ad and separator rows never call it,
     * since only episode holders get a click listener.
     */
    public static interface OnEpisodeClickListener {

        void onEpisodeClick(long id);

    }

    private static final String TAG = PodcastEpisodeAdapter.class.getName();

    private final Logger log = App.createLogger("PodcastEpisodeAdapter");

    private final Context context;
    /**
     * One column or fewer means a single list with separator rows between items; more means a grid
     * with no separators.
     */
    private final int columnCount;
    private final Typeface typeface;
    /**
     * accentColor tints the playing indicator of the current episode in bindEpisodeViewHolder.
     */
    private final int accentColor, normalColor;

    /**
     * Fixed at construction from SDK support and a resource flag. When false, the ad cache and the
     * three sparse arrays stay null, and no ad position ever appears, which keeps those null
     * fields from being reached.
     */
    private final boolean showAds;
    private final int itemsPerBanner;
    private boolean adsEnabled;

    private Cursor cursor;
    /**
     * Column indices into the current cursor, set again by swapCursor for each new cursor.
     */
    private int idColumn, titleColumn, subtitleColumn, imageColumn, uriColumn;

    /**
     * Cursor id of the episode drawn with the playing animation; the starting -1 never equals an
     * ad or separator id, since those are -position*2 and so even.
     */
    private long playingId = -1;

    private OnEpisodeClickListener clickListener;

    /**
     * Ad views keyed by the ad slot's item id, so a slot that scrolls away and back can reuse its
     * view instead of loading a new ad.
     */
    private final AdViewCache adViewCache;
    /**
     * True once the ad for an id has loaded; a cached view is shown again on rebind only when this
     * is set.
     */
    private final LongSparseArray<Boolean> adLoadedFlags;
    /**
     * Native ads are kept per slot id so a cached native view can be refilled on rebind and
     * destroyed on recycle or close. A slot holds at most one of the two kinds, since each load
     * callback destroys the other kind for that id.
     */
    private final LongSparseArray<NativeAppInstallAd> installAds;
    private final LongSparseArray<NativeContentAd> contentAds;

    /**
     * Constructs new instance of {@link PodcastEpisodeAdapter} with specified column count.
     *
     * @param context     the context.
     * @param columnCount the number of columns.
     */
    public PodcastEpisodeAdapter(Context context, int columnCount) {
        this.context = context;
        this.columnCount = columnCount;
        // Stable ids let destroyAdView and the native load callbacks identify a slot through
        // holder.getItemId().
        setHasStableIds(true);

        String assetFont = context.getResources()
                .getString(R.string.adapter__podcast_episode__text_views__asset_font);
        // An empty font resource leaves typeface null, and episode text then keeps the font set by
        // its layout.
        typeface = TextUtils.isEmpty(assetFont) ? null : TypefaceCache.getTypeface(context, assetFont);
        accentColor = ResourceUtils.getThemeColor(context, R.attr.colorAccent, Color.WHITE);
        normalColor = ResourceUtils.getThemeColor(context, R.attr.colorControlNormal, Color.WHITE);

        showAds = AdMobHelper.SDK_SUPPORTS_ADS
                && context.getResources().getBoolean(R.bool.ads__show_banners_in_lists);
        adsEnabled = showAds;
        itemsPerBanner = context.getResources().getInteger(R.integer.ads__lists__items_per_banner);
        adViewCache = showAds ? new AdViewCache() {

            @Override
            protected void entryRemoved(boolean evicted, Long key, View oldValue, View newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                // Only an eviction clears the loaded flag; other removals, such as a load callback
                // replacing the view, keep the slot marked as loaded.
                if (evicted)
                    adLoadedFlags.remove(key);
            }

        } : null;
        adLoadedFlags = showAds ? new LongSparseArray<Boolean>() : null;
        installAds = showAds ? new LongSparseArray<NativeAppInstallAd>() : null;
        contentAds = showAds ? new LongSparseArray<NativeContentAd>() : null;
    }

    @Override
    public int getItemCount() {
        int result = 0;
        if (cursor != null)
            result += cursor.getCount();

        // One ad slot per started group of itemsPerBanner rows: 5 episodes with itemsPerBanner 2
        // give ceil(5/2) = 3 ads, so 8 rows.
        int numberOfAds = 0;
        if (adsEnabled && showAds)
            numberOfAds = (int) Math.ceil(result / (float) itemsPerBanner);
        result += numberOfAds;

        // A single-column list puts a separator between every two rows
        if (result != 0) {
            // Continuing the example, 8 rows become 8 + 7 = 15 with separators; an empty list
            // skips this, so the count stays 0 rather than -1.
            if (columnCount <= 1)
                result += result - 1;
        }

        return result;
    }

    /**
     * Ads sit at position 0 and then after every itemsPerBanner episodes.
     */
    private boolean isAdPosition(int rvPosition) {
        if (columnCount > 1) {
            // With itemsPerBanner 2 the period is 3: positions 0, 3 and 6 are ads, and 1, 2, 4 and
            // 5 are episodes.
            return adsEnabled && showAds && rvPosition % (itemsPerBanner + 1) == 0;
        } else {
            // Odd positions hold separators
            if (rvPosition % 2 == 1)
                return false;
            // Each data row takes two positions with its separator, so the period doubles: with
            // itemsPerBanner 2, positions 0, 6 and 12 are ads, 2 and 4 are episodes, and the odd
            // ones are separators.
            return adsEnabled && showAds && rvPosition % (itemsPerBanner * 2 + 2) == 0;
        }
    }

    /**
     * Returns -1 for an ad slot. For a separator position in a single column, the result does not
     * name a row, which getItemId guards by checking the parity itself.
     */
    private int toDataPosition(int rvPosition) {
        if (isAdPosition(rvPosition))
            return -1;
        else if (columnCount > 1) {
            if (adsEnabled && showAds)
                return (int) (rvPosition - Math.ceil(rvPosition / (float) (itemsPerBanner + 1)));
            else
                return rvPosition;
        } else {
            if (adsEnabled && showAds)
                return (int) (rvPosition / 2 - Math.ceil(rvPosition / (float) (itemsPerBanner * 2 + 2)));
            else
                return rvPosition / 2;
        }
    }

    /**
     * The layout resource id serves as the view type, so onCreateViewHolder can inflate it
     * directly and switch on it.
     */
    @Override
    public int getItemViewType(int position) {
        //noinspection ResourceType
        return isAdPosition(position)
                ? R.layout.ad_view_container
                : columnCount <= 1 && position % 2 != 0
                ? R.layout.adapter__podcast_episode__list_item__separator
                : R.layout.adapter__podcast_episode__list_item__episode;
    }

    @Override
    public long getItemId(int position) {
        // Ads and separators get -position*2, computed as an int and widened. These are zero or
        // negative and differ for each position.
        if (isAdPosition(position))
            return -position * 2;

        int dataPosition = toDataPosition(position);
        if (dataPosition < 0 || columnCount <= 1 && position % 2 != 0)
            return -position * 2;

        // The cursor is left on this row; bindEpisodeViewHolder reads its columns right after
        // calling this method, so that call order must stay.
        cursor.moveToPosition(dataPosition);
        return cursor.getLong(idColumn);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout id chosen by getItemViewType.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        RecyclerView.ViewHolder result = null;
        switch (viewType) {
            case R.layout.ad_view_container:
                result = new AdViewHolder(view);
                break;

            case R.layout.adapter__podcast_episode__list_item__episode:
                result = new EpisodeViewHolder(view);
                break;

            case R.layout.adapter__podcast_episode__list_item__separator:
                result = new SeparatorViewHolder(view);
                break;
        }
        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Separator holders carry no data and fall through unbound.
        if (holder instanceof AdViewHolder)
            bindAdViewHolder((AdViewHolder) holder, position);
        else if (holder instanceof EpisodeViewHolder)
            bindEpisodeViewHolder((EpisodeViewHolder) holder, position);
    }

    /**
     * Reuses the cached view for the slot id when there is one; otherwise it creates a banner or
     * starts a native ad load. A cached view is shown only if its loaded flag is set, and native
     * views are refilled from the stored ad first.
     */
    private void bindAdViewHolder(AdViewHolder viewHolder, int position) {
        AdRequest adRequest = AdMobHelper.buildAdRequest();
        final long id = getItemId(position);
        viewHolder.adView = adViewCache.get(id);
        boolean isAdViewCached = viewHolder.adView != null;
        if (isAdViewCached) {
            log.debug("Getting AdView #" + id + " from cache");
            boolean loaded = adLoadedFlags.get(id, false);
            if (loaded) {
                if (viewHolder.adView instanceof AdView) {
                    viewHolder.setAdVisible(true);
                } else if (viewHolder.adView instanceof NativeAppInstallAdView) {
                    NativeAppInstallAd ad = installAds.get(id);
                    if (ad != null) {
                        log.debug("... restoring NativeAppInstallAdView");
                        AdMobHelper.populateAppInstallAdView(ad, (NativeAppInstallAdView) viewHolder.adView);
                        viewHolder.setAdVisible(true);
                    }
                } else if (viewHolder.adView instanceof NativeContentAdView) {
                    NativeContentAd ad = contentAds.get(id);
                    if (ad != null) {
                        log.debug("... restoring NativeContentAdView");
                        AdMobHelper.populateContentAdView(ad, (NativeContentAdView) viewHolder.adView);
                        viewHolder.setAdVisible(true);
                    }
                }
            }
        } else {
            log.debug("Creating AdView #" + id);

            // Clears any view left in a recycled container before a new ad is set up for this
            // slot.
            viewHolder.adContainer.removeAllViews();

            if (AdsBase.isNormalBannerEnabled(context)) {
                viewHolder.adView = new AdView(context);
                // The banner is cached before it loads, so a later rebind of the same slot finds
                // it and resumes it instead of loading again.
                adViewCache.put(id, viewHolder.adView);
                ((AdView) viewHolder.adView).setAdUnitId(AdMobHelper.getBannerAdUnitId(context));
                ((AdView) viewHolder.adView).setAdSize(AdMobHelper.bannerAdSize);
            } else if (AdsBase.isNativeBannerEnabled(context)) {
                // Native ads load asynchronously: a view is inflated and cached only inside the
                // listener for whichever kind arrives.
                AdLoader.Builder adLoaderBuilder
                        = new AdLoader.Builder(context, AdMobHelper.getNativeAdUnitId(context));
                adLoaderBuilder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                        // The callback captures this holder and id. The new view goes into the
                        // cache even if the holder has since been rebound, but into the holder
                        // only while it still shows this id's row.
                        installAds.put(id, ad);
                        final View adView = LayoutInflater.from(context)
                                .inflate(R.layout.google__ad_mob__native_ad_advanced__app_install, null);
                        adViewCache.put(id, adView);
                        AdMobHelper.populateAppInstallAdView(ad, (NativeAppInstallAdView) adView);

                        // We move to Install Ads. So need to recycle this object.
                        NativeContentAd contentAd = contentAds.get(id);
                        if (contentAd != null) {
                            contentAd.destroy();
                            contentAds.remove(id);
                        }

                        if (viewHolder.getItemId() == id) {
                            viewHolder.adView = adView;
                            viewHolder.setAdVisible(true);
                        }
                    }
                });
                adLoaderBuilder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd ad) {
                        contentAds.put(id, ad);
                        final View adView = LayoutInflater.from(context)
                                .inflate(R.layout.google__ad_mob__native_ad_advanced__content, null);
                        adViewCache.put(id, adView);
                        AdMobHelper.populateContentAdView(ad, (NativeContentAdView) adView);

                        // We move to Content Ads. So need to recycle this object.
                        NativeAppInstallAd installAd = installAds.get(id);
                        if (installAd != null) {
                            installAd.destroy();
                            installAds.remove(id);
                        }

                        if (viewHolder.getItemId() == id) {
                            viewHolder.adView = adView;
                            viewHolder.setAdVisible(true);
                        }
                    }
                });
                adLoaderBuilder.withNativeAdOptions(AdMobHelper.buildNativeAdOptions());
                adLoaderBuilder.withAdListener(new AdListener() {

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        log.debug("AdMob native ad advanced >> onAdFailedToLoad() >> " + errorCode);
                        // A failed native load only clears the flag, so a cached view for this id
                        // is not shown on a later rebind.
                        adLoadedFlags.remove(id);
                    }

                    @Override
                    public void onAdLoaded() {
                        log.debug("AdMob native ad advanced >> onAdLoaded()");
                        adLoadedFlags.put(id, true);
                    }
                });
                adLoaderBuilder.build().loadAd(adRequest);
            }
        }

        // The listener is set on every bind because destroyAdView clears it on recycle; it keeps
        // the loaded flag and this holder's visibility in step with the banner.
        if (viewHolder.adView instanceof AdView) {
            ((AdView) viewHolder.adView).setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    log.debug("AdMob banner ad >> onAdFailedToLoad() >> " + errorCode);
                    adLoadedFlags.remove(id);
                    viewHolder.setAdVisible(false);
                }

                @Override
                public void onAdLoaded() {
                    log.debug("AdMob banner ad >> onAdLoaded()");
                    adLoadedFlags.put(id, true);
                    viewHolder.setAdVisible(true);
                }
            });
        }

        // A cached banner was paused when its holder was recycled, so it is resumed; only a newly
        // made banner is loaded.
        if (viewHolder.adView instanceof AdView) {
            if (isAdViewCached)
                ((AdView) viewHolder.adView).resume();
            else
                ((AdView) viewHolder.adView).loadAd(adRequest);
        }
    }

    private void bindEpisodeViewHolder(EpisodeViewHolder viewHolder, int position) {
        // Besides giving the id, this call moves the cursor to the row whose columns are read
        // below.
        final long id = getItemId(position);
        String title = cursor.getString(titleColumn);
        // A cursor lacking the subtitle column gives index -1, so the subtitle text is set to
        // null.
        String subtitle = subtitleColumn >= 0
                ? cursor.getString(subtitleColumn)
                : null;
        String imageUri = cursor.getString(imageColumn);
        String uri = cursor.getString(uriColumn);

        viewHolder.titleView.setText(title);
        viewHolder.subtitleView.setText(subtitle);
        if (typeface != null)
            for (TextView textView : new TextView[]{viewHolder.titleView, viewHolder.subtitleView}) {
                Typeface old = textView.getTypeface();
                textView.setTypeface(
                        Typeface.create(typeface, old != null ? old.getStyle() : Typeface.NORMAL));
            }

        // An empty or null image uri shows the bundled podcast icon.
        if (TextUtils.isEmpty(imageUri))
            viewHolder.thumbnailView.setImageResource(R.drawable.ic__podcast);
        else
            viewHolder.thumbnailView.setImageURI(Uri.parse(imageUri));

        // The animated drawable is set and started again on each bind of the playing row; other
        // rows clear the image and hide the indicator.
        if (id == playingId) {
            viewHolder.playingView.setColorFilter(accentColor);
            viewHolder.playingView.setImageResource(R.drawable.ic__anim__music_playing__24dp);
            ((AnimationDrawable) viewHolder.playingView.getDrawable()).start();
            viewHolder.playingView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.playingView.setImageBitmap(null);
            viewHolder.playingView.setVisibility(View.GONE);
        }

        // The id is captured at bind time, and the listener is looked up at click time, so a
        // listener set later takes effect without rebinding.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnEpisodeClickListener listener = getOnEpisodeClickListener();
                if (listener != null)
                    listener.onEpisodeClick(id);
            }
        });
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Banners resume when their row enters the window and pause when it leaves; native views
        // get no such calls here.
        if (holder instanceof AdViewHolder)
            resumeAd((AdViewHolder) holder);
    }

    private void resumeAd(AdViewHolder holder) {
        if (holder.adView instanceof AdView)
            ((AdView) holder.adView).resume();
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof AdViewHolder)
            pauseAd((AdViewHolder) holder);
    }

    private void pauseAd(AdViewHolder holder) {
        if (holder.adView instanceof AdView)
            ((AdView) holder.adView).pause();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof AdViewHolder)
            destroyAdView((AdViewHolder) holder);
    }

    /**
     * Keeps the view alive if the cache still holds it for this id, pausing a banner for reuse.
     * Otherwise the banner, or the slot's native ad, is destroyed.
     */
    private void destroyAdView(AdViewHolder holder) {
        holder.adContainer.removeAllViews();
        final View adView = holder.adView;
        if (adView != null) {
            if (adView instanceof AdView)
                ((AdView) adView).setAdListener(null);
            // The holder's item id is the stable id it was bound with, the same key used by the
            // cache and the sparse arrays.
            final long id = holder.getItemId();
            // A different or missing cache entry means the view was evicted or replaced by a later
            // load, so no later bind will reuse it.
            if (adViewCache.get(id) != adView) {
                log.debug("#onAdViewHolderRecycled() >> destroying #" + id);
                if (adView instanceof AdView) {
                    ((AdView) adView).destroy();
                } else if (adView instanceof NativeAppInstallAdView) {
                    NativeAppInstallAd ad = installAds.get(id);
                    if (ad != null) {
                        ad.destroy();
                        installAds.remove(id);
                    }
                } else if (adView instanceof NativeContentAdView) {
                    NativeContentAd ad = contentAds.get(id);
                    if (ad != null) {
                        ad.destroy();
                        contentAds.remove(id);
                    }
                }
            } else {
                if (adView instanceof AdView) {
                    log.debug("#onAdViewHolderRecycled() >> pausing #" + id);
                    ((AdView) adView).pause();
                }
            }
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        // The ads go with the list: the cached banners and the native ads are destroyed.
        if (showAds) {
            for (View adView : adViewCache.snapshot().values())
                if (adView instanceof AdView) ((AdView) adView).destroy();
            for (int i = 0; i < installAds.size(); i++) installAds.valueAt(i).destroy();
            for (int i = 0; i < contentAds.size(); i++) contentAds.valueAt(i).destroy();
        }
    }

    /**
     * Column indices are looked up by name once per cursor; getColumnIndex gives -1 for a missing
     * column, and only the subtitle read checks for that.
     */
    public synchronized void swapCursor(Cursor cursor) {
        Cursor oldValue = this.cursor;
        this.cursor = cursor;
        if (cursor != null) {
            idColumn = cursor.getColumnIndex("_id");
            titleColumn = cursor.getColumnIndex("title");
            subtitleColumn = cursor.getColumnIndex("_b2ee671a_3df0_4039_a4a0_904cbe163808__podcast_title");
            imageColumn = cursor.getColumnIndex("image_uri");
            uriColumn = cursor.getColumnIndex("uri");
        }
        notifyDataSetChanged();
        // The old cursor is closed only after the new one is installed and only if it differs, so
        // passing the current cursor again does not close it; passing null empties the list.
        if (oldValue != null && oldValue != cursor)
            oldValue.close();
    }

    /**
     * Returns the live cursor, which getItemId repositions during binding.
     */
    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Sets a new {@link OnEpisodeClickListener}.
     *
     * @param value new value.
     */
    public void setOnEpisodeClickListener(OnEpisodeClickListener value) {
        clickListener = value;
    }

    /**
     * @return the current {@link OnEpisodeClickListener}.
     */
    public OnEpisodeClickListener getOnEpisodeClickListener() {
        return clickListener;
    }

    /**
     * Rebinds all rows only when the id changes, so repeated calls with the same id do nothing.
     */
    public void setPlayingId(long id) {
        if (playingId != id) {
            playingId = id;
            notifyDataSetChanged();
        }
    }

    /**
     * Divider rows of the single-column layout; they hold no data and are never bound.
     */
    protected static final class SeparatorViewHolder extends RecyclerView.ViewHolder {

        public SeparatorViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the views of an episode row, looked up once when the holder is created and filled by
     * bindEpisodeViewHolder.
     */
    protected static final class EpisodeViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView, subtitleView;
        public final SimpleDraweeView thumbnailView;
        private final ImageView playingView;

        public EpisodeViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) ViewUtils.findView(itemView,
                    R.id.adapter__podcast_episode__list_item__episode__text__title);
            subtitleView = (TextView) ViewUtils.findView(itemView,
                    R.id.adapter__podcast_episode__list_item__episode__text__sub_title);
            playingView = (ImageView) ViewUtils.findView(itemView,
                    R.id.adapter__podcast_episode__list_item__episode__image__playing_effect);
            thumbnailView = (SimpleDraweeView) ViewUtils.findView(itemView,
                    R.id.adapter__podcast_episode__list_item__episode__image__thumbnail);
        }
    }

}
