package bratania.android.fad7;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import bratania.android.broadcast.Broadcasts;

/**
 * Base fragment of the library. It is a plain fragment and, shown with {@link #show(FragmentManager)},
 * an alert dialog built from the options set here (title, message, items, buttons). The options live
 * in the arguments, so a new instance already has an empty arguments bundle.
 *
 * <p>Results go out as {@link Message}s with this fragment in {@link Message#obj}: to the
 * {@linkplain #setMessengerProviders(MessengerProvider[]) messenger providers} when set, otherwise to
 * the first of the target fragment, the parent fragment, the host activity and this fragment that
 * is a {@link MessengerProvider} giving a messenger. A positive button sends what {@code -3}, a
 * negative button what {@code -1}, unless another message was set for it.</p>
 *
 * <p>A subclass's {@code onCreateView()} is also called to build the dialog's content; in a dialog
 * it inflates only when {@link #shouldInflateView(LayoutInflater)} allows it.</p>
 */
public class BaseFragment extends DialogFragment {

    private static final String TAG = BaseFragment.class.getName();

    public static final String ARG_TITLE = TAG + ".TITLE";
    public static final String ARG_MESSAGE = TAG + ".MESSAGE";
    public static final String ARG_POSITIVE_BUTTON = TAG + ".POSITIVE_BUTTON";
    public static final String ARG_NEGATIVE_BUTTON = TAG + ".NEGATIVE_BUTTON";
    public static final String ARG_REQUEST_CODE = TAG + ".REQUEST_CODE";

    /**
     * The checked state of multi-choice items ({@code boolean[]}), kept in the arguments.
     */
    public static final String EXTRA_CHECKED_ITEMS = TAG + ".CHECKED_ITEMS";

    /**
     * The index of the checked single-choice item ({@code int}), kept in the arguments.
     */
    public static final String EXTRA_CHECKED_ITEM = TAG + ".CHECKED_ITEM";

    private static final String ARG_ICON = TAG + ".ICON";
    private static final String ARG_POSITIVE_MESSAGE = TAG + ".POSITIVE_MESSAGE";
    private static final String ARG_NEGATIVE_MESSAGE = TAG + ".NEGATIVE_MESSAGE";
    private static final String ARG_ITEMS = TAG + ".ITEMS";
    private static final String ARG_ITEMS_MESSAGE = TAG + ".ITEMS_MESSAGE";
    private static final String ARG_INSTANCE_ID = TAG + ".INSTANCE_ID";
    private static final String ARG_ON_CREATE_MESSAGE = TAG + ".ON_CREATE_MESSAGE";
    private static final String ARG_ON_DESTROY_MESSAGE = TAG + ".ON_DESTROY_MESSAGE";

    private static final String STATE_BUNDLE_KEY = TAG + ".STATE_BUNDLE";
    private static final String EXTRAS_KEY = TAG + ".EXTRAS";

    private static final int POSITIVE_WHAT = -3;
    private static final int NEGATIVE_WHAT = -1;

    /**
     * State bundles by {@linkplain #getStateKey() key}, shared by the instances that use one key.
     */
    private static final Map<Object, Bundle> STATE_BUNDLES = new HashMap<>();

