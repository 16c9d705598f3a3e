package app.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.os.AsyncTaskCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.App;
import app.services.PodcastUpdaterService;
import app.services.RadioChannelsUpdaterService;
import app.services.RadioWebService;
import app.utils.AppSettings;

import java.io.InputStream;
import java.net.HttpURLConnection;

import offline.radio.mexico.R;

/**
 * This fragment is to get country code.
 */
public final class CountryCodeGetterFragment extends BaseFragment {

    private static final String TAG = CountryCodeGetterFragment.class.getName();

    private final bratania.android.b.a_2 log = App.createLogger("CountryCodeGetterFragment");

    /**
     * Task that gets country code.
     */
    private final class CountryCodeTask extends AsyncTask<Void, Void, RadioWebService.Country> {

        /**
         * Resolution order is stored code, then network country, then server, then the first entry
         * of RadioWebService.COUNTRIES.
         */
        protected RadioWebService.Country fetchCountryCode(Void... params) {
            // A stored code means nothing to do. Null skips saving and the updater starts, but
            // onCountryResolved still reaches b().
            if (!TextUtils.isEmpty(AppSettings.getCountryCode(o())))
                return null;

            String result = null;
            /*
             * Try #getNetworkCountryIso() first
             */
            try {
                TelephonyManager telephonyManager =
                        (TelephonyManager) o().getSystemService(Context.TELEPHONY_SERVICE);
                // The network country needs no request, so it is tried first; an empty value falls
                // through to the server.
                result = telephonyManager.getNetworkCountryIso();
                log.a("TelephonyManager#getNetworkCountryIso() >> " + result);
            } catch (Throwable e) {
                log.b(e);
            }
            /*
             * Then hit to server.
             */
            if (TextUtils.isEmpty(result)) {
                // When this check fails there is no other source left, and null is returned.
                if (!bratania.android.d.a_2.a(o()))
                    return null;

                try {
                    HttpURLConnection connection =
                            bratania.android.d.a_2.a("https://api.example/apis/1/country-code");
                    connection.connect();
                    try {
                        // Any status other than 200 leaves the result empty, which ends in the
                        // default country.
                        switch (connection.getResponseCode()) {
                            case 200:
                                InputStream inputStream = connection.getInputStream();

                                final int MAX_SIZE = 10;
                                final byte[] BUFFER = new byte[MAX_SIZE];
                                StringBuilder stringBuilder = new StringBuilder();

                                // Reads in chunks of up to 10 bytes and stops once 10 or more
                                // characters are held, so one chunk can push the total to 19.
                                // Zero-byte reads append nothing.
                                for (int read; (read = inputStream.read(BUFFER)) >= 0
                                        && stringBuilder.length() < MAX_SIZE; )
                                    if (read > 0)
                                        stringBuilder.append(new String(BUFFER, 0, read));

                                result = stringBuilder.toString().trim();

                                break;
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (Throwable e) {
                    log.b(e);
                }
            }
            /*
             * Find Country object from result.
             */
            RadioWebService.Country country = RadioWebService.findCountry(result);
            /*
             * If we still can't find the Country, default it to the first country in the list.
             */
            if (country == null)
                country = RadioWebService.COUNTRIES.get(0);

            return country;
        }

        protected void onCountryResolved(RadioWebService.Country result) {
            super.onPostExecute(result);
            if (result != null) {
                log.a("Country code: " + result.countryCode);
                AppSettings.setCountryCode(o(), result.countryCode);
                RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(o()).start();
                PodcastUpdaterService.IntentBuilder.newAllPodcastsUpdater(o()).start();
            }
            b();
        }

        //
        // ASYNC TASK's METHODS
        //

        @Override
        protected RadioWebService.Country doInBackground(Void... params) {
            return fetchCountryCode(params);
        }

        @Override
        protected void onPostExecute(RadioWebService.Country result) {
            onCountryResolved(result);
        }
    }

    //
    // REFERENCES
    //

    private CountryCodeTask task;

    //
    // VIEWS
    //

    private View contentView;

    //
    // OVERRIDES
    //

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        g(R.string.text__loading);
        q(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (e() && !a(inflater))
            return null;

        contentView = inflater.inflate(R.layout.fragment__country_code_getter, container, false);

        return contentView;
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        // Started once per fragment instance; a later d() call while the task exists does not
        // start another.
        if (task == null) {
            task = new CountryCodeTask();
            AsyncTaskCompat.executeParallel(task, new Void[0]);
        }
    }

    @Override
    public void F() {
        // A cancelled AsyncTask does not deliver onPostExecute, so after this neither the code is
        // stored nor b() is called.
        if (task != null)
            task.cancel(true);
        super.F();
    }
}
