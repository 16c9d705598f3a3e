package bratania.android.intent;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Set;

/**
 * Utilities for {@link android.content.Intent}.
 */
public final class IntentUtils {

    /**
     * Make sure the {@code intent} has URI data. If not, construct data by
     * parsing the {@code intent}:
     * <ol>
     * <li>Authority is package id.</li>
     * <li>Scheme is {@code scheme} parameter.</li>
     * <li>Component.</li>
     * <li>Category(ies).</li>
     * <li>{@linkplain Intent#getAction() Action}.</li>
     * <li>Extra params.</li>
     * </ol>
     *
     * @param context an instance of {@link android.content.Context}.
     * @param intent  the input {@link Intent}. Note that the {@code intent}
     *                will be changed.
     * @param scheme  can be {@code null}.
     * @return the {@code intent}.
     */
    public static Intent withDataUri(Context context, Intent intent, String scheme) {
        // Data already on the intent is kept as is; a URI is built only when there is none. Extras
        // are appended as query parameters in both cases.
        Uri data = intent.getData();
        if (data == null) {
            Uri.Builder builder = new Uri.Builder().authority(context.getPackageName());
            if (!TextUtils.isEmpty(scheme))
                builder.scheme(scheme);

            ComponentName componentName = intent.getComponent();
            if (componentName != null) {
                String className = componentName.getClassName();
                if (!TextUtils.isEmpty(className))
                    builder.appendPath(className);
            }

            Set<String> categories = intent.getCategories();
            if (categories != null) {
                // Categories come from a Set with no fixed order, so they are sorted to give the
                // same path for the same categories, e.g. {"b", "a"} gives ".../a/b".
                String[] categoryArray = categories.toArray(new String[categories.size()]);
                Arrays.sort(categoryArray);
                for (String category : categoryArray)
                    if (!TextUtils.isEmpty(category))
                        builder.appendPath(category);
            }

            String action = intent.getAction();
            if (!TextUtils.isEmpty(action))
                builder.appendPath(action);

            data = builder.build();
        }

        Bundle extras = intent.getExtras();
        if (extras != null && !extras.isEmpty()) {
            String[] keys = extras.keySet().toArray(new String[extras.size()]);
            // Keys are sorted so equal extras always give the same query string. Values go through
            // String.valueOf, so a null value becomes "null".
            Arrays.sort(keys);
            Uri.Builder builder = data.buildUpon();
            for (String key : keys) {
                builder.appendQueryParameter(key, String.valueOf(extras.get(key)));
            }

            data = builder.build();
        }

        return intent.setData(data);
    }// withDataUri()

    /**
     * Call {@link ContentResolver#takePersistableUriPermission(Uri, int)}).
     *
     * @param contentResolver an instance of {@link android.content.ContentResolver}.
     * @param intent          the original {@link Intent}.
     * @param flags           the flags passed to
     *                        {@link ContentResolver#takePersistableUriPermission(Uri, int)}).
     */
    public static void takePersistableUriPermission(ContentResolver contentResolver,
                                                    Intent intent,
                                                    int flags) {
        // Only flags that are both requested and present on the intent are passed on. E.g. with
        // read granted on the intent and read|write requested, only read is taken.
        contentResolver.takePersistableUriPermission(
                intent.getData(),
                intent.getFlags() & flags);
    }

    /**
     * Call {@link ContentResolver#takePersistableUriPermission(Uri, int)}).
     *
     * @param context an instance of {@link android.content.Context}.
     * @param intent  the original {@link Intent}.
     * @param flags   the flags passed to
     *                {@link ContentResolver#takePersistableUriPermission(Uri, int)}).
     */
    public static void takePersistableUriPermission(Context context,
                                                    Intent intent,
                                                    int flags) {
        takePersistableUriPermission(context.getContentResolver(), intent, flags);
    }

    /**
     * Get an instance of {@link android.os.Message} from the given {@code name}
     * if the {@code intent} contains an extra under this name (this method
     * checks the return value of
     * {@link Intent#getParcelableExtra(String)} method first). If this extra is
     * {@code null}, {@code null} will be returned.
     *
     * @param intent the {@link Intent} object.
     * @param name   the name of the {@link android.os.Message}.
     * @return a copy of {@link android.os.Message} if extra exists, otherwise
     * {@code null}.
     */
    public static Message getMessageExtra(Intent intent, String name) {
        Message message = intent.getParcelableExtra(name);
        // A copy from Message.obtain is returned, so the caller may recycle it without touching
        // the instance held in the extras.
        return message != null ? Message.obtain(message) : null;
    }
}
