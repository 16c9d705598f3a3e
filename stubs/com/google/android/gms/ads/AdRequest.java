package com.google.android.gms.ads;

/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served here: an ad request; the test devices it names are matched against this device's hashed id.
 */

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class AdRequest {

    private final Set<String> testDevices;

    private AdRequest(Set<String> testDevices) {
        this.testDevices = testDevices;
    }

    /**
     * Whether the MD5 of this device's ANDROID_ID, in upper-case hex, is one of the test devices.
     */
    public boolean isTestDevice(Context context) {
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) return false;
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(androidId.getBytes("UTF-8"));
            return testDevices.contains(String.format(Locale.US, "%032X", new BigInteger(1, digest)));
        } catch (Exception e) {
            return false;
        }
    }

    public static final class Builder {

        private final Set<String> testDevices = new HashSet<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new HashSet<>(testDevices));
        }
    }
}
