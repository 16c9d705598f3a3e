package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bratania.android.fad7.utils.ViewUtils;

import offline.radio.mexico.R;

/**
 * A simple information screen with optional background, title, image and description.
 */
public final class SimpleInfoFragment extends BaseFragment {

    private static final String TAG = SimpleInfoFragment.class.getName();

    /**
     * The argument should be the background drawable's resource ID.
     */
    public static final String ARG_BACKGROUND_DRAWABLE_ID = TAG + ".BACKGROUND_DRAWABLE_ID";

    /**
     * The argument should be the title text.
     * The fragment accepts both an integer (resource id) and a string/charsequence.
     */
    public static final String ARG_TITLE_TEXT = TAG + ".TITLE_TEXT";

    /**
     * The argument should be the image's resource ID.
     */
    public static final String ARG_IMAGE_DRAWABLE_ID = TAG + ".IMAGE_DRAWABLE_ID";

    /**
     * The argument should be the description text.
     * The fragment accepts both an integer (resource id) and a string/charsequence.
     */
    public static final String ARG_DESCRIPTION_TEXT = TAG + ".DESCRIPTION_TEXT";

    private TextView titleView, descriptionView;
    private ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = null;
        // As a dialog without inflated content, this returns null and the views stay unset. The
        // framework then skips onViewCreated.
        if (!getShowsDialog() || shouldInflateView(inflater)) {
            result = inflater.inflate(R.layout.fragment__simple_info, container, false);
            titleView = (TextView) ViewUtils.findView(result, R.id.fragment__simple_info__text__title);
            descriptionView = (TextView) ViewUtils.findView(result, R.id.fragment__simple_info__text__description);
            imageView = (ImageView) ViewUtils.findView(result, R.id.fragment__simple_info__image);
        }//if

        return result;
    }//onCreateView()

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments must be set before this point. getInt gives 0 when the key is absent, so only
        // a positive id changes the background.
        int resId = getArguments().getInt(ARG_BACKGROUND_DRAWABLE_ID);
        if (resId > 0)
            view.setBackgroundResource(resId);

        // An Integer is treated as a string resource id. Any other value must be a CharSequence,
        // or the cast throws. An absent title removes the view.
        Object obj = getArguments().get(ARG_TITLE_TEXT);
        if (obj == null) titleView.setVisibility(View.GONE);
        else {
            if (obj instanceof Integer) obj = getString((int) obj);
            titleView.setText((CharSequence) obj);
            titleView.setVisibility(View.VISIBLE);
        }//if

        resId = getArguments().getInt(ARG_IMAGE_DRAWABLE_ID);
        if (resId > 0) {
            imageView.setImageResource(resId);
            imageView.setVisibility(View.VISIBLE);
        } else imageView.setVisibility(View.INVISIBLE);

        obj = getArguments().get(ARG_DESCRIPTION_TEXT);
        if (obj == null) descriptionView.setVisibility(View.GONE);
        else {
            if (obj instanceof Integer) obj = getString((int) obj);
            descriptionView.setText((CharSequence) obj);
            descriptionView.setVisibility(View.VISIBLE);
        }//if
    }//onViewCreated()
}
