package app.activities;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.a.j;
import android.support.v4.a.o;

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
        // This check runs before super.onCreate().
        if (!getIntent().hasExtra(r_2))
            t().b();

        super.onCreate(savedInstanceState);

        /* Limit orientation. */
        if (!getResources().getBoolean(R.bool.large_screen))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // This is an exact class match, so subclasses of MainActivity neither resume playback nor
        // request permissions or ad settings.
        if (getClass() == MainActivity.class) {
            RadioChannelPlayerService.PlayerIntentBuilder.resumeLastPlay(this).start();

            a(new d() {
                @Override
                public String[] a() {
                    return new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS};
                }

                @Override
                public CharSequence b() {
                    return null;
                }

                @Override
                public CharSequence c() {
                    return null;
                }

                @Override
                public boolean d() {
                    return false;
                }

                @Override
                public void e() {

                }
            });

            // Ad settings are re-synced when the last sync is at least 30 * 60 * 1000 = 1,800,000
            // ms old.
            if (System.currentTimeMillis() - AppSettings.AdsSettings.getLastServerSynced(this)
                    >= 30 * 60 * 1000/* 30 minutes */) {
                /* Update Ad settings now. */
                JobService.JobIntentBuilder.adSettingsUpdaterIntent(this).start();
            }

        }// if
    }

    @Override
    public void onBackPressed() {
        if (!handleBackInFragments(f())) super.onBackPressed();
    }

    /**
     * Walks every fragment and, recursively, its child fragments, and returns true if any of them
     * consumed the back press. It does not stop at the first fragment that handles it, so every
     * fragment in the tree sees the event. A null manager or a null fragment list counts as not
     * handled.
     */
    protected boolean handleBackInFragments(o fragmentManager) {
        List<j> fragments;
        if (fragmentManager == null || (fragments = fragmentManager.e()) == null) return false;
        boolean result = false;

        for (j f : fragments) {
            boolean handled = false;

            if (f instanceof BaseFragment
                    && ((BaseFragment) f).ap()) {
                /* If the fragment is already handled, we still loop for others, but always
                 * return `true` at the end.
                 */
                handled = true;
            }

            o childFragmentManager = null;
            // Getting the child manager can throw. The error is logged and that fragment's
            // children are skipped, but the fragment's own handling still counts.
            try {
                childFragmentManager = f.s();

            } catch (Throwable t) {
                logger.error(t);

                if (handled) result = true;

                /* Go to next fragment. */
                continue;
            }

            boolean handledInChild = handleBackInFragments(childFragmentManager);
            if (!handled) handled = handledInChild;

            if (handled) result = true;
        }

        return result;
    }

}
