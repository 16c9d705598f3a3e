/*
 * Wraps ContentProviderOperation's factory methods so callers can build a list of operations, e.g.
 * for CPOExecutor.IntentBuilder.addOperations, without naming the Android class each time.
 */
package bratania.android.simpleprovider.utils;

import android.content.ContentProviderOperation;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Factories of {@link ContentProviderOperation}s.
 */
public final class OperationBuilders {

    private OperationBuilders() {
    }

    public static ArrayList<ContentProviderOperation> newOperationList() {
        return new ArrayList<>();
    }

    public static ContentProviderOperation.Builder newInsert(Uri uri) {
        return ContentProviderOperation.newInsert(uri);
    }

    public static ContentProviderOperation.Builder newUpdate(Uri uri) {
        return ContentProviderOperation.newUpdate(uri);
    }

    public static ContentProviderOperation.Builder newUpdateWhere(Uri uri, String selection) {
        // Selection arguments are null, so the selection must hold its values literally, for
        // instance quoted with SqlUtils.quote.
        return ContentProviderOperation.newUpdate(uri).withSelection(selection, null);
    }

    public static ContentProviderOperation.Builder newDelete(Uri uri) {
        return ContentProviderOperation.newDelete(uri);
    }

    public static ContentProviderOperation.Builder newDeleteWhere(Uri uri, String selection) {
        // As with newUpdateWhere, the selection text alone decides which rows are deleted.
        return ContentProviderOperation.newDelete(uri).withSelection(selection, null);
    }
}
