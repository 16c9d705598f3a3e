/*
 * Hosts a two-level picker in one container: a list of radio regions, with a region's channel list
 * pushed on top of it. Each child fragment reports to this fragment through a shared Messenger,
 * and the child's request code (0 for regions, 1 for channels) tells the handler which one sent a
 * message. Region and channel clicks are forwarded to messages stored in this fragment's
 * arguments, and soft-keyboard changes toggle the ad container. The last chosen region is kept in
 * the state bundle and in AppSettings, so it can be reopened on first creation and forgotten on
 * Back.
 */
package app.fragments;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.utils.AppSettings;
import bratania.android.fad7.BaseFragment;
import bratania.android.fad7.MessengerProvider;
import offline.radio.mexico.R;

/**
 * Includes {@link RadioRegionsFragment} and {@link RadioChannelsFragment}.
 */
public final class RadioChannelManagerFragment extends AdsFragment implements MessengerProvider<BaseFragment>
{

    private static final String CLASS_NAME = RadioChannelManagerFragment.class.getName();

    /**
     *
     * Name of the extra {@link Long}. The ID of channel clicked.
     */
    public static final String RADIO_CHANNEL_ID = CLASS_NAME + ".RADIO_CHANNEL_ID";

    /**
     * Argument key of the message sent on channel clicks, set through
     * setOnRadioChannelClickedListener.
     */
    private static final String ON_RADIO_CHANNEL_CLICKED_LISTENER = CLASS_NAME + ".ON_RADIO_CHANNEL_CLICKED_LISTENER";

    /**
     *
     * Name of the extra {@link Long}. The ID of the region clicked.
     */
    public static final String RADIO_REGION_ID = CLASS_NAME + ".RADIO_REGION_ID";

    /**
     *
     * Name of the extra {@link CharSequence}. The name of the region clicked.
     */
    public static final String RADIO_REGION_NAME = CLASS_NAME + ".RADIO_REGION_NAME";

    /**
     * Argument key of the message sent on region clicks, set through
     * setOnRadioRegionClickListener.
     */
    private static final String ON_RADIO_REGION_CLICK_LISTENER = CLASS_NAME + ".ON_RADIO_REGION_CLICK_LISTENER";

    /**
     * For both children, what 0 is a click and what 1 a soft-input visibility change; the ads show
     * only when arg1 is 0.
     */
    private final Messenger messenger = new Messenger(new bratania.android.fad7.FragmentMessageHandler() {

        @Override
        public void handleFragmentMessage(BaseFragment f, int requestCode, Message msg)
        {
            super.handleFragmentMessage(f, requestCode, msg);
            switch (requestCode)
            {
                case 0:
                    switch (msg.what)
                    {
                        case 0:
                        {
                            /*
                             * A region was clicked.
                             */
                            long regionId = msg.getData()
                                    .getLong(RadioRegionsFragment.EXTRA_REGION_ID);
                            CharSequence regionName = msg.getData()
                                    .getCharSequence(RadioRegionsFragment.EXTRA_REGION_NAME);
                            // The channel list is pushed before the listener is told, so the
                            // region's channels show even when no listener is set.
                            selectRadioRegion(regionId);

                            Message listener = getMessage(ON_RADIO_REGION_CLICK_LISTENER);
                            if (listener != null)
                            {
                                Bundle b = new Bundle();
                                b.putLong(RADIO_REGION_ID, regionId);
                                b.putCharSequence(RADIO_REGION_NAME, regionName);
                                // setData replaces the message's data with a fresh bundle, so only
                                // the region id and name reach the receiver.
                                listener.setData(b);
                                RadioChannelManagerFragment.this.sendMessage(listener);
                            }
                            break;
                        }
                        case 1:
                            setAdContainerVisible(msg.arg1 == 0);
                            break;
                    }
                    break;
                case 1:
                    switch (msg.what)
                    {
                        case 0:
                            Message listener = getMessage(ON_RADIO_CHANNEL_CLICKED_LISTENER);
                            if (listener != null)
                            {
                                Bundle b = new Bundle();
                                b.putLong(RADIO_CHANNEL_ID,
                                        msg.getData()
                                                .getLong(RadioChannelsFragment.EXTRA_CHANNEL_ID));
                                listener.setData(b);
                                RadioChannelManagerFragment.this.sendMessage(listener);
                            }
                            break;
                        case 1:
                            setAdContainerVisible(msg.arg1 == 0);
                            break;
                    }
                    break;
            }
        }
    });

    /**
     *
     * Sets the {@link Message} sent when a channel is clicked. {@code null} removes it.
     * <p>
     * Its data {@link Bundle} holds {@link #RADIO_CHANNEL_ID}.
     * </p>
     */
    public <T extends RadioChannelManagerFragment> T setOnRadioChannelClickedListener(
            Message l)
    {
        // The message is kept in the fragment arguments, so it persists with them across
        // recreation; the casted return allows chained calls.
        if (l != null)
            getArguments()
                    .putParcelable(ON_RADIO_CHANNEL_CLICKED_LISTENER, l);
        else
            getArguments().remove(ON_RADIO_CHANNEL_CLICKED_LISTENER);
        return (T) this;
    }

