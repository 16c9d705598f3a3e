/*
 * Finds a display name for a Uri. For file URIs it takes the last path segment, and for other
 * schemes it asks the content resolver for the DISPLAY_NAME column.
 */
package app.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.App;

public final class UriUtils {

    @SuppressWarnings("SameParameterValue")
    public static String getDisplayName(Context context, Uri uri) {
        String path = null;
        if ("file".equals(uri.getScheme())) {
            path = uri.getLastPathSegment();
        } else {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri,
                        new String[]{MediaStore.MediaColumns.DISPLAY_NAME},
                        null, null,
                        null);
                // A null cursor or an empty result leaves path null, which is returned as is.
                if (cursor != null && cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                }
            } catch (Throwable e) {
                // Any failure during the query is logged and swallowed, and null is returned.
                logger.error(e);
            } finally {
                // Runs on both success and failure, so the cursor is closed in every case.
                if (cursor != null)
                    cursor.close();
            }
        }
        return path;
    }

    private static final bratania.android.log.Logger logger = App.createLogger("URIs");

}
