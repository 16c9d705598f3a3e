/*
 * Checks that AdMobHelper and StartAppHelper read their ids from string resources and return the
 * matching default resource when a value does not fit. withString wraps the app context so one
 * string resource yields a chosen value, which lets each case be tried without touching the real
 * resources.
 */
package app.ads2;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import offline.radio.mexico.R;

@RunWith(RobolectricTestRunner.class)
public class AdsHelpersTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The app's context, but with one string resource giving another value. */
    private Context withString(final int id, final String value) {
        final Resources res = app.getResources();
        // Shares the app's assets, metrics and configuration and overrides only getString(int);
        // Context.getString goes through getResources, so the helpers see the patched value.
        final Resources patched = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int resId) {
                return resId == id ? value : super.getString(resId);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return patched;
            }
        };
    }

    @Test
    public void adMobIdsFallBackToTheDefaultWhenTheResourceDoesNotMatch() {
        // The shipped app id passes through; a slash-separated app id falls back, a slash banner
        // id is kept while a tilde one falls back, and an empty rewarded id falls back.
        assertEquals(app.getString(R.string.google__ad_mob__app_id), AdMobHelper.getAppId(app));
        assertEquals(app.getString(R.string.google__ad_mob__default__app_id),
                AdMobHelper.getAppId(withString(R.string.google__ad_mob__app_id, "ca-app-pub-123/456")));
        assertEquals("ca-app-pub-9/8", AdMobHelper.getBannerAdUnitId(withString(R.string.google__ad_mob__banner_ad_unit_id, "ca-app-pub-9/8")));
        assertEquals(app.getString(R.string.google__ad_mob__default__banner_ad_unit_id),
                AdMobHelper.getBannerAdUnitId(withString(R.string.google__ad_mob__banner_ad_unit_id, "ca-app-pub-9~8")));
        assertEquals(app.getString(R.string.google__ad_mob__default__rewarded_video_ad_unit_id),
                AdMobHelper.getRewardedAdUnitId(withString(R.string.google__ad_mob__rewarded_video_ad_unit_id, "")));
    }

    @Test
    public void startAppIdMustBeDigitsOnly() {
        // A value made only of digits is kept, while "ab12" falls back to the default id.
        assertEquals("12345", StartAppHelper.getStartAppId(withString(R.string.ads__start_app__app_id, "12345")));
        assertEquals(app.getString(R.string.ads__start_app__default__app_id),
                StartAppHelper.getStartAppId(withString(R.string.ads__start_app__app_id, "ab12")));
    }
}
