package bratania.android.simpleprovider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A content provider over one SQLite database. Its tables are the public nested types of the
 * provider class (and of its base classes) annotated with {@link Table}.
 * <p/>
 * URIs: {@code content://<authority>/<table>} and {@code content://<authority>/<table>/<id>} (see
 * {@link SimpleProviderUtils}). Query parameters, set to {@link SimpleProviderUtils#PARAM_VALUE_ENABLED}:
 * {@link #PARAM_USE_RAW_SQL} (the selection of a query is a whole SELECT statement) and
 * {@link #PARAM_REPLACE} (an insert replaces the row it conflicts with); {@link #PARAM_LIMIT} limits
 * the rows of a query.
 */
public abstract class SimpleProvider extends ContentProvider {

    private static final String PARAM_PREFIX = "8f0c7dd3-8671-464d-982e-fa8d93658938.";
    private static final String PARAM_USE_RAW_SQL = PARAM_PREFIX + "use_raw_sql";
    private static final String PARAM_REPLACE = PARAM_PREFIX + "replace";
    private static final String PARAM_LIMIT = PARAM_PREFIX + "limit";

    private final Map<String, Class<?>> tables = new HashMap<>();
    private SQLiteOpenHelper openHelper;

    /**
     * @return the database file name.
     */
    protected abstract String getDatabaseName();

    /**
     * @return the database version.
     */
    protected int getDatabaseVersion() {
        return 1;
    }

    /**
     * Upgrades the database from {@code oldVersion} to {@code newVersion}. Tables are created only
     * with a new database, so an upgrade creates the tables it adds. This does nothing.
     */
    protected void onDatabaseUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public boolean onCreate() {
        for (Class<?> type : getClass().getClasses())
            if (type.isAnnotationPresent(Table.class))
                tables.put(SimpleProviderUtils.getTableName(type), type);

        openHelper = new SQLiteOpenHelper(getContext(), getDatabaseName(), null, getDatabaseVersion()) {

            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Class<?> table : tables.values())
                    db.execSQL(SimpleProviderUtils.createTableStatement(table, null));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                SimpleProvider.this.onDatabaseUpgrade(db, oldVersion, newVersion);
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final SQLiteDatabase db = openHelper.getReadableDatabase();
        final Cursor cursor;
        final Uri notificationUri;
        if (isEnabled(uri, PARAM_USE_RAW_SQL)) {
            cursor = db.rawQuery(selection, selectionArgs);
            // A raw SELECT may read any table, so it is told of every change to this provider.
            notificationUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(uri.getAuthority()).build();
        } else {
            final Class<?> table = getTable(uri);
            if (TextUtils.isEmpty(sortOrder))
                sortOrder = table.getAnnotation(Table.class).defaultSortOrder();
            final List<String> args = new ArrayList<>();
            selection = whereItem(uri, selection, selectionArgs, args);
            cursor = db.query(SimpleProviderUtils.getTableName(table), projection, selection,
                    args.toArray(new String[args.size()]), null, null,
                    TextUtils.isEmpty(sortOrder) ? null : sortOrder, uri.getQueryParameter(PARAM_LIMIT));
            notificationUri = withoutQuery(uri);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), notificationUri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final Class<?> table = getTable(uri);
        final long id = openHelper.getWritableDatabase().insertWithOnConflict(SimpleProviderUtils.getTableName(table),
                null, values,
                isEnabled(uri, PARAM_REPLACE) ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_NONE);
        if (id == -1)
            return null;

        final Uri tableUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(uri.getAuthority())
                .appendPath(SimpleProviderUtils.getTableName(table)).build();
        notifyChange(tableUri);
        return ContentUris.withAppendedId(tableUri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final List<String> args = new ArrayList<>();
        selection = whereItem(uri, selection, selectionArgs, args);
        final int count = openHelper.getWritableDatabase().update(SimpleProviderUtils.getTableName(getTable(uri)), values,
                selection, args.toArray(new String[args.size()]));
        if (count > 0)
            notifyChange(withoutQuery(uri));
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final List<String> args = new ArrayList<>();
        selection = whereItem(uri, selection, selectionArgs, args);
        final int count = openHelper.getWritableDatabase().delete(SimpleProviderUtils.getTableName(getTable(uri)),
                selection, args.toArray(new String[args.size()]));
        if (count > 0)
            notifyChange(withoutQuery(uri));
        return count;
    }

    /**
     * Applies the operations in one transaction: all of them, or none if one fails.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private Class<?> getTable(Uri uri) {
        final List<String> segments = uri.getPathSegments();
        final Class<?> table = segments.isEmpty() ? null : tables.get(segments.get(0));
        if (table == null)
            throw new IllegalArgumentException("Unknown URI: " + uri);
        return table;
    }

    /**
     * On an item URI, limits the selection to the item's row.
     *
     * @param args receives the selection arguments.
     * @return the selection.
     */
    private static String whereItem(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        if (uri.getPathSegments().size() > 1) {
            args.add(Long.toString(ContentUris.parseId(uri)));
            selection = BaseTable._ID + "=?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ')');
        }
        if (selectionArgs != null)
            for (String arg : selectionArgs)
                args.add(arg);
        return selection;
    }

    private static boolean isEnabled(Uri uri, String param) {
        return SimpleProviderUtils.PARAM_VALUE_ENABLED.equals(uri.getQueryParameter(param));
    }

    private static Uri withoutQuery(Uri uri) {
        return uri.buildUpon().clearQuery().build();
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
