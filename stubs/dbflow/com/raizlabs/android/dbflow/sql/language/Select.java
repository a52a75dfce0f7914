// Stand-in for DBFlow's Select: "SELECT columns" (all when none are named).
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public class Select {

    private final String columns;

    public Select(IProperty... properties) {
        this(names(properties));
    }

    Select(String columns) {
        this.columns = columns;
    }

    static String names(IProperty... properties) {
        if (properties.length == 0) {
            return "*";
        }
        StringBuilder names = new StringBuilder();
        for (IProperty property : properties) {
            names.append(names.length() > 0 ? "," : "").append(property.getName());
        }
        return names.toString();
    }

    public <T> From<T> from(Class<T> table) {
        return new From<>("SELECT " + columns, table);
    }
}
