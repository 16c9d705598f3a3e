package bratania.android.simpleprovider.database;

import bratania.android.simpleprovider.annotation.Column;

/**
 * Base of table contracts: every table has the primary key {@link #_ID}.
 */
public interface BaseTable {

    @Column(type = Column.Type.INTEGER, primaryKey = true, notNull = true)
    String _ID = "_id";
}
