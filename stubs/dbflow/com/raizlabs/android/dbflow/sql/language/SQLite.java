// Stand-in for DBFlow's SQLite: entry points of the query builders.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public class SQLite {

    public static Select select(IProperty... properties) {
        return new Select(properties);
    }

    public static Select selectCountOf(IProperty... properties) {
        return new Select("COUNT(" + Select.names(properties) + ")");
    }

    public static <T> Update<T> update(Class<T> table) {
        return new Update<>(table);
    }
}
