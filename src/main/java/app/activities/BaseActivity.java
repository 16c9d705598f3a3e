/*
 * Sets up every activity in the app and routes the back key through the fragment tree before the
 * default handling. Activities not launched with EXTRA_AS_DIALOG get a translucent status bar, and
 * small screens are locked to portrait. Only when the concrete class is exactly MainActivity does
 * onCreate also start the player service's resume-last-play intent, request two phone permissions,
 * and queue an ad-settings update job if the last server sync is at least 30 minutes old.
 * handleBackInFragments visits each fragment and, recursively, its child fragments, so a nested
 * fragment can consume the back press.
 */
package app.activities;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import app.App;
import app.services.JobService;
import app.services.RadioChannelPlayerService;
import app.utils.AppSettings;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.BaseFragment;
import bratania.android.log.Logger;

import java.util.List;

import offline.radio.mexico.R;

/**
 * Base activity for the app.
 */
public class BaseActivity extends ActivityWithFragments {

    private final Logger logger = App.createLogger("BaseActivity");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status-bar setup is requested before super.onCreate and is skipped when the intent
        // carries EXTRA_AS_DIALOG.
        if (!getIntent().hasExtra(EXTRA_AS_DIALOG))
            setup().useTranslucentStatus();

        super.onCreate(savedInstanceState);

        /* Limit orientation. */
        if (!getResources().getBoolean(R.bool.large_screen))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // This is an exact class comparison, so subclasses of MainActivity do not run this startup
        // work.
        if (getClass() == MainActivity.class) {
            RadioChannelPlayerService.PlayerIntentBuilder.resumeLastPlay(this).start();

            // The request is optional (isRequired is false) and has no rationale text. Granting it
            // triggers nothing here.
            requestPermissions(new PermissionRequest() {
                @Override
                public String[] getPermissions() {
                    return new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS};
                }

                @Override
                public CharSequence getRationaleTitle() {
                    return null;
                }

                @Override
                public CharSequence getRationaleMessage() {
                    return null;
                }

                @Override
                public boolean isRequired() {
                    return false;
                }

                @Override
                public void onPermissionsGranted() {

                }
            });

            // The elapsed time is in milliseconds, and 30 * 60 * 1000 = 1,800,000. A sync 20
            // minutes ago is skipped, while one 31 minutes ago queues the updater job.
            if (System.currentTimeMillis() - AppSettings.AdsSettings.getLastServerSynced(this)
                    >= 30 * 60 * 1000/* 30 minutes */) {
                /* Update Ad settings now. */
                JobService.JobIntentBuilder.adSettingsUpdaterIntent(this).start();
            }

        }// if
    }

    @Override
    public void onBackPressed() {
        if (!handleBackInFragments(getSupportFragmentManager())) super.onBackPressed();
    }

    /**
     * Returns true if any fragment in this manager, or in any nested child manager, consumed the
     * back press. Every fragment is still visited after one handles it. A null manager or a null
     * fragment list gives false.
     */
    protected boolean handleBackInFragments(FragmentManager fragmentManager) {
        List<Fragment> fragments;
        if (fragmentManager == null || (fragments = fragmentManager.getFragments()) == null) return false;
        boolean result = false;

        for (Fragment f : fragments) {
            boolean handled = false;

            if (f instanceof BaseFragment
                    && ((BaseFragment) f).onBackPressed()) {
                /* If the fragment is already handled, we still loop for others, but always
                 * return `true` at the end.
                 */
                handled = true;
            }

            FragmentManager childFragmentManager = null;
            // If getting the child manager throws, the error is logged and this fragment's own
            // result still counts, but its children are skipped.
            try {
                childFragmentManager = f.getChildFragmentManager();

            } catch (Throwable t) {
                logger.error(t);

                if (handled) result = true;

                /* Go to next fragment. */
                continue;
            }

            // Children are asked even when the parent already handled the press. Their result only
            // matters if the parent did not.
            boolean handledInChild = handleBackInFragments(childFragmentManager);
            if (!handled) handled = handledInChild;

            if (handled) result = true;
        }

        return result;
    }

}
