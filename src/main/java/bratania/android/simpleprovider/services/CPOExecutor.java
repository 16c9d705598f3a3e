package bratania.android.simpleprovider.services;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import bratania.android.intent.ServiceIntentBuilder;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Applies a batch of {@link ContentProviderOperation}s to one authority off the main thread, then
 * sends the intent's post pending intents ({@link IntentBuilder#EXTRA_POST_PENDING_INTENTS}).
 * Intents are built with {@link CPOExecutor.IntentBuilder}.
 */
public class CPOExecutor extends IntentService {

    private static final String CLASSNAME = CPOExecutor.class.getName();

    /**
     * Extra holding the operations, an {@link ArrayList} of {@link ContentProviderOperation}s.
     */
    public static final String EXTRA_OPERATIONS = CLASSNAME + ".OPERATIONS";

    private static final String EXTRA_AUTHORITY = CLASSNAME + ".AUTHORITY";

    public CPOExecutor() {
        super(CLASSNAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final ArrayList<ContentProviderOperation> operations = intent.getParcelableArrayListExtra(EXTRA_OPERATIONS);
        if (operations != null && !operations.isEmpty())
            try {
                getContentResolver().applyBatch(intent.getStringExtra(EXTRA_AUTHORITY), operations);
            } catch (Throwable t) {
                Log.e(CLASSNAME, t.getMessage(), t);
            }

        IntentBuilder.sendPostPendingIntents(intent);
    }

    public static class IntentBuilder extends ServiceIntentBuilder {

        /**
         * @param id        {@code null}, or an ID that makes the intent (and pending intents built
         *                  from it) distinct from others to the same authority.
         * @param authority the authority of the provider that the operations go to.
         */
        public static IntentBuilder newInstance(Context context, String id, String authority) {
            return new IntentBuilder(context, id, authority);
        }

        protected IntentBuilder(Context context, String id, String authority) {
            super(context, CPOExecutor.class);

            final Uri.Builder data = new Uri.Builder().authority(context.getPackageName()).appendPath(CLASSNAME)
                    .appendPath(authority);
            if (id != null) data.appendPath(id);
            getIntent().setData(data.build()).putExtra(EXTRA_AUTHORITY, authority);
        }

        public IntentBuilder addOperation(ContentProviderOperation... operations) {
            final ArrayList<ContentProviderOperation> list = new ArrayList<>();
            Collections.addAll(list, operations);
            return addOperations(list);
        }

        public IntentBuilder addOperations(ArrayList<ContentProviderOperation> operations) {
            ArrayList<ContentProviderOperation> list = getIntent().getParcelableArrayListExtra(EXTRA_OPERATIONS);
            if (list == null) list = new ArrayList<>();
            list.addAll(operations);
            getIntent().putParcelableArrayListExtra(EXTRA_OPERATIONS, list);
            return this;
        }
    }
}