    private MessengerProvider[] messengerProviders;
    private LayoutInflater dialogInflater;
    private Bundle extras;
    private Context receiverContext;

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveBroadcast(this, intent, intent.getAction(), intent.getData());
        }
    };

    public BaseFragment() {
        final Bundle args = new Bundle();
        initArguments(args);
        setArguments(args);
    }

    /**
     * Creates a fragment whose results carry the request code. A fragment target becomes the
     * target fragment; an activity target is reached as the host.
     */
    public BaseFragment(int requestCode, MessengerProvider<?> target) {
        this();
        getArguments().putInt(ARG_REQUEST_CODE, requestCode);
        if (target instanceof Fragment)
            setTargetFragment((Fragment) target, requestCode);
    }

    /**
     * Puts what the library needs into an arguments bundle built by hand.
     */
    public static void initArguments(Bundle args) {
        if (!args.containsKey(ARG_INSTANCE_ID))
            args.putString(ARG_INSTANCE_ID, UUID.randomUUID().toString());
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseFragment> T init() {
        initArguments(getArguments());
        return (T) this;
    }

    /*
     * DIALOG OPTIONS
     *******************************************************************************************/

    @SuppressWarnings("unchecked")
    public <T extends BaseFragment> T setTitle(int resId) {
        getArguments().putInt(ARG_TITLE, resId);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseFragment> T setTitle(CharSequence title) {
        getArguments().putCharSequence(ARG_TITLE, title);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseFragment> T setMessage(int resId) {
        getArguments().putInt(ARG_MESSAGE, resId);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseFragment> T setIcon(int resId) {
        getArguments().putInt(ARG_ICON, resId);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseFragment> T setPositiveButton(int textResId) {
        getArguments().putInt(ARG_POSITIVE_BUTTON, textResId);
        return (T) this;
    }

    public <T extends BaseFragment> T setPositiveButton(int textResId, Message message) {
        setPositiveMessage(message);
        return setPositiveButton(textResId);
    }

    /**
     * Sets the message the positive button sends in place of what {@code -3}.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseFragment> T setPositiveMessage(Message message) {
        getArguments().putParcelable(ARG_POSITIVE_MESSAGE, message);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseFragment> T setNegativeButton(int textResId) {
        getArguments().putInt(ARG_NEGATIVE_BUTTON, textResId);
        return (T) this;
    }

    public <T extends BaseFragment> T setNegativeButton(int textResId, Message message) {
        getArguments().putParcelable(ARG_NEGATIVE_MESSAGE, message);
        return setNegativeButton(textResId);
    }

    /**
     * Sets OK and Cancel as the buttons, where none are set yet.
     */
    public void setupDefaults() {
        if (!getArguments().containsKey(ARG_POSITIVE_BUTTON))
            setPositiveButton(android.R.string.ok);
        if (!getArguments().containsKey(ARG_NEGATIVE_BUTTON))
            setNegativeButton(android.R.string.cancel);
    }

    /**
     * Single-choice items. A pick is kept under {@link #EXTRA_CHECKED_ITEM} and, when the message
     * is not {@code null}, sends a copy of it with the index in {@link Message#arg1}.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseFragment> T setSingleChoiceItems(CharSequence[] items, int checkedItem, Message message) {
        getArguments().putCharSequenceArray(ARG_ITEMS, items);
        getArguments().remove(EXTRA_CHECKED_ITEMS);
        getArguments().putInt(EXTRA_CHECKED_ITEM, checkedItem);
        getArguments().putParcelable(ARG_ITEMS_MESSAGE, message);
        return (T) this;
    }

    /**
     * Multi-choice items. The ticks are kept under {@link #EXTRA_CHECKED_ITEMS} and, when the
     * message is not {@code null}, each sends a copy of it with the index in {@link Message#arg1}
     * and 1 (ticked) or 0 in {@link Message#arg2}.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseFragment> T setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, Message message) {
        getArguments().putCharSequenceArray(ARG_ITEMS, items);
        getArguments().remove(EXTRA_CHECKED_ITEM);
        getArguments().putBooleanArray(EXTRA_CHECKED_ITEMS,
                checkedItems != null ? checkedItems : new boolean[items.length]);
        getArguments().putParcelable(ARG_ITEMS_MESSAGE, message);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseFragment> T setRequestCode(int requestCode) {
        getArguments().putInt(ARG_REQUEST_CODE, requestCode);
        return (T) this;
    }

    public int getRequestCode() {
        return getArguments().getInt(ARG_REQUEST_CODE, 0);
    }

    /**
     * Sets where the results go, in place of the target/parent/host chain. They are not kept
     * across re-creation.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseFragment> T setMessengerProviders(MessengerProvider[] providers) {
        messengerProviders = providers;
        return (T) this;
    }

    /**
     * Starts the chain of the fragment's own options: the messages it sends when it is created and
     * destroyed.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseFragment> T options() {
        return (T) this;
    }

    /**
     * Sets the message sent (as a result, see the class description) when the fragment is created.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseFragment> T setOnCreateMessage(Message message) {
        getArguments().putParcelable(ARG_ON_CREATE_MESSAGE, message);
        return (T) this;
    }

    /**
     * Sets the message sent when the fragment is destroyed.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseFragment> T setOnDestroyMessage(Message message) {
        getArguments().putParcelable(ARG_ON_DESTROY_MESSAGE, message);
        return (T) this;
    }

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, getClass().getName());
    }

    /**
     * Tells a subclass's {@code onCreateView()} whether to inflate its content while it is shown as
     * a dialog: only for the call that builds the dialog.
     */
    public boolean shouldInflateView(LayoutInflater inflater) {
        return inflater != null && inflater == dialogInflater;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());

        final Object title = args.get(ARG_TITLE);
        if (title instanceof Integer)
            builder.setTitle((Integer) title);
        else if (title instanceof CharSequence)
            builder.setTitle((CharSequence) title);
        if (args.containsKey(ARG_MESSAGE))
            builder.setMessage(args.getInt(ARG_MESSAGE));
        if (args.containsKey(ARG_ICON))
            builder.setIcon(args.getInt(ARG_ICON));

        final CharSequence[] items = args.getCharSequenceArray(ARG_ITEMS);
        if (items != null && args.containsKey(EXTRA_CHECKED_ITEMS)) {
            builder.setMultiChoiceItems(items, args.getBooleanArray(EXTRA_CHECKED_ITEMS),
                    new DialogInterface.OnMultiChoiceClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            getArguments().getBooleanArray(EXTRA_CHECKED_ITEMS)[which] = isChecked;
                            sendItemMessage(which, isChecked ? 1 : 0);
                        }
                    });
        } else if (items != null) {
            builder.setSingleChoiceItems(items, args.getInt(EXTRA_CHECKED_ITEM, -1),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getArguments().putInt(EXTRA_CHECKED_ITEM, which);
                            sendItemMessage(which, 0);
                        }
                    });
        }

        if (args.containsKey(ARG_POSITIVE_BUTTON))
            builder.setPositiveButton(args.getInt(ARG_POSITIVE_BUTTON), buttonListener);
        if (args.containsKey(ARG_NEGATIVE_BUTTON))
            builder.setNegativeButton(args.getInt(ARG_NEGATIVE_BUTTON), buttonListener);

        // The subclass's content goes into the dialog; the framework's own onCreateView() call
        // that follows then gets null, so the alert's layout stays.
        dialogInflater = LayoutInflater.from(builder.getContext());
        final View view;
        try {
            view = onCreateView(dialogInflater, null, savedInstanceState);
        } finally {
            dialogInflater = null;
        }
        if (view != null) {
            builder.setView(view);
            onViewCreated(view, savedInstanceState);
        }

        return builder.create();
    }

    private final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            final boolean positive = which == DialogInterface.BUTTON_POSITIVE;
            final Message message = getMessage(positive ? ARG_POSITIVE_MESSAGE : ARG_NEGATIVE_MESSAGE);
            sendMessage(message != null ? message : Message.obtain(null, positive ? POSITIVE_WHAT : NEGATIVE_WHAT));
        }
    };

    private void sendItemMessage(int which, int arg2) {
        final Message message = getMessage(ARG_ITEMS_MESSAGE);
        if (message != null) {
            message.arg1 = which;
            message.arg2 = arg2;
            sendMessage(message);
        }
    }

    /*
     * RESULTS
     *******************************************************************************************/

    /**
     * Gets a copy of the message kept in the arguments under the key.
     *
     * @return the copy, or {@code null} if there is none.
     */
    public Message getMessage(String key) {
        final Message message = getArguments().getParcelable(key);
        return message != null ? Message.obtain(message) : null;
    }

    /**
     * Sends the message kept in the arguments under the key, if there is one.
     */
    public void notifyListener(String key) {
        final Message message = getMessage(key);
        if (message != null)
            sendMessage(message);
    }

    /**
     * Sends the message kept in the arguments under the key, if there is one, with {@code arg1}.
     */
    public void notifyListener(String key, int arg1) {
        final Message message = getMessage(key);
        if (message != null) {
            message.arg1 = arg1;
            sendMessage(message);
        }
    }

    /**
     * Sends a result message (see the class description); {@link Message#obj} is set to this
     * fragment.
     */
    @SuppressWarnings("unchecked")
    public void sendMessage(Message message) {
        message.obj = this;

        if (messengerProviders != null) {
            for (MessengerProvider provider : messengerProviders)
                send(provider != null ? provider.getMessenger(this) : null, message);
            return;
        }

        for (Object candidate : new Object[]{getTargetFragment(), getParentFragment(), getActivity(), this}) {
            if (candidate instanceof MessengerProvider) {
                final Messenger messenger = ((MessengerProvider) candidate).getMessenger(this);
                if (messenger != null) {
                    send(messenger, message);
                    return;
                }
            }
        }
    }

    private static void send(Messenger messenger, Message message) {
        if (messenger == null)
            return;
        try {
            messenger.send(Message.obtain(message));
        } catch (RemoteException e) {
            Log.e("FAD7_F5F48CCD_39.2.0", e.getMessage(), e);
        }
    }

    /**
     * Overridden by result pickers: the value picked for {@code which}.
     */
    public long getSelectedTime(int which) {
        return 0L;
    }

    /**
     * Sets the host activity's result and finishes it.
     */
    public void setResult(int resultCode, Intent data) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(resultCode, data);
            activity.finish();
        }
    }

    /**
     * Finishes the host activity.
     */
    public void finishActivity() {
        final Activity activity = getActivity();
        if (activity != null)
            activity.finish();
    }

    /*
     * STATE, BROADCASTS, BACK
     *******************************************************************************************/

    /**
     * The key of the {@linkplain #getStateBundle() state bundle}; by default one of its own for each
     * fragment, kept in the arguments.
     */
    protected Object getStateKey() {
        return getArguments().getString(ARG_INSTANCE_ID);
    }

    /**
     * A bundle kept under {@link #getStateKey()} across re-creation, for the whole process and in
     * the saved instance state.
     */
    public Bundle getStateBundle() {
        synchronized (STATE_BUNDLES) {
            final Object key = getStateKey();
            Bundle result = STATE_BUNDLES.get(key);
            if (result == null)
                STATE_BUNDLES.put(key, result = new Bundle());
            return result;
        }
    }

    /**
     * A working bundle of this fragment, kept in its saved instance state.
     */
    public Bundle getExtras() {
        if (extras == null)
            extras = new Bundle();
        return extras;
    }

    /**
     * Overridden to receive internal {@linkplain Broadcasts broadcasts} while the fragment lives.
     *
     * @return the filter, or {@code null} to receive none.
     */
    protected IntentFilter createIntentFilter() {
        return null;
    }

    /**
     * Called for each broadcast that matches {@link #createIntentFilter()}.
     */
    protected void onReceiveBroadcast(BroadcastReceiver receiver, Intent intent, String action, Uri data) {
    }

    /**
     * Called when the host offers the back key to its fragments.
     *
     * @return {@code true} if this fragment used it.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initArguments(getArguments());

        if (savedInstanceState != null) {
            extras = savedInstanceState.getBundle(EXTRAS_KEY);
            final Bundle state = savedInstanceState.getBundle(STATE_BUNDLE_KEY);
            if (state != null)
                synchronized (STATE_BUNDLES) {
                    if (!STATE_BUNDLES.containsKey(getStateKey()))
                        STATE_BUNDLES.put(getStateKey(), state);
                }
        }

        final IntentFilter filter = createIntentFilter();
        if (filter != null) {
            receiverContext = getContext();
            Broadcasts.registerReceiver(receiverContext, broadcastReceiver, filter);
        }
        notifyListener(ARG_ON_CREATE_MESSAGE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (extras != null)
            outState.putBundle(EXTRAS_KEY, extras);
        synchronized (STATE_BUNDLES) {
            final Bundle state = STATE_BUNDLES.get(getStateKey());
            if (state != null)
                outState.putBundle(STATE_BUNDLE_KEY, state);
        }
    }

    @Override
    public void onDestroy() {
        notifyListener(ARG_ON_DESTROY_MESSAGE);
        if (receiverContext != null) {
            receiverContext.unregisterReceiver(broadcastReceiver);
            receiverContext = null;
        }

        super.onDestroy();
    }
}