    /**
     *
     * Sets the {@link Message} sent when a region is clicked. {@code null} removes it.
     * <p>
     * Its data {@link Bundle} holds {@link #RADIO_REGION_ID} and {@link #RADIO_REGION_NAME}.
     * </p>
     */
    public <T extends RadioChannelManagerFragment> T setOnRadioRegionClickListener(Message l)
    {
        if (l != null)
            getArguments()
                    .putParcelable(ON_RADIO_REGION_CLICK_LISTENER, l);
        else
            getArguments().remove(ON_RADIO_REGION_CLICK_LISTENER);
        return (T) this;
    }

    private static final String LAST_SELECTED_REGION_ID_KEY = CLASS_NAME + ".LAST_SELECTED_RADIO_REGION_ID";

    @Override
    protected Object getStateKey()
    {
        return CLASS_NAME + ".d5df1606-1600-4b8c-9a32-46607cd63e77";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment__radio_channel_manager, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Children are built only on first creation, since a saved state restores the child
        // fragments and their back stack.
        if (savedInstanceState == null)
        {
            // The region list is committed without a back-stack entry, so it stays as the base
            // page that Back returns to.
            RadioRegionsFragment radioRegions = new RadioRegionsFragment()
                    .setOnRegionClickListener(Message.obtain(null, 0))
                    .setRequestCode(0)
                    .setMessengerProviders(new MessengerProvider[]{this});
            radioRegions.getArguments().putParcelable(
                    RadioRegionsFragment.EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, Message.obtain(null, 1));
            // Children get the same ARG_INDEX as this fragment, or -1 when none is set.
            radioRegions.getArguments().putInt(ARG_INDEX, getArguments().getInt(ARG_INDEX, -1));

            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment__radio_channel_manager__sub_fragment, radioRegions)
                    .commit();

            long region_id = getStateBundle().getLong(LAST_SELECTED_REGION_ID_KEY, -1L);
            // -1 marks no region, which onBackPressed stores; any other stored id is removed and
            // then reselected, which pushes its channel list and stores the id again.
            if (region_id != -1L)
            {
                getStateBundle().remove(LAST_SELECTED_REGION_ID_KEY);
                selectRadioRegion(region_id);
            }
        }
    }

    @Override
    public Messenger getMessenger(BaseFragment f)
    {
        return messenger;
    }

    @Override
    public boolean onBackPressed()
    {
        /*
         * When the first tab is current and this fragment is active, forget the last region and pop the child back stack if it
         * has entries. Otherwise, process default.
         */
        android.support.v4.app.FragmentActivity activity = getActivity();
        // An activity without the extra, or a missing activity, gives -1, which never matches tab
        // 0.
        final int currentTabIndex = activity != null ? activity.getIntent()
                .getIntExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.PARENT_ACTIVITY.CURRENT_TAB_INDEX", -1) : -1;
        if (currentTabIndex == 0 && isAdded()
                && !isDetached()
                && !isRemoving()
                && isResumed())
        {
            // The region is forgotten before the stack check, so Back clears it even when there is
            // no channel list to pop.
            AppSettings.setLastWorkingRadioRegionId(getContext(), -1L);
            getStateBundle().putLong(LAST_SELECTED_REGION_ID_KEY, -1L);
            //check the fragments stack
            android.support.v4.app.FragmentManager fm = getChildFragmentManager();
            // Popping returns from the channel list to the region list; with an empty stack Back
            // falls through to default handling.
            if (fm != null && fm.getBackStackEntryCount() > 0)
            {
                fm.popBackStack();
                return true;
            }
        }
        return super
                .onBackPressed();
    }

    private void selectRadioRegion(long regionId)
    {
        // Request code 1 routes this child's messages to the channel branch of the handler, with
        // what 0 for clicks and what 1 for soft input.
        RadioChannelsFragment radioChannels = new RadioChannelsFragment()
                .setRegionId(regionId)
                .setChannelClickMessage(Message.obtain(null, 0))
                .setRequestCode(1)
                .setMessengerProviders(new MessengerProvider[]{this});
        radioChannels.getArguments().putInt(ARG_INDEX, getArguments().getInt(ARG_INDEX, -1));
        radioChannels.getArguments().putParcelable(RadioChannelsFragment.EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, Message.obtain(null, 1));
        // Each selection adds a back-stack entry, so Back removes the channel list and shows the
        // regions again.
        getChildFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.fragment__radio_channel_manager__sub_fragment, radioChannels)
                .commit();
        // The region is saved both in AppSettings and in the state bundle, which onActivityCreated
        // reads to reopen it.
        AppSettings.setLastWorkingRadioRegionId(getContext(), regionId);
        getStateBundle().putLong(LAST_SELECTED_REGION_ID_KEY, regionId);
    }
}
