package bratania.android.fad7;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity of the library. A subclass sets it up with {@link #setup()} before
 * {@code super.onCreate()}: a layout, a translucent status bar, fragments to add. An
 * {@link IntentBuilder} starts one that shows a single fragment.
 */
public class ActivityWithFragments extends AppCompatActivity implements MessengerProvider<BaseFragment> {

    private static final String TAG = ActivityWithFragments.class.getName();

    /**
     * Set (to {@code true}) by {@link IntentBuilder#asDialog()}: the activity is started as a dialog,
     * which its theme makes it look like, so it skips what suits only a full screen, such as a
     * translucent status bar.
     */
    public static final String EXTRA_AS_DIALOG = TAG + ".AS_DIALOG";

    private static final String EXTRA_FRAGMENT_CLASS = TAG + ".FRAGMENT_CLASS";
    private static final String EXTRA_FRAGMENT_ARGUMENTS = TAG + ".FRAGMENT_ARGUMENTS";
    private static final String EXTRA_TITLE = TAG + ".TITLE";

    private static final int PERMISSIONS_REQUEST_CODE = 0xfad7;

    private final Config config = new Config();
    private PermissionRequest permissionRequest;

    /**
     * The set-up to apply in {@code onCreate()}; call it before {@code super.onCreate()}.
     */
    public Config setup() {
        return config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a screen without an action bar draws under the status bar: with one, the content
        // would slide under the bar.
        if (config.translucentStatus && getSupportActionBar() == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        if (config.layoutResId != 0)
            setContentView(config.layoutResId);
        if (getIntent().hasExtra(EXTRA_TITLE))
            setTitle(getIntent().getIntExtra(EXTRA_TITLE, 0));

        if (savedInstanceState == null) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (int i = 0; i < config.fragments.size(); i++)
                transaction.add(config.containerIds.get(i), config.fragments.get(i).instantiate());
            final String fragmentClass = getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS);
            if (fragmentClass != null)
                transaction.add(android.R.id.content, Fragment.instantiate(this, fragmentClass,
                        getIntent().getBundleExtra(EXTRA_FRAGMENT_ARGUMENTS)));
            transaction.commit();
        }
    }

    /**
     * Returns this activity.
     */
    public Context getContext() {
        return this;
    }

    /**
     * Results of the fragments come here when no target or parent fragment takes them. This one
     * takes none.
     */
    @Override
    public Messenger getMessenger(BaseFragment caller) {
        return null;
    }

    /**
     * Requests the permissions of the request that are not granted yet, with its rationale first
     * when the system advises one. When all are granted the request is told so; when some are
     * refused and the request needs them, the activity finishes.
     */
    public void requestPermissions(final PermissionRequest request) {
        final List<String> missing = new ArrayList<>();
        for (String permission : request.getPermissions())
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        if (missing.isEmpty()) {
            request.onPermissionsGranted();
            return;
        }

        permissionRequest = request;
        final String[] permissions = missing.toArray(new String[missing.size()]);
        boolean showRationale = false;
        for (String permission : permissions)
            showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

        if (showRationale && request.getRationaleMessage() != null) {
            new AlertDialog.Builder(this)
                    .setTitle(request.getRationaleTitle())
                    .setMessage(request.getRationaleMessage())
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(ActivityWithFragments.this, permissions,
                                    PERMISSIONS_REQUEST_CODE);
                        }
                    })
                    .show();
        } else
            ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != PERMISSIONS_REQUEST_CODE || permissionRequest == null)
            return;
        final PermissionRequest request = permissionRequest;
        permissionRequest = null;

        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;
        if (granted)
            request.onPermissionsGranted();
        else if (request.isRequired())
            finish();
    }

    /**
     * A runtime-permission request, see {@link #requestPermissions(PermissionRequest)}.
     */
    public interface PermissionRequest {

        String[] getPermissions();

        CharSequence getRationaleTitle();

        /**
         * @return the rationale, or {@code null} to show none.
         */
        CharSequence getRationaleMessage();

        /**
         * @return {@code true} to finish the activity when a permission is refused.
         */
        boolean isRequired();

        void onPermissionsGranted();
    }

    /**
     * See {@link #setup()}. Each setter returns this.
     */
    public static final class Config {

        private boolean translucentStatus;
        private int layoutResId;
        private final List<FragmentInfo> fragments = new ArrayList<>();
        private final List<Integer> containerIds = new ArrayList<>();

        public Config useTranslucentStatus() {
            return setTranslucentStatus(true);
        }

        public Config setTranslucentStatus(boolean translucentStatus) {
            this.translucentStatus = translucentStatus;
            return this;
        }

        public Config setLayout(int layoutResId) {
            this.layoutResId = layoutResId;
            return this;
        }

        /**
         * Adds a fragment to the container on a fresh start.
         */
        public Config addFragment(Class<? extends Fragment> fragmentClass, int containerId, Bundle args) {
            fragments.add(new FragmentInfo(fragmentClass, args));
            containerIds.add(containerId);
            return this;
        }
    }

    /**
     * A fragment class with its arguments.
     */
    public static class FragmentInfo {

        private final Class<? extends Fragment> fragmentClass;
        public final Bundle args;

        public FragmentInfo(Class<? extends Fragment> fragmentClass, Bundle args) {
            this.fragmentClass = fragmentClass;
            this.args = args;
        }

        /**
         * Makes a new fragment, with a copy of the arguments.
         */
        public Fragment instantiate() {
            try {
                final Fragment result = fragmentClass.newInstance();
                if (args != null)
                    result.setArguments(new Bundle(args));
                return result;
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException("Cannot instantiate " + fragmentClass, e);
            }
        }
    }

    /**
     * Builds the intent that starts an {@link ActivityWithFragments} showing one fragment in its
     * content.
     */
    public static class IntentBuilder {

        private final Context context;
        private final Intent intent;

        public IntentBuilder(Context context, Class<? extends Activity> activityClass) {
            this.context = context;
            this.intent = new Intent(context, activityClass);
        }

        /**
         * Starts a new task when the context is not an activity.
         */
        public IntentBuilder withDefaults() {
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return this;
        }

        public IntentBuilder setFragment(Class<? extends Fragment> fragmentClass) {
            return setFragment(fragmentClass, null);
        }

        public IntentBuilder setFragment(Class<? extends Fragment> fragmentClass, Bundle args) {
            intent.putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass.getName());
            if (args != null)
                intent.putExtra(EXTRA_FRAGMENT_ARGUMENTS, args);
            return this;
        }

        public IntentBuilder setTitle(int titleResId) {
            intent.putExtra(EXTRA_TITLE, titleResId);
            return this;
        }

        public IntentBuilder asDialog() {
            intent.putExtra(EXTRA_AS_DIALOG, true);
            return this;
        }

        public void start() {
            context.startActivity(intent);
        }

        public void startForResult(Activity activity, int requestCode) {
            activity.startActivityForResult(intent, requestCode);
        }

        public void startForResult(Fragment fragment, int requestCode) {
            fragment.startActivityForResult(intent, requestCode);
        }
    }
}
