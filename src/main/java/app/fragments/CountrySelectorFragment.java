/*
 * Lets the user pick one country from a grid and, on the done action, makes it the app's country.
 * CountryAdapter is built in onActivityCreated from a sorted copy of RadioWebService.COUNTRIES. It
 * preselects the country whose code is stored in AppSettings and keeps the current selection. Each
 * selection change rebuilds the options menu, so the done item is enabled only while a country is
 * selected. When done finds a country that differs from the stored one, it pauses playback, stores
 * the new code and queues deletes on the channel, channel URL and region tables, followed by the
 * region and podcast updaters.
 */
package app.fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.providers.RadioChannelsProvider;
import app.services.PodcastUpdaterService;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.services.RadioWebService;
import app.utils.AppSettings;

import bratania.android.simpleprovider.services.CPOExecutor;

import offline.radio.mexico.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class CountrySelectorFragment extends bratania.android.fad7.fragment.GridRecyclerViewFragment
{

    private static final String TAG = CountrySelectorFragment.class.getName();

    /**
     * Null until onActivityCreated runs, which is why onCreateOptionsMenu checks it before asking
     * for a selection; it also backs onOptionsItemSelected, which reads it without a null check.
     */
    private CountryAdapter countryAdapter;

    public CountrySelectorFragment()
    {
        super();
    }//CountrySelectorFragment()

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Without this flag the framework never calls onCreateOptionsMenu, and the done item would
        // not appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }//onCreate()

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment__country_selector, menu);
        // Reevaluated each time the menu is rebuilt. It is already enabled on first display when
        // the stored country code matched a country, because the adapter preselects that one.
        menu.findItem(R.id.action__done).setEnabled(countryAdapter != null && countryAdapter.getSelectedCountry() != null);
    }//onCreateOptionsMenu()

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action__done:
                /*
                 * Sets selected country to settings, and performs necessary re-loading
                 * things in radio channels database.
                 */
                try
                {
                    // The stored code is compared case-insensitively with the selection. For
                    // example, stored "mx" and a selected code "MX" count as equal, so nothing is
                    // reloaded, but the result below is still set.
                    String currentCountry = AppSettings.getCountryCode(getContext());
                    RadioWebService.RadioChannel selectedCountry = countryAdapter.getSelectedCountry();
                    if (selectedCountry != null
                            && !selectedCountry.code.equalsIgnoreCase(currentCountry))
                    {
                        // Playback is paused before the channel rows it plays from are deleted in
                        // the batch below.
                        RadioChannelPlayerService.PlayerIntentBuilder
                                .pausePlayer(getContext())
                                .start();

                        // The new code is written to settings before the batch is queued, so it is
                        // already stored when the queued updaters are started.
                        AppSettings.setCountryCode(getContext(), selectedCountry.code);

                        Uri uri = bratania.android.simpleprovider.SimpleProviderUtils.getContentUri(getContext(), RadioChannelsProvider.class,
                                RadioChannelsProvider.RadioChannelTable.class);
                        // One executor call carries three deletes: radio channels, channel URLs
                        // and regions. It also carries two pending intents for the all-regions and
                        // all-podcasts updaters. Request code 0 with FLAG_CANCEL_CURRENT replaces
                        // any earlier pending intent built from the same intent and code.
                        CPOExecutor.IntentBuilder.newInstance(getContext(), null, uri.getAuthority())
                                .addOperation(bratania.android.simpleprovider.utils.OperationBuilders.newDelete(uri).build(),
                                        bratania.android.simpleprovider.utils.OperationBuilders.newDelete(bratania.android.simpleprovider.SimpleProviderUtils.getContentUri(getContext(),
                                                RadioChannelsProvider.class, RadioChannelsProvider.ChannelUrlTable.class)).build(),
                                        bratania.android.simpleprovider.utils.OperationBuilders.newDelete(bratania.android.simpleprovider.SimpleProviderUtils.getContentUri(getContext(),
                                                RadioChannelsProvider.class, RadioChannelsProvider.RegionTable.class)).build())
                                .addPostPendingIntents(
                                        RadioChannelsUpdaterService.IntentBuilder
                                                .newAllRegionsUpdater(getContext())
                                                .buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT),
                                        PodcastUpdaterService.IntentBuilder
                                                .newAllPodcastsUpdater(getContext())
                                                .buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT))
                                .startService();
                    }
                }
                finally
                {
                    // Runs in finally, so the caller gets RESULT_OK even when the country is
                    // unchanged or a step above throws.
                    setResult(Activity.RESULT_OK, null);
                }
                // Returning true marks the done item as consumed; any other item falls through to
                // false, so other handlers can process it.
                return true;
        }
        return false;
    }//onOptionsItemSelected()

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Built here and not in the field initializer, because the adapter constructor calls
        // getString and getContext, which need the fragment attached to an activity.
        countryAdapter = new CountryAdapter();
        setAdapter(countryAdapter);
    }//onActivityCreated()

    private final class CountryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {

        /**
         * The list is a copy, so sorting leaves COUNTRIES in its order. The Country objects are
         * shared, though, so the name written below lands on the shared instances.
         */
        private final List<RadioWebService.RadioChannel> countries = new ArrayList<>(RadioWebService.COUNTRIES);
        /**
         * The row currently checked. It is null when no country is selected, which keeps the done
         * item disabled.
         */
        private RadioWebService.RadioChannel selectedCountry;

        public CountryAdapter()
        {
            super();

            for (RadioWebService.RadioChannel country : countries)
            {
                // Resolves each display name from its string resource in the current locale before
                // sorting, so the order follows the names the user sees.
                country.name = CountrySelectorFragment.this.getString(country.nameResId);
            }//for

            final Collator collator = Collator.getInstance();
            Collections.sort(countries, new Comparator<RadioWebService.RadioChannel>()
            {
                @Override
                public int compare(RadioWebService.RadioChannel lhs, RadioWebService.RadioChannel rhs)
                {
                    // Null names sort first, and two nulls are equal. Otherwise the locale
                    // Collator decides, so "México" sorts before "Mongolia"; plain String order
                    // would put it after, because 'é' has a higher code point than 'o'.
                    return lhs.name == null && rhs.name == null ? 0 :
                            lhs.name == null ? -1 : rhs.name == null ? 1
                                    : collator.compare(lhs.name, rhs.name);
                }//compare()
            });

            // Preselects the country stored in settings, so the dialog opens with the current
            // choice checked.
            selectedCountry = RadioWebService.findCountryByCode(AppSettings.getCountryCode(CountrySelectorFragment.this.getContext()));
        }//CountryAdapter()

        @Override
        public int getItemCount()
        {
            return countries.size();
        }//getItemCount()

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment__country_selector__list_item__country, parent, false);
            return new CountryViewHolder(v);
        }//onCreateViewHolder()

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            if (holder instanceof CountryViewHolder) bindCountry((CountryViewHolder) holder, position);
        }//onBindViewHolder()

        private void bindCountry(final CountryViewHolder holder, int position)
        {
            final RadioWebService.RadioChannel country = countries.get(position);
            holder.flagImage.setImageResource(country.flagResId);
            holder.nameText.setText(country.name);
            // The listener is cleared first, so setting the checked state of a recycled row does
            // not fire the listener left from its previous binding.
            holder.selectionButton.setOnCheckedChangeListener(null);
            holder.selectionButton.setChecked(country.equals(selectedCountry));
            holder.selectionButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Toggling the radio button is routed through the row's click handler, so both
                    // paths share one selection rule.
                    holder.itemView.performClick();
                }//onCheckedChanged()
            });
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Clicking the row that is already selected does nothing, which avoids
                    // needless rebinding and menu rebuilding.
                    if (!country.equals(selectedCountry))
                    {
                        selectedCountry = country;
                        // Rebinds every row, so the previously checked radio button is cleared
                        // along with checking the new one.
                        CountryAdapter.this.notifyDataSetChanged();
                        // Forces onCreateOptionsMenu to run again, which enables the done item now
                        // that a selection exists.
                        CountrySelectorFragment.this.getActivity().supportInvalidateOptionsMenu();
                    }//if
                }//onClick()
            });
        }//bindCountry()

        public RadioWebService.RadioChannel getSelectedCountry()
        {
            return selectedCountry;
        }//getSelectedCountry()

        public final class CountryViewHolder extends RecyclerView.ViewHolder
        {

            public final ImageView flagImage;

            public final TextView nameText;

            public final CompoundButton selectionButton;

            public CountryViewHolder(View v)
            {
                super(v);
                flagImage = (ImageView) bratania.android.fad7.utils.ViewUtils.findView(v, R.id.image__flag);
                nameText = (TextView) bratania.android.fad7.utils.ViewUtils.findView(v, R.id.text__name);
                selectionButton = (CompoundButton) bratania.android.fad7.utils.ViewUtils.findView(v, R.id.radio_button__checked);
            }//CountryViewHolder()

        }//CountryViewHolder

    }//CountryAdapter

}//CountrySelectorFragment
