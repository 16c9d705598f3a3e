/*
 * Sets up process-wide libraries when the application starts: Facebook if a resource flag enables
 * it, then Fresco, AdMob when it has an app id, and StartApp with its splash disabled. Multidex is
 * installed earlier, when the base context is attached. createLogger builds loggers that share one
 * fixed tag and differ by a per-caller suffix.
 */
package app;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.ads2.AdMobHelper;
import app.ads2.StartAppHelper;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.ads.MobileAds;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import bratania.android.log.Logger;

import offline.radio.mexico.R;

public final class App extends Application {
    public static Logger createLogger(String tagSuffix) {
        return new Logger("RUY_D78354A2_2", tagSuffix);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (getResources().getBoolean(R.bool.facebook_sdk__enabled)) {
            // Below API 15 the Facebook setup is skipped, even if the flag is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                FacebookSdk.setApplicationId(getString(R.string.facebook_sdk__app_id));
                FacebookSdk.sdkInitialize(getApplicationContext());

                AppEventsLogger.activateApp(App.this);
            }
        }

        Fresco.initialize(getApplicationContext());

        if (AdMobHelper.SDK_SUPPORTS_ADS) {
            final String appId = AdMobHelper.getAppId(this);
            // An empty or null app id leaves MobileAds uninitialized.
            if (!TextUtils.isEmpty(appId)) {
                MobileAds.initialize(getApplicationContext(), appId);
            }
        }

        // Initialize StartApp.
        StartAppSDK.init(this, StartAppHelper.getStartAppId(this), false);
        // Disable splash screen.
        StartAppAd.disableSplash();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // This runs in attachBaseContext, so secondary dex files can be loaded before onCreate and
        // its SDK setup.
        android.support.multidex.MultiDex.install(this);
    }
}
