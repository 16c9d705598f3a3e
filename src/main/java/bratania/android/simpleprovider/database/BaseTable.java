package bratania.android.simpleprovider.database;

import bratania.android.simpleprovider.annotation.Column;

/**
 * Base of table contracts: every table has the primary key {@link #_ID}.
 */
public interface BaseTable {

    @Column(a = Column.Type.INTEGER, b = true, d = true)
    String _ID = "_id";
}
