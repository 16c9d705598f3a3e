/*
 * A frame layout that inflates a native banner layout and fills its image, title and description
 * from a bound ad, hiding any part whose data is empty. Clicks on this view are forwarded to the
 * bound ad through an internal listener, and setOnClickListener is locked so callers cannot
 * replace that listener. bindAd sends an impression to the ad on each bind with a non-null ad, and
 * returns this view cast to the caller's chosen type so calls can be chained.
 */
package app.widgets;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.startapp.android.publish.ads.nativead.NativeAdDetails;

import bratania.android.fad7.utils.ViewUtils;

import offline.radio.mexico.R;

public final class NativeAdView extends FrameLayout {

    @SuppressWarnings("unused")
    private static final String TAG = NativeAdView.class.getName();

    private NativeAdDetails nativeAd;

    private SimpleDraweeView imageView;

    private TextView titleView;

    private TextView descriptionView;

    /**
     * This is the only listener the class installs. It ignores clicks from a view whose id differs
     * from this view's id, and does nothing while no ad is bound or after null was bound.
     */
    private final OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == NativeAdView.this.getId() && nativeAd != null)
                nativeAd.sendClick(getContext());
        }

    };

    public NativeAdView(Context context) {
        super(context);

        initViews();
    }

    @Override
    public final void setOnClickListener(final OnClickListener l) {
        // initViews calls super.setOnClickListener directly, so this check only guards outside
        // callers. Any listener other than the internal instance, including null, throws.
        if (l == clickListener)
            super.setOnClickListener(l);
        else
            throw new UnsupportedOperationException("#setOnClickListener() is not supported");
    }

    private final void initViews() {
        // Passing true for attachToRoot makes the inflated views children of this frame, so the
        // lookups below search this view.
        LayoutInflater.from(getContext()).inflate(R.layout.start_app__native_banner, this, true);

        // Skips the view lookups and the click wiring when the view is rendered in a layout
        // editor.
        if (!isInEditMode()) {
            imageView = (SimpleDraweeView) ViewUtils.findView(this, R.id.image);
            titleView = (TextView) ViewUtils.findView(this, R.id.text__title);
            descriptionView = (TextView) ViewUtils.findView(this, R.id.text__description);

            super.setOnClickListener(clickListener);
        }
    }

    /**
     * Passing null clears the image and hides all three views. Otherwise each view is shown only
     * when its URL or text is non-empty. The return is an unchecked cast to whatever T the caller
     * infers, so a mismatched T fails with ClassCastException at the caller's assignment.
     */
    public final <T extends NativeAdView> T bindAd(NativeAdDetails ad) {
        nativeAd = ad;

        if (nativeAd == null) {
            imageView.setImageBitmap(null);
            for (View v : new View[]{imageView, titleView, descriptionView})
                v.setVisibility(GONE);

        } else {
            String imageUrl = nativeAd.getImageUrl();
            // Falls back to the secondary URL only when the primary is null or empty, since
            // TextUtils.isEmpty treats both cases alike.
            if (TextUtils.isEmpty(imageUrl)) {
                imageUrl = nativeAd.getSecondaryImageUrl();
            }
            if (TextUtils.isEmpty(imageUrl)) {
                // Clears the bitmap before hiding the view, so an image from a previously bound ad
                // does not linger.
                imageView.setImageBitmap(null);
                imageView.setVisibility(GONE);
            } else {
                imageView.setVisibility(VISIBLE);
                imageView.setImageURI(Uri.parse(imageUrl));
            }

            String title = nativeAd.getTitle();
            if (TextUtils.isEmpty(title)) {
                titleView.setVisibility(GONE);
            } else {
                titleView.setText(title);
                titleView.setVisibility(VISIBLE);
            }

            String description = nativeAd.getDescription();
            if (TextUtils.isEmpty(description)) {
                descriptionView.setVisibility(GONE);
            } else {
                descriptionView.setText(description);
                descriptionView.setVisibility(VISIBLE);
            }

            // Runs on every bind with a non-null ad, so binding the same ad twice sends two
            // impressions.
            nativeAd.sendImpression(getContext());
        }

        //noinspection unchecked
        return (T) this;
    }

}
