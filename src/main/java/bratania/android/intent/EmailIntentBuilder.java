/*
 * Builds an ACTION_SEND intent typed message/rfc822 and fills its recipient and subject extras
 * through chained setters that return the builder cast to the caller's type. addRecipients reads
 * the current EXTRA_EMAIL array, appends the new addresses and writes the joined array back
 * through setRecipients.
 */
package bratania.android.intent;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EmailIntentBuilder extends ActivityIntentBuilder {
    public EmailIntentBuilder(Context context) {
        super(context, new Intent(Intent.ACTION_SEND).setType("message/rfc822"));
    }

    @Override
    public void launch() {
        // A missing mail app is only logged, so the caller gets no exception or other signal.
        try { super.launch(); } catch (ActivityNotFoundException e) { Log.e("RES_F869B0AB_9.5.0", e.getMessage(), e); }
    }

    /**
     * Uses {@link android.content.Intent#EXTRA_EMAIL EXTRA_EMAIL}.
     *
     * @param recipientAddresses recipient addresses.
     * @return this builder.
     */
    public <T extends EmailIntentBuilder> T setRecipients(String... recipientAddresses) {
        // Replaces, not appends to, any earlier recipient array.
        getIntent().putExtra(Intent.EXTRA_EMAIL, recipientAddresses);

        return (T) this;
    }
    public <T extends EmailIntentBuilder> T addRecipients(final String... recipientAddresses) {
        // Null or empty input leaves any existing recipients untouched.
        if (recipientAddresses == null || recipientAddresses.length == 0) return (T) this;

        String[] addresses = getIntent().getStringArrayExtra(Intent.EXTRA_EMAIL);
        if (addresses != null) {
            // Existing {a, b} plus {c} gives {a, b, c}; duplicates are kept.
            final String[] newAddresses = new String[addresses.length + recipientAddresses.length];
            System.arraycopy(addresses, 0, newAddresses, 0, addresses.length);
            System.arraycopy(recipientAddresses, 0, newAddresses, addresses.length, recipientAddresses.length);
            addresses = newAddresses;
        } else addresses = recipientAddresses;

        return setRecipients(addresses);
    }

    /**
     * Uses {@link Intent#EXTRA_SUBJECT}.
     *
     * @param subject subject.
     * @return this builder.
     */
    public <T extends EmailIntentBuilder> T setSubject(CharSequence subject) {
        getIntent().putExtra(Intent.EXTRA_SUBJECT, subject);

        return (T) this;
    }
}
