/*
 * Row holder for an ad slot. It finds the row's container once and places the view assigned to
 * adView into it, or empties it.
 */
package app.ads;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import bratania.android.fad7.utils.ViewUtils;

import offline.radio.mexico.R;

public final class AdViewHolder extends RecyclerView.ViewHolder {
    public final ViewGroup adContainer;
    public View adView;

    public AdViewHolder(View view) {
        super(view);

        adContainer = (ViewGroup) ViewUtils.findView(view, R.id.ad_view_container);
    }

    /**
     * Clears the container first, so a view is not added twice. With visible false or no adView,
     * the slot stays empty. A shown view keeps its own size and is centred horizontally.
     */
    public void setAdVisible(boolean visible) {
        adContainer.removeAllViews();
        if (visible && adView != null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            adContainer.addView(adView, layoutParams);
        }
    }
}
