/*
 * Decides which banner kind is enabled by comparing the default banner integer resource with the
 * normal or the native one through ResourceUtils. Both ad helper classes inherit these checks.
 */
package app.ads2;

import android.content.Context;

import bratania.android.util.ResourceUtils;

import offline.radio.mexico.R;

public class AdsBase {

    public static boolean isNormalBannerEnabled(final Context context) {
        return ResourceUtils.areIntegersEqual(context, R.integer.ads__banner__default, R.integer.ads__banner__normal);
    }

    public static boolean isNativeBannerEnabled(final Context context) {
        return ResourceUtils.areIntegersEqual(context, R.integer.ads__banner__default, R.integer.ads__banner__native);
    }
}
