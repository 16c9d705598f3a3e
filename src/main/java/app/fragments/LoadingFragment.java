package app.fragments;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.App;

import offline.radio.mexico.R;

/**
 * Shows a loading screen.
 * <p>
 * If you provide the wake lock service class
 * ({@link #newInstance(android.support.v4.app.FragmentManager, CharSequence, Class)}), the fragment binds to
 * that service and tries to close itself when the service reports {@code -1}.
 * </p>
 */
public final class LoadingFragment extends BaseFragment implements ServiceConnection
{

    private static final String TAG = LoadingFragment.class.getName();

    public static final String EXTRA_MESSAGE = TAG + ".MESSAGE";
    public static final String EXTRA_WAKE_LOCK_SERVICE_CLASS = TAG + ".WAKE_LOCK_SERVICE_CLASS";

    private static final bratania.android.log.Logger LOG = App.createLogger("LoadingFragment");

    private final bratania.android.log.Logger logger = App.createLogger(LOG.prefix);

    /**
     * Creates a new instance of this fragment, and puts it onto the screen.
     * 
     * @param fragmentManager
     *            the fragment manager.
     * @param message
     *            message to show.
     * @param wakeLockServiceClass
     *            if not null, the fragment will close itself whenever the
     *            service reports {@code -1}.
     * @return the new instance, or {@code null} if it could not be shown.
     */
    public static <T extends LoadingFragment> T newInstance(android.support.v4.app.FragmentManager fragmentManager, CharSequence message,
            Class<? extends bratania.android.wls.WakeLockService> wakeLockServiceClass)
    {
        // LoadingFragment is final, so T can only be LoadingFragment itself and this cast cannot
        // fail.
        @SuppressWarnings("unchecked")
        T newFragment = (T) new LoadingFragment();
        newFragment.setCancelable(false);
        Bundle extras = new Bundle();
        extras.putCharSequence(EXTRA_MESSAGE, message);
        // A null class is stored as null; then no service is bound and none is unbound.
        extras.putSerializable(EXTRA_WAKE_LOCK_SERVICE_CLASS, wakeLockServiceClass);
        newFragment.setArguments(extras);
        newFragment.setTitle((CharSequence) null);
        newFragment.setRetainInstance(true);

        try
        {
            // Any failure while showing is logged and null is returned, so callers must handle
            // null.
            newFragment.show(fragmentManager, "1fdfbaad-266e-4216-811d-b6963fb4c919");
        } catch (Throwable t)
        {
            LOG.error(t);
            newFragment = null;
        }//try..catch

        return newFragment;
    }//newInstance()

    /** Default constructor. */
    public LoadingFragment()
    {
        super();
    }//LoadingFragment()

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // BIND_AUTO_CREATE creates the service if needed. onDestroy() unbinds under the same non-null
        // check on this extra.
        Class<?> wakeLockServiceClass = (Class<?>)
        getArguments().getSerializable(EXTRA_WAKE_LOCK_SERVICE_CLASS);
        if (wakeLockServiceClass != null)
        {
            getContext()
                    .bindService(new Intent(getContext(), wakeLockServiceClass),
                            LoadingFragment.this,
                            Context.BIND_AUTO_CREATE);
        }//if
    }//onCreate()

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return super.onCreateDialog(savedInstanceState);
    }//onCreateDialog()

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View mainView = null;

        do
        {
            if (getShowsDialog() && !shouldInflateView(inflater)) break;

            mainView = inflater.inflate(R.layout.fragment__loading, container,
                    false);

            messageView = (TextView) bratania.android.fad7.utils.ViewUtils.findView(mainView, R.id.text__message);
        }
        while (false);

        return mainView;
    }//onCreateView()

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Object message = getArguments().get(LoadingFragment.EXTRA_MESSAGE);
        if (message != null)
        {
            if (message instanceof Integer)
            {
                // The message may be a string resource id or a CharSequence; any other type fails
                // the cast below.
                message = getString(((Integer) message).intValue());
            }
            messageView.setText((CharSequence) message);
        }//if
    }//onViewCreated()

    @Override
    public void onDestroy()
    {
        try
        {
            if (getArguments().getSerializable(EXTRA_WAKE_LOCK_SERVICE_CLASS) != null)
            {
                if (wakeLockService != null) wakeLockService.unregisterCallback(serviceCallback);
                getContext().unbindService(this);
            }//if
        } catch (Throwable t)
        {
            logger.error(t);
        }//try..catch

        super.onDestroy();
    }//onDestroy()

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // If registering the callback fails, it is only logged, and the fragment will not close
        // itself through the service.
        wakeLockService = bratania.android.wls.RadioChannelsUpdaterBinder.Stub.asInterface(service);
        try
        {
            wakeLockService.registerCallback(serviceCallback);
        } catch (Throwable t)
        {
            logger.error(t);
        }//try..catch
    }//onServiceConnected()

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        try
        {
            if (wakeLockService != null) wakeLockService.unregisterCallback(serviceCallback);
        } catch (Throwable t)
        {
            logger.error(t);
        }//try..catch
        // Cleared after unregistering, so a later disconnect skips the call.
        wakeLockService = null;
    }//onServiceDisconnected

    private TextView messageView;

    private bratania.android.wls.RadioChannelsUpdaterBinder wakeLockService;

    private final Handler handler = new Handler();

    private final bratania.android.wls.ServiceCallback serviceCallback = new bratania.android.wls.ServiceCallback.Stub()
    {
        @Override
        public void onStateChanged(int wakeLockCount)
        {
            // Only -1 triggers dismissal; all other counts are ignored.
            if (wakeLockCount == -1)
            {
                // The callback arrives on a binder thread, so dismissal is posted to the handler's
                // looper, that of the thread that built this fragment.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        /* Dismiss only when the fragment's state allows it. */
                        if ((LoadingFragment.this.isAdded() || LoadingFragment.this.isResumed()) && !LoadingFragment.this.isRemoving()
                                && !LoadingFragment.this.isDetached())
                        {
                            try
                            {
                                // Any error while dismissing is logged rather than thrown.
                                LoadingFragment.this.dismiss();
                            } catch (Throwable e)
                            {
                                logger.error(e);
                            }//try..catch
                        }//if
                    }//run()
                });
            }//if
        }//onStateChanged()

        @Override
        public void onMessageReceived(Message msg)
        {
        }//onMessageReceived()
    };

}//LoadingFragment
