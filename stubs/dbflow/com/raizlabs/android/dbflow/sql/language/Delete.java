// Stand-in for DBFlow's Delete: "DELETE FROM table [WHERE ...]".
package com.raizlabs.android.dbflow.sql.language;

public class Delete {

    public <T> From<T> from(Class<T> table) {
        return new From<>("DELETE", table);
    }

    /** Deletes every row of each table. */
    public static void tables(Class<?>... tables) {
        for (Class<?> table : tables) {
            new Delete().from(table).execute();
        }
    }
}
