/*
 * Resolves the user's country once, behind a loading view that the user cannot cancel. A
 * background task returns nothing when a code is already stored. Otherwise it tries
 * TelephonyManager's network country ISO, then a short text answer from a web endpoint, and maps
 * the result to a RadioWebService entry, falling back to the first country. On the main thread the
 * code is stored, the radio channel and podcast updaters are started, and the fragment dismisses
 * itself. onDestroy cancels the task, so none of this happens after destruction.
 */
package app.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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

    private final bratania.android.log.Logger log = App.createLogger("CountryCodeGetterFragment");

    /**
     * Task that gets country code.
     */
    private final class CountryCodeTask extends AsyncTask<Void, Void, RadioWebService.RadioChannel> {

        /**
         * Runs on the worker thread through doInBackground. It returns null only when a code is
         * stored or there is no network, and otherwise returns a country.
         */
        protected RadioWebService.RadioChannel fetchCountryCode(Void... params) {
            // A stored code means nothing to do. Null skips saving and the updater starts, but
            // onCountryResolved still reaches dismiss().
            if (!TextUtils.isEmpty(AppSettings.getCountryCode(getContext())))
                return null;

            String result = null;
            /*
             * Try #getNetworkCountryIso() first
             */
            try {
                // Any failure here, including a missing telephony service, is logged and leaves
                // result null, so the server is tried next.
                TelephonyManager telephonyManager =
                        (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                result = telephonyManager.getNetworkCountryIso();
                log.info("TelephonyManager#getNetworkCountryIso() >> " + result);
            } catch (Throwable e) {
                log.error(e);
            }
            /*
             * Then hit to server.
             */
            if (TextUtils.isEmpty(result)) {
                // With no connection the task also ends with null rather than the default country.
                if (!bratania.android.net.NetworkUtils.isNetworkConnected(getContext()))
                    return null;

                try {
                    HttpURLConnection connection =
                            bratania.android.net.NetworkUtils.openConnection("https://api.example/apis/1/country-code");
                    connection.connect();
                    try {
                        switch (connection.getResponseCode()) {
                            // Only a 200 response is read; any other status leaves result unset
                            // for the lookup below.
                            case 200:
                                InputStream inputStream = connection.getInputStream();

                                // Reading stops once 10 or more characters are held, so at most 19
                                // are kept; for example, reads of 3 and then 10 bytes give 13.
                                final int MAX_SIZE = 10;
                                final byte[] BUFFER = new byte[MAX_SIZE];
                                StringBuilder stringBuilder = new StringBuilder();

                                for (int read; (read = inputStream.read(BUFFER)) >= 0
                                        && stringBuilder.length() < MAX_SIZE; )
                                    if (read > 0)
                                        stringBuilder.append(new String(BUFFER, 0, read));

                                // Surrounding whitespace, such as a trailing newline, is trimmed
                                // before the lookup.
                                result = stringBuilder.toString().trim();

                                break;
                        }
                    } finally {
                        // The connection is closed whatever the status or the outcome of the read.
                        connection.disconnect();
                    }
                } catch (Throwable e) {
                    log.error(e);
                }
            }
            /*
             * Find Country object from result.
             */
            RadioWebService.RadioChannel country = RadioWebService.findCountryByCode(result);
            /*
             * If we still can't find the Country, default it to the first country in the list.
             */
            if (country == null)
                country = RadioWebService.COUNTRIES.get(0);

            // country is the lookup result or, when that is null, the first entry of COUNTRIES, so
            // a stored code is never needed to get here.
            return country;
        }

        protected void onCountryResolved(RadioWebService.RadioChannel result) {
            // Calls AsyncTask's own onPostExecute directly rather than this class's override, so
            // there is no recursion.
            super.onPostExecute(result);
            if (result != null) {
                log.info("Country code: " + result.code);
                AppSettings.setCountryCode(getContext(), result.code);
                // The updaters start only when a country was just resolved, not when one was
                // already stored.
                RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(getContext()).start();
                PodcastUpdaterService.IntentBuilder.newAllPodcastsUpdater(getContext()).start();
            }
            // Dismissed in every outcome, including a null result.
            dismiss();
        }

        //
        // ASYNC TASK's METHODS
        //

        @Override
        protected RadioWebService.RadioChannel doInBackground(Void... params) {
            return fetchCountryCode(params);
        }

        @Override
        protected void onPostExecute(RadioWebService.RadioChannel result) {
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.text__loading);
        // Not cancelable, so the screen stays until the task calls dismiss().
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When shown as a dialog and shouldInflateView declines, the fragment has no content view.
        if (getShowsDialog() && !shouldInflateView(inflater))
            return null;

        contentView = inflater.inflate(R.layout.fragment__country_code_getter, container, false);

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started once per fragment instance; a later onActivityCreated() call while the task exists does not
        // start another.
        if (task == null) {
            task = new CountryCodeTask();
            // THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks rather than
            // queued behind them on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onDestroy() {
        // A cancelled AsyncTask does not deliver onPostExecute, so after this neither the code is
        // stored nor dismiss() is called.
        if (task != null)
            task.cancel(true);
        super.onDestroy();
    }
}
