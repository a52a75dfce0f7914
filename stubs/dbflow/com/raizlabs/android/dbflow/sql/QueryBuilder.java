// Stand-in for DBFlow's QueryBuilder: only the identifier quoting the adapters use.
package com.raizlabs.android.dbflow.sql;

public class QueryBuilder {

    /** Wraps a bare name in backticks; a name already quoted is returned as it is. */
    public static String quoteIfNeeded(String name) {
        if (name != null && !name.startsWith("`")) {
            return "`" + name + "`";
        }
        return name;
    }
}
