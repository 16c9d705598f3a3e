package bratania.android.simpleprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Content URIs of {@link SimpleProvider} tables, and the SQL that creates the tables.
 */
public final class SimpleProviderUtils {

    /**
     * Value that turns on a flag query parameter of {@link SimpleProvider} (raw SQL, replace).
     */
    public static final String PARAM_VALUE_ENABLED = "true";

    private SimpleProviderUtils() {
    }

    /**
     * @return the authority of the provider class, as declared in the manifest:
     * {@code <package name>.<provider class name>}.
     */
    public static String getAuthority(Context context, Class<? extends ContentProvider> providerClass) {
        return context.getPackageName() + '.' + providerClass.getName();
    }

    /**
     * @return {@code content://<authority>/<table>}.
     */
    public static Uri getContentUri(Context context, Class<? extends ContentProvider> providerClass, Class<?> tableClass) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(getAuthority(context, providerClass))
                .appendPath(getTableName(tableClass))
                .build();
    }

    /**
     * @return {@code content://<authority>/<table>/<id>}.
     */
    public static Uri getContentItemUri(Context context, Class<? extends ContentProvider> providerClass, Class<?> tableClass,
                                        long id) {
        return ContentUris.withAppendedId(getContentUri(context, providerClass, tableClass), id);
    }

    /**
     * Builds the CREATE TABLE statement of a table contract.
     *
     * @param tableClass the table contract, annotated with {@link Table}.
     * @param tableName  the name to create the table under, or {@code null} for the contract's.
     */
    public static String createTableStatement(Class<?> tableClass, String tableName) {
        final StringBuilder sql = new StringBuilder("CREATE TABLE ")
                .append(tableName != null ? tableName : getTableName(tableClass)).append(" (");
        final List<String> definitions = new ArrayList<>();
        for (Map.Entry<String, Column> entry : getColumns(tableClass).entrySet()) {
            final Column column = entry.getValue();
            final StringBuilder definition = new StringBuilder(entry.getKey()).append(' ').append(column.type().name());
            if (column.primaryKey()) definition.append(" PRIMARY KEY AUTOINCREMENT");
            if (column.notNull()) definition.append(" NOT NULL");
            if (column.unique()) definition.append(" UNIQUE");
            if (column.hasDefault()) definition.append(" DEFAULT ").append(column.defaultValue());
            // The primary key goes first.
            if (column.primaryKey()) definitions.add(0, definition.toString());
            else definitions.add(definition.toString());
        }
        return sql.append(TextUtils.join(", ", definitions)).append(')').toString();
    }

    static String getTableName(Class<?> tableClass) {
        return tableClass.getAnnotation(Table.class).name();
    }

    /**
     * @return the columns of a table contract, its own and inherited, by name.
     */
    private static Map<String, Column> getColumns(Class<?> tableClass) {
        final Map<String, Column> columns = new LinkedHashMap<>();
        for (Field field : tableClass.getFields()) {
            final Column column = field.getAnnotation(Column.class);
            if (column == null || !Modifier.isStatic(field.getModifiers()) || field.getType() != String.class)
                continue;
            try {
                final String name = (String) field.get(null);
                // A contract may declare a column again that its base declares, e.g. _ID.
                if (!columns.containsKey(name))
                    columns.put(name, column);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return columns;
    }
}
