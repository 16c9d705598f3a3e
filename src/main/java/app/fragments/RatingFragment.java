/*
 * Rating dialog built on the base fragment's dialog arguments: onCreate fills the title and ok and
 * cancel buttons only where the caller left them unset, and onCreateView inflates a rating bar.
 * Messages reach it through the Messenger returned by getMessenger; for what == -3 a rating of 4
 * or more opens the app's store page, a lower one opens an email to the support address, and the
 * dialog is then dismissed.
 */
package app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import app.App;

import bratania.android.fad7.FragmentMessageHandler;
import bratania.android.fad7.MessengerProvider;
import bratania.android.fad7.utils.ViewUtils;
import bratania.android.log.Logger;
import bratania.android.intent.EmailIntentBuilder;

import offline.radio.mexico.R;

/**
 * Dialog for ratings.
 */
public final class RatingFragment extends BaseFragment implements MessengerProvider<bratania.android.fad7.BaseFragment> {

    private final Logger log = App.createLogger("RatingFragment");

    private RatingBar ratingBar;

    /**
     * The handler is bound to this fragment through withFragment(); only what == -3 is acted on,
     * every other message is left to the base handler.
     */
    private final Messenger messenger = new Messenger(new FragmentMessageHandler() {
        @Override
        public void handleFragmentMessage(bratania.android.fad7.BaseFragment fragment, int requestCode, Message msg) {
            super.handleFragmentMessage(fragment, requestCode, msg);
            switch (msg.what) {
                case -3:
                    // The threshold is inclusive: 4.0 opens the store page, 3.5 opens the feedback
                    // email.
                    if (ratingBar.getRating() >= 4f) {
                        try {
                            // ActivityNotFoundException is caught and logged when no app can open
                            // the link.
                            RatingFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=offline.radio.mexico")));
                        } catch (ActivityNotFoundException e) {
                            log.error(e);
                        }
                    } else {
                        //Feedback
                        new EmailIntentBuilder(RatingFragment.this.getContext())
                                .addRecipients(RatingFragment.this.getString(R.string.s__support_email))
                                .setSubject(RatingFragment.this.getString(R.string.app_name))
                                .launch();
                    }//rating >= 4
                    // Dismissed after either branch.
                    dismiss();

                    break;
            }//switch
        }
    }.withFragment(this));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupDefaults();

        // Defaults fill only the keys missing from the arguments, so values given by the
        // caller win.
        if (!getArguments().containsKey(BaseFragment.ARG_TITLE))
            setTitle(R.string.text__rate_us);
        if (!getArguments().containsKey(BaseFragment.ARG_POSITIVE_BUTTON))
            setPositiveButton(android.R.string.ok);
        if (!getArguments().containsKey(BaseFragment.ARG_NEGATIVE_BUTTON))
            setNegativeButton(android.R.string.cancel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Once the rating bar exists, later calls return null instead of inflating a second view.
        if (ratingBar != null)
            return null;
        final View v = inflater.inflate(R.layout.fragment__rating, container, false);
        ratingBar = (RatingBar) ViewUtils.findView(v, R.id.rating_bar);

        return v;
    }

    @Override
    public Messenger getMessenger(bratania.android.fad7.BaseFragment basefragment) {
        // The same Messenger is returned for any fragment that asks.
        return messenger;
    }
}
