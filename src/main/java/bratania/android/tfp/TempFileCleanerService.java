package bratania.android.tfp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import bratania.android.intent.IntentBuilder;
import bratania.android.intent.ServiceIntentBuilder;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Deletes app-private files ({@link Context#deleteFile(String)}) off the main thread, then sends
 * the intent's post pending intents ({@link IntentBuilder#EXTRA_POST_PENDING_INTENTS}). Intents
 * are built with {@link TempFileCleanerService.Builder}.
 */
public class TempFileCleanerService extends IntentService {

    private static final String CLASSNAME = TempFileCleanerService.class.getName();

    private static final String EXTRA_FILES = CLASSNAME + ".FILES";

    public TempFileCleanerService() {
        super(CLASSNAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final ArrayList<String> files = intent.getStringArrayListExtra(EXTRA_FILES);
        if (files != null)
            for (String file : files)
                try {
                    deleteFile(file);
                } catch (Throwable t) {
                    Log.e(CLASSNAME, t.getMessage(), t);
                }

        IntentBuilder.sendPostPendingIntents(intent);
    }

    public static class Builder extends ServiceIntentBuilder {

        public static Builder newBuilder(Context context) {
            return new Builder(context);
        }

        protected Builder(Context context) {
            super(context, TempFileCleanerService.class);
            getIntent().setData(new Uri.Builder().authority(context.getPackageName()).appendPath(CLASSNAME).build());
        }

        /**
         * Sets an ID that makes the intent (and pending intents built from it) distinct from others.
         */
        public Builder setId(String id) {
            getIntent().setData(getIntent().getData().buildUpon().appendPath(id).build());
            return this;
        }

        /**
         * @param files names of app-private files to delete.
         */
        public Builder addFiles(Collection<String> files) {
            ArrayList<String> list = getIntent().getStringArrayListExtra(EXTRA_FILES);
            if (list == null) list = new ArrayList<>();
            list.addAll(files);
            getIntent().putStringArrayListExtra(EXTRA_FILES, list);
            return this;
        }
    }
}
